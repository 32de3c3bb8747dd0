/*
 * Shared dialog button listener that only dismisses its dialog; the settings theme dialog uses it
 * for Cancel, so no preference changes.
 */
package co.quarofen.scannerapp.settings;

import android.content.DialogInterface;

final class DismissClickListener implements android.content.DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
