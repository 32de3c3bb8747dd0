package co.quarofen.scannerapp.events

import android.content.Context
import co.quarofen.scannerapp.analytics.AnalyticsTracker

object DocumentEvents {
    /** The first document saved on this install fires the first-doc-scan event. */
    fun onDocumentSaved(context: Context) {
        (AnalyticsTracker.Companion).trackFirstDocScan(context)
    }
}
