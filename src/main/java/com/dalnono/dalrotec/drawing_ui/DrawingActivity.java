/*
 * Hosts the drawing fragment under a banner ad and keeps the window in sticky immersive mode. It
 * uses the same per-device orientation lock and early exit as the palette editor screen. Callers
 * open it through one of two intent factories, and each factory sets a single extra. The fragment
 * is built from the launching intent's extras, either in onCreate or after a granted permission
 * request with code 10. The ad controller exists only when onCreate gets past the orientation
 * check, so every later use is null-guarded.
 */
package com.dalnono.dalrotec.drawing_ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dalrotec.tools.DrawingFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalnono.dalrotec.R;

import banner.BannerView;

import ads.AdViewFactory;

import adcontrol.AdController;

public class DrawingActivity extends AppCompatActivity {
    /**
     * Null whenever onCreate returned early, which is why onResume and onDestroy check it before
     * use.
     */
    private AdController adController;

    private void addDrawingFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.fragment_container);
        // Skipped when a fragment already sits in the container, so a restored fragment or a later
        // call from the permission callback does not add a second one.
        if (currentFragment == null) {
            // Extras missing from the intent reach the fragment as defaults: a null stream, a
            // sketch id of 0 or a null dimension array. Each factory below sets only one of the
            // last two.
            Fragment fragment = DrawingFragment.newInstance(
                    getIntent().getParcelableExtra(Intent.EXTRA_STREAM),
                    getIntent().getLongExtra("sketch_id_name", 0),
                    getIntent().getIntArrayExtra("dimension"));

            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    public static Intent createDimensionIntent(Context context, int[] dimensions) {
        Intent intent = new Intent(context, DrawingActivity.class);
        intent.putExtra("dimension", dimensions);
        return intent;
    }

    public static Intent createSketchIntent(Context context, long sketchId) {
        Intent intent = new Intent(context, DrawingActivity.class);
        intent.putExtra("sketch_id_name", sketchId);
        return intent;
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first claim on the back press, and the default behavior runs only
        // when handleBackPress returns false.
        DrawingFragment fragment = (DrawingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null && !fragment.handleBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isPhone = getResources().getBoolean(R.bool.is_phone);

        if (isPhone) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        final boolean abortEarly =
                !isPhone && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        || isPhone && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (abortEarly) return;

        setContentView(R.layout.activity_drawing);

        // The banner is created in code and inserted into the layout's ad container. The
        // controller is given both the banner and the safety spacer view.
        BannerView adView = AdViewFactory.create(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        FrameLayout adContainer = findViewById(R.id.adViewContainer);

        adContainer.addView(adView);
        View safetyView = findViewById(R.id.safety_space_view);
        adController = new AdController(adView, safetyView);
        addDrawingFragment();
    }

    @Override
    protected void onDestroy() {
        if (adController != null) adController.destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 10 is handled, and any other code falls through with no action.
        switch (requestCode) {
            case 10:
                // An empty result array, as when the request is interrupted, counts as a denial: a
                // non-fatal report is recorded and the screen closes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addDrawingFragment();
                } else {
                    // LEAVE
                    FirebaseCrashlytics.getInstance().recordException(new Exception());
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adController != null) adController.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are applied again on every focus change, whether focus is gained or lost. They
        // hide the status and navigation bars and lay the content out beneath them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
