/*
 * Drives the settings screen under Robolectric and checks it against stored preferences. The saved
 * theme mode decides the first row's summary and which choice the theme dialog checks. Confirming
 * the dialog saves a new mode and sets AppCompat's default night mode, while cancelling leaves
 * both alone. The language test follows the intents the screens start, from settings to the
 * language list to a restarted main screen, and then checks that later screens show the stored
 * language's strings.
 */
package co.quarofen.scannerapp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import co.quarofen.scannerapp.MainActivity;
import co.quarofen.scannerapp.R;
import co.quarofen.scannerapp.aboutapp.AboutAppActivity;
import co.quarofen.scannerapp.language.ChangeLanguageActivity;
import co.quarofen.scannerapp.language.LanguageUtils;
import co.quarofen.scannerapp.settings.adapter.SettingsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Preferences are written and read through this application context, and the activities built
     * later must see the same stored values for the assertions to hold.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private SettingsActivity open() {
        // setup() takes the activity through create, start, resume and visible, so the list has
        // laid-out rows. Each call makes a new activity that reads the saved preferences again.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(SettingsActivity activity, int row, int id) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // row indexes the RecyclerView's laid-out children, not adapter positions, so it must name
        // a row that is on screen; an absent row gives null and the call fails.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static AlertDialog openThemeDialog(SettingsActivity activity) {
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // Idling runs the work the click posted to the main looper, so the dialog exists before it
        // is fetched as the latest one.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsThemeLanguageAndAboutAndBackFinishes() {
        // Mode 2 is saved before the activity opens so that the first row's summary reads it; the
        // summary shows it as Light.
        ThemePreferences.INSTANCE.setThemeMode(context, 2);
        SettingsActivity activity = open();
        assertEquals("Theme", text(activity, 0, R.id.mainTextView));
        assertEquals("Light", text(activity, 0, R.id.subTextView));
        assertEquals("Change app language", text(activity, 1, R.id.mainTextView));
        assertEquals("About app", text(activity, 2, R.id.mainTextView));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.subTextView).getVisibility());

        list.getChildAt(2).performClick();
        assertEquals(AboutAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((com.google.android.material.appbar.MaterialToolbar) activity.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void themeDialogChecksTheSavedMode() {
        // Each pair is a saved mode and the list index the dialog should check: mode 2 is first,
        // mode 3 second and mode 1 third.
        int[][] modeToIndex = {{1, 2}, {2, 0}, {3, 1}};
        for (int[] pair : modeToIndex) {
            ThemePreferences.INSTANCE.setThemeMode(context, pair[0]);
            ListView choices = openThemeDialog(open()).getListView();
            assertEquals("mode " + pair[0], pair[1], choices.getCheckedItemPosition());
        }
    }

    @Test
    public void themeOkAppliesAndSavesCancelDiscards() {
        SettingsActivity activity = open();
        AlertDialog dialog = openThemeDialog(activity);
        // By the order above, index 1 is mode 3, shown as Dark. Nothing is applied until the
        // positive button is pressed.
        shadowOf(dialog.getListView()).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(3, ThemePreferences.INSTANCE.getThemeMode(context));
        // The night mode makes the activity again; the summary was refreshed before that, and stays.
        SettingsAdapter adapter = (SettingsAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
        assertEquals("Dark", adapter.getCurrentList().get(0).getSubText());
        // A new activity reads the stored mode, which proves that Dark was saved and not only
        // shown.
        SettingsActivity reopened = open();
        assertEquals("Dark", text(reopened, 0, R.id.subTextView));

        dialog = openThemeDialog(reopened);
        // Index 0 is mode 2. The negative button must close the dialog and keep mode 3 in storage,
        // in AppCompat and on the row.
        shadowOf(dialog.getListView()).performItemClick(0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(3, ThemePreferences.INSTANCE.getThemeMode(context));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Dark", text(reopened, 0, R.id.subTextView));
    }

    @Test
    public void languageChoiceIsStoredAndShown() {
        SettingsActivity settings = open();
        ((RecyclerView) settings.findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        Intent languageIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChangeLanguageActivity.class.getName(), languageIntent.getComponent().getClassName());

        // The language screen is built from the exact intent that the settings row started, so any
        // extras it carries arrive.
        ChangeLanguageActivity languages = Robolectric.buildActivity(ChangeLanguageActivity.class, languageIntent).setup().get();
        ListView list = languages.findViewById(R.id.languageListView);
        shadowOf(list).performItemClick(1);
        // Clicking item 1 stores the code hi at once, before any restart.
        assertEquals("hi", LanguageUtils.INSTANCE.getLanguage(context));

        Intent restart = shadowOf(languages).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("स्कैन करें", ((TextView) main.findViewById(R.id.scanButton)).getText().toString());
        // AboutAppActivity is built with no intent, so its translated version text cannot come
        // from an intent extra.
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertEquals("संस्करण 1.1.1", ((TextView) about.findViewById(R.id.versionTextView)).getText().toString());
    }
}
