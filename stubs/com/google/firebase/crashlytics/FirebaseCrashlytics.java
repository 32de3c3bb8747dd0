package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics, a remote service whose SDK needs the app's Firebase project:
 * messages and exceptions are written to Android's log under the tag FirebaseCrashlytics.
 */
public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }

    public void recordException(Throwable throwable) {
        // Firebase reports this as non-fatal; here it is only logged.
        Log.e("FirebaseCrashlytics", "recorded exception", throwable);
    }
}
