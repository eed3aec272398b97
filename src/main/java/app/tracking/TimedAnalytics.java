/*
 * Base for analytics that measure time: it records the creation time and fetches the
 * FirebaseAnalytics instance once, for subclasses to use.
 */
package app.tracking;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalnono.dalrotec.SBApplication;

public abstract class TimedAnalytics {
    private FirebaseAnalytics analytics;
    private long startTime;

    public TimedAnalytics(){
        analytics = FirebaseAnalytics.getInstance(SBApplication.getAppContext());
        startTime = System.currentTimeMillis();
    }

    protected FirebaseAnalytics getAnalytics(){
        return analytics;
    }

    protected long getElapsedTime(){
        // Based on wall-clock time, so a change to the device clock shifts the result and can make
        // it negative.
        return System.currentTimeMillis() - startTime;
    }
}
