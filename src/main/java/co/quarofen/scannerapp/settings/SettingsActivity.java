/*
 * Builds a settings screen of rows in a RecyclerView: a theme row whose summary names the stored
 * mode, then language and about rows. Taps come back through onSettingsItemClick and are routed by
 * list position. The theme row opens a single-choice dialog; confirming writes the choice to
 * ThemePreferences, applies it through AppCompatDelegate and replaces row 0 in the adapter. The
 * themeMode field and settingsAdapter are shared across these steps. onCreate must run first,
 * since the other methods throw an uninitialized-property exception while the adapter is null.
 */
package co.quarofen.scannerapp.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import co.quarofen.scannerapp.R;
import co.quarofen.scannerapp.aboutapp.AboutAppActivity;
import co.quarofen.scannerapp.utils.AdManager;
import co.quarofen.scannerapp.language.ChangeLanguageActivity;
import co.quarofen.scannerapp.settings.adapter.SettingsAdapter;
import co.quarofen.scannerapp.settings.model.SettingsItem;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SettingsActivity extends AppCompatActivity
                                    implements SettingsAdapter.OnSettingsClickListener {
    /**
     * Stored theme code: 1 follows the system, 2 is light and 3 is dark. It is replaced from
     * ThemePreferences in onCreate and on each confirmed dialog choice.
     */
    private int themeMode = 1;

    /**
     * Created in onCreate; updateThemeItem and onSettingsItemClick throw if it is still null.
     */
    private SettingsAdapter settingsAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((MaterialToolbar) findCachedViewById(R.id.toolbar));
        androidx.appcompat.app.ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
            actionbar.setDisplayHomeAsUpEnabled(true);
        androidx.appcompat.app.ActionBar actionbar2 = getSupportActionBar();
        if (actionbar2 != null)
            actionbar2.setDisplayShowHomeEnabled(true);
        androidx.appcompat.app.ActionBar actionbar3 = getSupportActionBar();
        if (actionbar3 != null)
            actionbar3.setTitle(getString(R.string.settings));
        ((MaterialToolbar) findCachedViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onBackPressed();
            }
        });
        // Read before the list is built, so the theme row's summary matches the persisted mode.
        themeMode = ThemePreferences.INSTANCE.getThemeMode(SettingsActivity.this);
        List list = new ArrayList();
        SettingsItem item;
        // Only codes 1 to 3 add a theme row. It has to come first because updateThemeItem and
        // onSettingsItemClick address it as position 0.
        switch(themeMode) {
            case 1:
                String systemTitle = getString(
                        R.string.theme);
                Intrinsics.checkNotNullExpressionValue(systemTitle, "getString(\n                R.string.theme)");
                String systemSummary = getString(R.string.system_default);
                Intrinsics.checkNotNullExpressionValue(systemSummary, "getString(R.string.system_default)");
                item = new SettingsItem(R.drawable.ic_theme, systemTitle, systemSummary);
                list.add(item);
                break;
            case 2:
                String lightTitle = getString(R.string.theme);
                Intrinsics.checkNotNullExpressionValue(lightTitle, "getString(\n                R.string.theme)");
                String lightSummary = getString(R.string.light);
                Intrinsics.checkNotNullExpressionValue(lightSummary, "getString(\n             \u2026          R.string.light)");
                item = new SettingsItem(R.drawable.ic_theme, lightTitle, lightSummary);
                list.add(item);
                break;
            case 3:
                String darkTitle = getString(R.string.theme);
                Intrinsics.checkNotNullExpressionValue(darkTitle, "getString(\n             \u2026          R.string.theme)");
                String darkSummary = getString(R.string.dark);
                Intrinsics.checkNotNullExpressionValue(darkSummary, "getString(R.string.dark)");
                item = new SettingsItem(R.drawable.ic_theme, darkTitle, darkSummary);
                list.add(item);
                break;
        }

        String languageTitle = getString(R.string.change_app_language);
        Intrinsics.checkNotNullExpressionValue(languageTitle, "getString(R.string.change_app_language)");
        // The language and about rows have empty summaries and sit at positions 1 and 2 after the
        // theme row.
        item = new SettingsItem(R.drawable.ic_baseline_language_24, languageTitle, "");
        list.add(item);
        String aboutTitle = getString(R.string.about_app);
        Intrinsics.checkNotNullExpressionValue(aboutTitle, "getString(R.string.about_app)");
        item = new SettingsItem(R.drawable.ic_outline_info_24, aboutTitle, "");
        list.add(item);
        // The activity is passed as the click listener, so row taps arrive in onSettingsItemClick.
        this.settingsAdapter = new SettingsAdapter(this);
        RecyclerView recycler = (RecyclerView) findCachedViewById(R.id.recyclerView);
        Intrinsics.checkNotNullExpressionValue(recycler, "recyclerView");
        recycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recycler = (RecyclerView) findCachedViewById(R.id.recyclerView);
        Intrinsics.checkNotNullExpressionValue(recycler, "recyclerView");
        SettingsAdapter ad = this.settingsAdapter;
        if (ad != null) {
            recycler.setAdapter(ad);
            ad = this.settingsAdapter;
            if (ad != null) {
                // Returning here skips the throw below, which is reached only when the adapter is
                // null.
                ad.submitList(list);
                return;
            }
        }
        Intrinsics.throwUninitializedPropertyAccessException("settingsAdapter");
        throw (RuntimeException)null;
    }

    /**
     * Changes the theme row's summary by copying the adapter's current list into a new ArrayList,
     * replacing position 0 with a fresh theme item and submitting the copy; the other rows carry
     * over unchanged. Example: after choosing dark, row 0 becomes the theme icon, the theme title
     * and the dark string.
     */
    private final void updateThemeItem(String themeSummary) {
        SettingsAdapter ad = this.settingsAdapter;
        if (ad != null) {
            List items = ad.getCurrentList();
            ArrayList list = new ArrayList(items);
            String title = getString(R.string.theme);
            Intrinsics.checkNotNullExpressionValue(title, "getString(R.string.theme)");
            list.set(0, new SettingsItem(R.drawable.ic_theme, title, themeSummary));
            SettingsAdapter adapter = this.settingsAdapter;
            if (adapter != null) {
                adapter.submitList(list);
                return;
            }
        }
        Intrinsics.throwUninitializedPropertyAccessException("settingsAdapter");
        throw (RuntimeException)null;
    }

    private final void showThemeDialog() {
        // The dialog lists light, dark, system default, which is not the order of the stored
        // codes. The switch below maps code to index (1 to 2, 2 to 0, 3 to 1), and the OK handler
        // maps the index back.
        String[] themeNames = new String[]{this.getString(R.string.light), this.getString(R.string.dark), this.getString(R.string.system_default)};
        // A mutable box shared with ThemeChoiceListener: radio taps write the tapped index into it
        // and the OK handler reads it. Only OK applies a change; Cancel just dismisses.
        final Ref.IntRef selected = new Ref.IntRef();
        // Any code outside 1 to 3 preselects the last entry, system default.
        selected.element = themeNames.length - 1;
        switch(this.themeMode) {
            case 1:
                selected.element = 2;
                break;
            case 2:
                selected.element = 0;
                break;
            case 3:
                selected.element = 1;
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle(this.getString(R.string.choose_theme))
                .setNegativeButton(this.getResources()
                .getString(R.string.cancel), DismissClickListener.INSTANCE)
                .setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Each branch runs the same four steps for its index: set the field,
                        // persist the code through the application context, refresh row 0's
                        // summary, then set the app-wide night mode. Example: index 1 stores 3,
                        // shows the dark string and sets MODE_NIGHT_YES.
                        switch(selected.element) {
                            case 0:
                                setThemeMode(SettingsActivity.this, 2);
                                Context appContext = SettingsActivity.this.getApplicationContext();
                                Intrinsics.checkNotNullExpressionValue(appContext, "applicationContext");
                                ThemePreferences.INSTANCE.setThemeMode(appContext, 2);
                                String summary = SettingsActivity.this.getString(R.string.light);
                                Intrinsics.checkNotNullExpressionValue(summary, "getString(R.string.light)");
                                setThemeSummary(SettingsActivity.this, summary);
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                                break;
                            case 1:
                                setThemeMode(SettingsActivity.this, 3);
                                appContext = SettingsActivity.this.getApplicationContext();
                                Intrinsics.checkNotNullExpressionValue(appContext, "applicationContext");
                                ThemePreferences.INSTANCE.setThemeMode(appContext, 3);
                                summary = SettingsActivity.this.getString(R.string.dark);
                                Intrinsics.checkNotNullExpressionValue(summary, "getString(R.string.dark)");
                                setThemeSummary(SettingsActivity.this, summary);
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                                break;
                            case 2:
                                setThemeMode(SettingsActivity.this, 1);
                                appContext = SettingsActivity.this.getApplicationContext();
                                Intrinsics.checkNotNullExpressionValue(appContext, "applicationContext");
                                ThemePreferences.INSTANCE.setThemeMode(appContext, 1);
                                summary = SettingsActivity.this.getString(R.string.system_default);
                                Intrinsics.checkNotNullExpressionValue(summary, "getString(R.string.system_default)");
                                setThemeSummary(SettingsActivity.this, summary);
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        }

                    }
                }).setSingleChoiceItems(themeNames, selected.element, new ThemeChoiceListener(selected)).show();
        // Runs each time the dialog opens, whatever the user later picks.
        AdManager.INSTANCE.showAd(this);
    }

    /**
     * These static helpers let the anonymous OK listener set the field and refresh the row through
     * an explicit activity reference.
     */
    public static final void setThemeMode(SettingsActivity activity, int themeMode) {
        activity.themeMode = themeMode;
    }

    public static final void setThemeSummary(SettingsActivity activity, String themeSummary) {
        activity.updateThemeItem(themeSummary);
    }

    @Override
    public void onSettingsItemClick(SettingsItem settingsItem) {
        Intrinsics.checkNotNullParameter(settingsItem, "settingsItem");
        SettingsAdapter ad = this.settingsAdapter;
        if (ad != null) {
            switch(ad.getCurrentList().indexOf(settingsItem)) {
                case 0:
                    this.showThemeDialog();
                    return;
                case 1:
                    startActivity(new Intent(this, ChangeLanguageActivity.class));
                    return;
                case 2:
                    startActivity(new Intent(this, AboutAppActivity.class));
                default:
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("settingsAdapter");
            throw (RuntimeException)null;
        }
    }

    /**
     * Looks each view up once and keeps it in viewCache by id, creating the map lazily on the
     * first call. A null lookup is stored too, but because get then returns null again, the lookup
     * is retried on the next call.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    private HashMap viewCache;
}
