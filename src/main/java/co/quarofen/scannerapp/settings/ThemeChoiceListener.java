/*
 * Writes the index of the radio item tapped in the theme dialog into a shared IntRef, which the
 * dialog's OK handler reads later.
 */
package co.quarofen.scannerapp.settings;

import android.content.DialogInterface;

import kotlin.jvm.internal.Ref;

final class ThemeChoiceListener implements android.content.DialogInterface.OnClickListener {
    final Ref.IntRef selected;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.selected.element = which;
    }

    ThemeChoiceListener(Ref.IntRef selected) {
        this.selected = selected;
    }
}
