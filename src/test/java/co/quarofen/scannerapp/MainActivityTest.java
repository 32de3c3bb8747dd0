/*
 * Launches MainActivity through the launcher intent and checks what a start does: the what's new
 * dialog, the one-time install event, the saved theme, and the scan button's document numbering.
 * It reads the same shared preferences the app writes.
 */
package co.quarofen.scannerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import co.quarofen.scannerapp.camera.view.CameraActivity;
import co.quarofen.scannerapp.settings.SettingsActivity;
import co.quarofen.scannerapp.settings.ThemePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Confirms that the manifest's launcher is MainActivity before building the activity with
        // that intent.
        assertEquals(MainActivity.class.getName(), launchIntent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launchIntent).setup().get();
    }

    @Test
    public void whatsNewShowsOnceAndFirstInstallFiresOnce() {
        launch();
        // The first launch must show the what's new dialog, and its close button must dismiss it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.closeImageButton).performClick();
        assertFalse(dialog.isShowing());

        // reset forgets the first dialog, so a null here means the second launch showed none.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        List<String> events = TestSupport.events();
        assertEquals(1, events.stream().filter(e -> e.startsWith("custom_first_install ")).count());
        // The install event is the first one logged, and its timestamp must have the yyyy-MM-dd
        // HH:mm:ss shape that MyDateUtils.getStandardTime produces.
        String event = events.get(0);
        assertTrue(event, event.contains("app_version=1.1.1") && event.contains("debug_version=false")
                && event.matches(".*timestamp=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
    }

    @Test
    public void whatsNewShowsAgainAfterAnUpdate() {
        SharedPreferences preferences = context.getSharedPreferences("whatsnew_shared_pref", Context.MODE_PRIVATE);
        // A stored version of 14, with the dialog marked as shown, stands for an older install:
        // the launch shows the dialog again and records 15.
        preferences.edit().putInt("previous_app_version", 14).putBoolean("is_whats_new_showed", true).commit();
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(15, preferences.getInt("previous_app_version", 0));
    }

    @Test
    public void startAppliesSavedThemeAndScanNumbersNewDocuments() {
        // Theme mode 3 must turn into night mode on launch.
        ThemePreferences.INSTANCE.setThemeMode(context, 3);
        MainActivity activity = launch();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        SharedPreferences docPreferences = context.getSharedPreferences("doc_shared_pref", Context.MODE_PRIVATE);
        activity.findViewById(R.id.scanButton).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The first scan stores document number 1.
        assertEquals("1", docPreferences.getString("doc_number_key", null));
        // A document opened for editing leaves its own number behind; the next scan is still new.
        docPreferences.edit().putString("doc_number_key", "1").commit();
        activity.findViewById(R.id.scanButton).performClick();
        assertEquals("2", docPreferences.getString("doc_number_key", null));

        activity.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
