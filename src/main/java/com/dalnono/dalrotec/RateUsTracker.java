/*
 * Adds up the time spent between paired startTracking and stopTracking calls into a stored total,
 * and hasSpentEnoughTime reports whether that total has reached three hours. startTracking stamps
 * the current time in a static map keyed by the caller's object. stopTracking takes that stamp
 * out, adds the elapsed milliseconds through addSpentTime, and records a non-fatal exception in
 * Crashlytics when no stamp exists. Each stopTracking must therefore follow a startTracking with
 * the same object.
 */
package com.dalnono.dalrotec;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

public abstract class RateUsTracker {

    private static final HashMap trackingStartTimes = new HashMap();

    static boolean hasSpentEnoughTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("rate_us.xml", Context.MODE_PRIVATE);
        long timeSpent = pref.getLong("spent_time", 0); //In milliseconds

        // Integer division truncates at each step, so 10,799,999 ms gives 10,799 s, then 179 min,
        // then 2 hours and returns false; the result turns true only at 10,800,000 ms.
        long hoursSpent = ((timeSpent / 1000) / 60) / 60;

        return hoursSpent >= 3;
    }

    public static void startTracking(Object object) {
        trackingStartTimes.put(object, System.currentTimeMillis()); // No need to remove a previous entry, if any, the put function replaces previous entries.
    }


    public static void stopTracking(Context context, Object object) {
        // remove both reads and clears the stamp, so a second stopTracking with the same object
        // falls into the null branch below.
        Long startTime = (Long) trackingStartTimes.remove(object);

        if (startTime == null) {
            FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("startTrackingTime has not been called with this object or stopTrackingTime has already been called with this object"));
            return;
        }

        addSpentTime(context, System.currentTimeMillis() - startTime);
    }

    private static void addSpentTime(Context app, long millis) {
        SharedPreferences pref = app.getSharedPreferences("rate_us.xml", Context.MODE_PRIVATE);
        long timeSpent = pref.getLong("spent_time", 0); //In milliseconds
        timeSpent += millis;
        pref.edit().putLong("spent_time", timeSpent).apply();
    }


}
