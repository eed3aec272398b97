/*
 * Drives the main activity from first start through its navigation drawer under Robolectric. The
 * first test follows the start flow: with no stored birthdate, the main activity sends the user to
 * the birthdate screen. Its OK button stores the picked date and reopens the main activity, which
 * then shows the gallery. The other tests store a birthdate up front so the main activity stays
 * put. They then use drawer items to check the about page, the privacy link, home, and the
 * large-screen layout where about is a dialog.
 */
package com.dalnono.dalrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.dialogs.AboutDialogFragment;
import app.dialogs.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Robolectric does not create manifest content providers, so Picasso's is registered by
        // hand before any activity needs it.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void firstStartAsksTheBirthdateThenShowsTheGallery() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent asked = shadowOf(first).getNextStartedActivity();
        assertEquals(BirthdateActivity.class.getName(), asked.getComponent().getClassName());
        // With these two flags, the birthdate screen starts a fresh task instead of sitting on top
        // of the main activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, asked.getFlags());

        BirthdateActivity birthdate = Robolectric.buildActivity(BirthdateActivity.class, asked).setup().get();
        ((DatePicker) birthdate.findViewById(R.id.date_picker)).updateDate(1990, 4, 17);
        // DatePicker months count from zero, so month index 4 set above is read back as 05.
        birthdate.findViewById(R.id.ok).performClick();
        Intent main = shadowOf(birthdate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // On OK the birthdate screen starts the main activity and finishes itself.
        assertTrue(birthdate.isFinishing());

        AppConfig.init(); // a later start reads it back
        assertEquals("1990-05-17", AppConfig.getBirthdate());
        MainActivity next = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // A birthdate is now stored, so no redirect is started and the gallery fills the
        // container.
        assertNull(shadowOf(next).getNextStartedActivity());
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GalleryFragment);
    }

    @Test
    public void drawerShowsAboutAndSendsThePrivacyLink() throws Exception {
        // Storing a birthdate first keeps the main activity from redirecting to the birthdate
        // screen.
        AppConfig.setBirthdate("2000-01-01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = main.findViewById(R.id.navigation);

        navigation.getMenu().performIdentifierAction(R.id.about, 0);
        AboutDialogFragment about = (AboutDialogFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertTrue(version.length() > 0);
        assertEquals(version, ((TextView) about.getView().findViewById(R.id.version)).getText().toString());
        String page = shadowOf((WebView) about.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("file:///android_asset/open_source_licenses/open_source_licenses.html", page);
        // Opening the asset proves the page given to the web view exists in the packaged assets,
        // not only that the URL string matches.
        main.getAssets().open(page.substring("file:///android_asset/".length())).close();

        navigation.getMenu().performIdentifierAction(R.id.privacy_policy, 0);
        // The privacy item leaves the app with an ACTION_VIEW intent instead of swapping
        // fragments.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://apps.example/md_privacy_policy.html", link.getDataString());

        navigation.getMenu().performIdentifierAction(R.id.home, 0);
        // The home item puts the gallery back into the container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GalleryFragment);
    }

    /**
     * The sw600dp-land qualifier selects large-screen resources, under which about opens as a
     * tagged dialog while the gallery stays in the container.
     */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void onTabletsAboutIsADialog() {
        AppConfig.setBirthdate("2000-01-01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.about, 0);
        // Idling the main looper lets the pending dialog show complete before the fragment is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        AboutDialogFragment about = (AboutDialogFragment) main.getSupportFragmentManager().findFragmentByTag("about_fragment_dialog_tag");
        // The dialog's view is built once, by onCreateDialog.
        assertNull(about.getView());
        // The version text is read through the latest shown dialog, because the fragment itself
        // holds no view.
        assertEquals("1.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version)).getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GalleryFragment);
    }
}
