/*
 * Stand-in for Google's internal measurement class (the GMS measurement SDK is not served here).
 * Written from the calls app.analytics.AnalyticsWrapper makes: it keeps in memory what is read
 * back and hands every logged event to the registered listeners; the session tag and consent are
 * taken and not kept. Nothing is sent anywhere.
 */
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.analytics.AnalyticsWrapper;
import app.measurement.MeasurementListener;

public class w2_2 {
    private static final int MAX_USER_PROPERTIES = 25;
    private static w2_2 instance;

    private final String gmpAppId;
    private final String appId;
    private final String appInstanceId;
    private final List<MeasurementListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> userProperties = new HashMap<>();
    private final List<Bundle> conditionalProperties = new ArrayList<>();
    private Bundle eventDefaults = new Bundle();
    private String userId;
    private String screenName;
    private String screenClass;

    private w2_2(String gmpAppId, String appId, String appInstanceId) {
        this.gmpAppId = gmpAppId;
        this.appId = appId;
        this.appInstanceId = appInstanceId != null ? appInstanceId : UUID.randomUUID().toString();
    }

    /** The process-wide instance; the first call's ids stay. */
    public static synchronized w2_2 t(Context context, String gmpAppId, String appId,
                                      String appInstanceId, Bundle extras) {
        if (instance == null) {
            instance = new w2_2(gmpAppId, appId, appInstanceId);
        }
        return instance;
    }

    public AnalyticsWrapper q() {
        return new AnalyticsWrapper(this);
    }

    public synchronized void F(String id) {
        userId = id;
    }

    /** Logs an event: its parameters are the event defaults overlaid with params. */
    public void G(String origin, String name, Bundle params) {
        Bundle eventParams = p(params, true);
        long timestamp = o();
        for (MeasurementListener listener : listeners) {
            listener.onEvent(origin, name, eventParams, timestamp);
        }
    }

    public void H(String tag) {
    }

    public long o() {
        return System.currentTimeMillis();
    }

    public String v() {
        return appInstanceId;
    }

    public String w() {
        return appId;
    }

    public String z() {
        return gmpAppId;
    }

    public synchronized String x() {
        return screenName;
    }

    public synchronized String y() {
        return screenClass;
    }

    /** Copies of the conditional properties of origin whose name starts with prefix. */
    public synchronized List<Bundle> A(String origin, String prefix) {
        List<Bundle> result = new ArrayList<>();
        for (Bundle property : conditionalProperties) {
            if (Objects.equals(origin, property.getString("origin"))
                    && startsWith(property.getString("name"), prefix)) {
                result.add(new Bundle(property));
            }
        }
        return result;
    }

    /** Sets the conditional property name of origin, replacing an earlier one. */
    public synchronized void J(String origin, String name, Bundle params) {
        Bundle property = params != null ? new Bundle(params) : new Bundle();
        property.putString("origin", origin);
        property.putString("name", name);
        conditionalProperties.removeIf(p -> Objects.equals(origin, p.getString("origin"))
                && Objects.equals(name, p.getString("name")));
        conditionalProperties.add(property);
    }

    public int n(String packageName) {
        return MAX_USER_PROPERTIES;
    }

    /**
     * The user properties of origin whose name starts with prefix; with includeUserId the user id
     * too, under "user_id".
     */
    public synchronized Map<String, Object> B(String origin, String prefix, boolean includeUserId) {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> properties = userProperties.get(origin);
        if (properties != null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                if (startsWith(entry.getKey(), prefix)) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        if (includeUserId && userId != null && startsWith("user_id", prefix)) {
            result.put("user_id", userId);
        }
        return result;
    }

    /** Sets (or, with a null value, removes) the user property name of origin. */
    public synchronized void f(String origin, String name, Object value, boolean fromApp) {
        Map<String, Object> properties = userProperties.get(origin);
        if (properties == null) {
            properties = new LinkedHashMap<>();
            userProperties.put(origin, properties);
        }
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    /**
     * The event defaults overlaid with params (a null value removes its key). Unless preview is
     * set, the result becomes the new defaults.
     */
    public synchronized Bundle p(Bundle params, boolean preview) {
        Bundle merged = new Bundle(eventDefaults);
        if (params != null) {
            merged.putAll(params);
            for (String key : params.keySet()) {
                if (params.get(key) == null) {
                    merged.remove(key);
                }
            }
        }
        if (!preview) {
            eventDefaults = merged;
        }
        return new Bundle(merged);
    }

    public synchronized void b(MeasurementListener listener) {
        listeners.add(listener);
    }

    public void c(Bundle params) {
    }

    /** Replaces the event defaults. */
    public synchronized void d(Bundle params) {
        eventDefaults = params != null ? new Bundle(params) : new Bundle();
    }

    public synchronized void e(Activity activity, String name, String className) {
        screenName = name;
        screenClass = className;
    }

    private static boolean startsWith(String name, String prefix) {
        return prefix == null || (name != null && name.startsWith(prefix));
    }
}
