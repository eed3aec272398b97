/*
 * Wraps a w2_2 object so callers use named methods, and each method passes its arguments straight
 * to one delegate method and returns that method's result. getInstance builds the w2_2 from a
 * context, three id strings and an extras bundle, then takes the wrapper from it. All state lives
 * in the delegate, so every call on one wrapper goes to the same w2_2.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.w2_2;

import java.util.List;
import java.util.Map;

import app.measurement.MeasurementListener;

public class AnalyticsWrapper {

    /**
     * Adds no members, so any implementation is also a MeasurementListener and can be handed to
     * the delegate as one.
     */
    public interface Listener extends MeasurementListener {}
    /**
     * Set once in the constructor; every public method calls into it.
     */
    private final w2_2 delegate;

    public AnalyticsWrapper(w2_2 delegate) {
        this.delegate = delegate;
    }

    public static AnalyticsWrapper getInstance(Context context,
                                               String gmpAppId,
                                               String appId,
                                               String appInstanceId,
                                               Bundle extras) {

        // The wrapper is not built here: it is whatever q() returns on the freshly made w2_2, so
        // no other wrapper for that delegate is created in this method.
        return w2_2.t(context, gmpAppId, appId, appInstanceId, extras).q();
    }

    public void setUserId(String id) {
        delegate.F(id);
    }


    public void logEvent(String origin, String name, Bundle params) {
        delegate.G(origin, name, params);
    }

    public void setSessionTag(String tag) {
        delegate.H(tag);
    }

    public long getTimestamp() {
        return delegate.o();
    }

    public String getAppInstanceId() {
        return delegate.v();
    }

    public String getAppId() {
        return delegate.w();
    }

    public List<Bundle> getConditionalUserProperties(String origin,
                                                     String prefix) {

        return delegate.A(origin, prefix);
    }

    public String getCurrentScreenName() {
        return delegate.x();
    }

    public String getCurrentScreenClass() {
        return delegate.y();
    }

    public String getGmpAppId() {
        return delegate.z();
    }

    public int getMaxUserProperties(String packageName) {
        return delegate.n(packageName);
    }

    public Map<String, Object> getUserProperties(String origin,
                                                 String prefix,
                                                 boolean isConsiderAppId) {

        return delegate.B(origin, prefix, isConsiderAppId);
    }



    public void setConditionalUserProperty(String origin,
                                           String name,
                                           Bundle params) {

        delegate.J(origin, name, params);
    }

    public void setEventDefaults(Bundle bundle) {
        // The same delegate method backs getEventParameters; here the flag is false and the
        // returned bundle is dropped.
        delegate.p(bundle, false);
    }


    /**
     * Differs from setEventDefaults only by passing true, and this one returns the delegate's
     * bundle to the caller.
     */
    public Bundle getEventParameters(Bundle params) {
        return delegate.p(params, true);
    }


    public void registerListener(Listener listener) {
        delegate.b(listener);
    }

    public void setConsent(Bundle params) {
        delegate.c(params);
    }

    public void setDefaultEventParameters(Bundle params) {
        delegate.d(params);
    }

    public void setCurrentScreen(Activity activity, String name, String className) {
        delegate.e(activity, name, className);
    }

    public void setUserProperty(String origin, String name, Object value) {
        // The fourth argument is always true; callers cannot change it through this wrapper.
        delegate.f(origin, name, value, true);
    }
}
