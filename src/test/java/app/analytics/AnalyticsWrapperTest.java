/*
 * Checks in one pass that AnalyticsWrapper keeps the identifiers, current screen and user data it
 * is given, and that a logged event reaches a registered listener together with the default
 * parameters. Robolectric supplies the Application context that getInstance needs.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsWrapperTest {

    @Test
    public void gettersReturnWhatWasSetAndListenersReceiveLoggedEvents() {
        AnalyticsWrapper analytics = AnalyticsWrapper.getInstance(
                RuntimeEnvironment.getApplication(), "gmp-id", "app-id", "instance-id", null);
        assertEquals("gmp-id", analytics.getGmpAppId());
        assertEquals("app-id", analytics.getAppId());
        assertEquals("instance-id", analytics.getAppInstanceId());

        analytics.setCurrentScreen(null, "gallery", "GalleryFragment");
        assertEquals("gallery", analytics.getCurrentScreenName());
        assertEquals("GalleryFragment", analytics.getCurrentScreenClass());

        analytics.setUserId("user-1");
        analytics.setUserProperty("app", "tier", "gold");
        analytics.setUserProperty("app", "level", 3L);
        // Only tier starts with the prefix ti, so a single entry is expected.
        assertEquals(Collections.singletonMap("tier", "gold"), analytics.getUserProperties("app", "ti", false));
        // A null prefix with true returns every property plus the user id under user_id: tier,
        // level and user_id make 3.
        Map<String, Object> all = analytics.getUserProperties("app", null, true);
        assertEquals("user-1", all.get("user_id"));
        assertEquals(3, all.size());

        analytics.setConditionalUserProperty("app", "promo", bundle("value", "on"));
        // A second value under the same origin and name replaces the first, and the fcm entry is
        // excluded by origin, so one bundle holding off remains.
        analytics.setConditionalUserProperty("app", "promo", bundle("value", "off"));
        analytics.setConditionalUserProperty("fcm", "promo", bundle("value", "x"));
        List<Bundle> conditional = analytics.getConditionalUserProperties("app", "pro");
        assertEquals(1, conditional.size());
        assertEquals("off", conditional.get(0).getString("value"));

        analytics.setDefaultEventParameters(bundle("screen", "drawing"));
        analytics.setEventDefaults(bundle("tool", "pen"));
        // With screen mapped to null in the passed bundle, the expected keys are just tool; the
        // screen default from the earlier call is absent.
        Bundle params = analytics.getEventParameters(bundle("screen", null));
        assertEquals(Collections.singleton("tool"), new HashSet<>(params.keySet()));

        List<String> received = new ArrayList<>();
        analytics.registerListener((origin, name, eventParams, timestamp) ->
                received.add(origin + " " + name + " " + eventParams.getString("tool") + " " + eventParams.getLong("layers")));
        Bundle event = new Bundle();
        event.putLong("layers", 4);
        // The listener must see the event's own layers value and tool from the defaults, so
        // logEvent merges the defaults before calling listeners.
        analytics.logEvent("app", "drawing_finish", event);
        assertEquals(Collections.singletonList("app drawing_finish pen 4"), received);
    }

    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }
}
