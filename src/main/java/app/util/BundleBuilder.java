/*
 * Wraps one Bundle, and each put returns the builder so calls can chain. build hands back that
 * same bundle rather than a copy.
 */
package app.util;

import android.os.Bundle;

/**
 * Fluent builder for event parameter bundles.
 */
public class BundleBuilder {
    private final Bundle bundle = new Bundle();

    public BundleBuilder putFloat(String key, float value) {
        bundle.putFloat(key, value);
        return this;
    }

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public Bundle build() {
        return bundle;
    }
}
