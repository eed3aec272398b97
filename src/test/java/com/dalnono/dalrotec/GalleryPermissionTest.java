/*
 * Runs the gallery's export under SDK 28, where writing to shared pictures needs a runtime
 * permission, and reuses GalleryTest's setup and helpers on an instance of its own. A denied
 * answer must show a snackbar whose action opens this app's details page in the system settings.
 * Once the permission is granted and the request is answered again, a second export writes one PNG
 * whose first pixel is the sketch's green.
 */
package com.dalnono.dalrotec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Below Android 10 export asks for the storage permission. Runs in a JVM of its own (pom). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 28)
public class GalleryPermissionTest {

    @Test
    public void refusedExportOffersTheAppSettingsAndAGrantedOneWritesThePng() throws Exception {
        GalleryTest gallery = new GalleryTest();
        gallery.setUp();
        gallery.saveSketch(1000, Color.GREEN);
        RecyclerView recycler = gallery.startGallery();
        MainActivity main = gallery.main;

        gallery.select(recycler, R.id.export, 0);
        // This is the request the first export made; its code and permissions are answered back to
        // the activity as the system dialog would.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Runs the posted snackbar work on the main looper before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.message_for_storage_write_permissions),
                ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        main.findViewById(R.id.snackbar_action).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        // Granting the permission in the shadow application makes later permission checks pass, so
        // the second export can write.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        gallery.select(recycler, R.id.export, 0);
        // Export writes on the file task thread, so this waits for that thread before the
        // directory is listed.
        gallery.finishFileTasks();
        File[] exported = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "DalroTec 1").listFiles();
        assertEquals(1, exported.length);
        assertEquals(Color.GREEN, BitmapFactory.decodeFile(exported[0].getPath()).getPixel(0, 0));
    }
}
