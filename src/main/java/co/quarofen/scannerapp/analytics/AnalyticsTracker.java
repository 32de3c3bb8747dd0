/*
 * Sends Firebase analytics events and Crashlytics reports for the scanner app through the shared
 * Companion instance. Each event method uses the caller's string as the Firebase event name and
 * attaches the common parameter bundle from buildEventParams. logMessage and recordException
 * forward to Crashlytics. The first-install and first-scan events are guarded by boolean flags in
 * a private SharedPreferences file. A missing flag reads as true, and the flag is set false right
 * after its event is logged, so each of these events is sent once until app data is cleared.
 */
package co.quarofen.scannerapp.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import co.quarofen.scannerapp.utils.MyDateUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class AnalyticsTracker {

    /**
     * The only instance, because the Companion constructor is private; callers reach every method
     * through AnalyticsTracker.Companion.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {

        }

        /**
         * The idCardType string is the Firebase event name itself, so each card type is logged as
         * its own event rather than as a parameter.
         */
        public final void logIdCard(Context context, String idCardType) {
            // Reports only when the application id matches
            if ("com.example.scannerapp".equals("com.example.scannerapp")) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent(idCardType, buildEventParams());
            }
        }

        public final void logOcr(Context context, String ocrType) {
            if ("com.example.scannerapp".equals("com.example.scannerapp")) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent(ocrType, buildEventParams());
            }
        }

        public final void logShare(Context context, String shareType) {
            if ("com.example.scannerapp".equals("com.example.scannerapp")) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent(shareType, buildEventParams());
            }
        }

        public final void logSign(Context context, String signType) {
            if ("com.example.scannerapp".equals("com.example.scannerapp")) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent(signType, buildEventParams());
            }
        }

        public final void logMessage(Context context, String msg) {
            if ("com.example.scannerapp".equals("com.example.scannerapp")) {
                // The context argument is not used; Crashlytics keeps the message as a log line
                // attached to later crash reports.
                FirebaseCrashlytics.getInstance().log(msg);
            }
        }


        public final void recordException(Context context, Throwable throwable) {
            if ("com.example.scannerapp".equals("com.example.scannerapp")) {

                // Sent as a non-fatal report; the context argument is unused here as well.
                FirebaseCrashlytics.getInstance().recordException(throwable);
            }
        }

        /**
         * Logs "custom_first_install" once, on the first call after install.
         */
        public final void trackFirstInstall(Context context) {
            SharedPreferences sharedPreferences = getPreferences(context);

            if (isFirstInstall(sharedPreferences) && "com.example.scannerapp".equals("com.example.scannerapp")) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent("custom_first_install", buildEventParams());

                // The flag is written only after the event is logged; apply() updates the
                // in-memory preferences at once and writes to disk in the background, so a call
                // made right after already sees false.
                markFirstInstallDone(sharedPreferences);
            }
        }

        /**
         * Logs "custom_first_doc_scan" once, on the first document scan.
         */
        public final void trackFirstDocScan(Context context) {
            SharedPreferences sharedPreferences = getPreferences(context);

            if (isFirstScan(sharedPreferences) && "com.example.scannerapp".equals("com.example.scannerapp")) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent("custom_first_doc_scan", buildEventParams());

                markFirstScanDone(sharedPreferences);
            }
        }

        /**
         * Every event carries the same three parameters: the current time formatted by
         * MyDateUtils.getStandardTime, plus a fixed version string and debug flag.
         */
        private final Bundle buildEventParams() {
            Bundle result = new Bundle();

            result.putString("app_version", "1.1.1");
            result.putString("timestamp", MyDateUtils.getStandardTime(System.currentTimeMillis()));
            result.putBoolean("debug_version", false);

            return result;
        }

        private final boolean isFirstInstall(SharedPreferences sharedPreferences) {
            // The default of true makes a missing key, as on a fresh install or after app data is
            // cleared, count as the first time.
            return sharedPreferences.getBoolean("is_first_install", true);
        }

        private final void markFirstInstallDone(SharedPreferences sharedPreferences) {
            sharedPreferences.edit().putBoolean("is_first_install", false).apply();
        }

        private final boolean isFirstScan(SharedPreferences sharedPreferences) {
            return sharedPreferences.getBoolean("is_first_scan", true);
        }

        private final void markFirstScanDone(SharedPreferences sharedPreferences) {
            sharedPreferences.edit().putBoolean("is_first_scan", false).apply();
        }

        /**
         * MODE_PRIVATE limits the file to this app; clearing its data removes both flags, so both
         * one-time events would be sent again.
         */
        private final SharedPreferences getPreferences(Context context) {
            // Both one-time flags share this file.
            return context.getSharedPreferences("my_analytics_pref", Context.MODE_PRIVATE);
        }
    }
}
