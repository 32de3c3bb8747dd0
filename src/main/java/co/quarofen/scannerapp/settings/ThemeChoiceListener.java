package co.quarofen.scannerapp.settings;

import android.content.DialogInterface;

import kotlin.p.c.i;

/**
 * Records only the tapped index. Nothing is applied until OK is pressed, so Cancel discards the
 * choice.
 */
final class ThemeChoiceListener implements android.content.DialogInterface.OnClickListener {
    final i selected;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.selected.f = which;
    }

    ThemeChoiceListener(i selected) {
        this.selected = selected;
    }
}
