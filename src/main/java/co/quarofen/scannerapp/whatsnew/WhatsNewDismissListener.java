/*
 * Handles the What's New dialog's close button. It sets the is_whats_new_showed flag in the given
 * preferences, so the dialog stays hidden until WhatsNewHelper clears the flag, and then dismisses
 * the dialog.
 */
package co.quarofen.scannerapp.whatsnew;

import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

final class WhatsNewDismissListener implements View.OnClickListener {
    final SharedPreferences preferences;
    final AlertDialog dialog;

    @Override
    public final void onClick(View view) {
        preferences.edit().putBoolean("is_whats_new_showed", true).apply();
        dialog.dismiss();
    }

    WhatsNewDismissListener(SharedPreferences preferences, AlertDialog dialog) {
        this.preferences = preferences;
        this.dialog = dialog;
    }
}
