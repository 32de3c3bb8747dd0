package co.quarofen.scannerapp.whatsnew;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import co.quarofen.scannerapp.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Shows the "What's new" dialog once after the app version changes.
 */
public final class WhatsNewHelper {
    /**
     * The same file name is used by getPreferences and recordVersion, so the version and shown
     * flag always live together.
     */
    private static final String SHARED_PREF_NAME = "whatsnew_shared_pref";
    // Shared pref key to keep track of the version
    private static final String PREV_APP_VERSION_KEY = "previous_app_version";
    // Shared pref key to keep track of the show status of What's New dialog
    private static final String IS_WHATS_NEW_SHOWED_KEY = "is_whats_new_showed";
    // Current app version
    private static final int CURRENT_APP_VERSION = 15;

    // static fields
    public static final Companion companion = new Companion(null);

    /* Companion object to use another class without requirement of creating new WhatsNewHelper */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private SharedPreferences getPreferences(Activity activity) {
            return activity.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        /**
         * Call this before showWhatsNew. A fresh install reads version 0, so the first run also
         * resets the flag and shows the dialog.
         */
        public final void recordVersion(Activity activity) {
            SharedPreferences sharedPreferences
                    = activity.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            int previousAppVersion = sharedPreferences.getInt(PREV_APP_VERSION_KEY, 0);
            // Only an increase resets the flag. An equal or higher stored version leaves it
            // untouched.
            if (previousAppVersion < CURRENT_APP_VERSION) {
                sharedPreferences.edit()
                        .putInt(PREV_APP_VERSION_KEY, CURRENT_APP_VERSION)
                        .putBoolean(IS_WHATS_NEW_SHOWED_KEY, false).apply();
            }
        }
        public final void showWhatsNew(Activity activity) {
            SharedPreferences preferences = getPreferences(activity);
            // A missing key reads as false, so the dialog shows even if recordVersion never ran.
            boolean isShown = isWhatsNewShown(preferences);

            // Show only if not shown yet and the activity is still alive
            if (!isShown && !activity.isFinishing()) {
                // Non-cancelable dialog builder
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
                alertDialogBuilder.setCancelable(false);

                // Created view
                View view = activity.getLayoutInflater().inflate(R.layout.whats_new_dialog_layout, null);
                ImageButton closeButton = view.findViewById(R.id.closeImageButton);
                TextView changesTextView = view.findViewById(R.id.changesTextView);
                changesTextView.setText(activity.getString(R.string.what_s_new_text));
                alertDialogBuilder.setCancelable(false).setView(view);
                // Finally creating dialog object
                androidx.appcompat.app.AlertDialog dialog = alertDialogBuilder.create();
                // Setting dialog dismiss listener on close button
                closeButton.setOnClickListener(new WhatsNewDismissListener(preferences, dialog));
                dialog.show();
            }
        }
        private boolean isWhatsNewShown(SharedPreferences preferences) {
            return preferences.getBoolean(IS_WHATS_NEW_SHOWED_KEY, false);
        }
    }
}
