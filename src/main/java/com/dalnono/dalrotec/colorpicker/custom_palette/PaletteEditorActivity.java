/*
 * Shows the palette editor fragment on a screen whose orientation is locked by device kind:
 * portrait when the is_phone resource is true, sensor-driven landscape otherwise. Creation stops
 * before any layout is set while the current orientation still disagrees with the requested one.
 */
package com.dalnono.dalrotec.colorpicker.custom_palette;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.palette.PaletteEditorFragment;

import com.dalnono.dalrotec.R;

public class PaletteEditorActivity extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, PaletteEditorActivity.class);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow gets the same handling as the back key, and returning true marks
        // the navigation as consumed.
        onBackPressed();
        return true;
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

        // && binds tighter than ||, so this is true for a tablet still in portrait or a phone
        // still in landscape.
        final boolean abortEarly =
                !isPhone && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        || isPhone && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (abortEarly) return;

        setContentView(R.layout.activity_fragment);

        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.fragment_container);
        // After recreation the fragment manager has already restored the fragment into the
        // container, so a new one is added only on a fresh start.
        if (currentFragment == null) {
            Fragment fragment = PaletteEditorFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }
}
