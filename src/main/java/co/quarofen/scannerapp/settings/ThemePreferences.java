/*
 * Persists the theme code under one integer key in a private shared-preferences file, through a
 * single shared instance. setThemeMode writes with apply, so the value is saved to disk
 * asynchronously but later reads in the same process see it at once.
 */
package co.quarofen.scannerapp.settings;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class ThemePreferences {
    public static final ThemePreferences INSTANCE = new ThemePreferences();

    public final int getThemeMode(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // An unset key returns 1, which is system default.
        SharedPreferences preferences = context.getSharedPreferences("theme_shared_pref", Context.MODE_PRIVATE);
        return preferences.getInt("theme_key", 1);
    }

    public final void setThemeMode(Context context, int themeMode) {
        Intrinsics.checkNotNullParameter(context, "context");
        context.getSharedPreferences("theme_shared_pref", Context.MODE_PRIVATE).edit().putInt("theme_key", themeMode).apply();
    }

    private ThemePreferences() {
    }
}
