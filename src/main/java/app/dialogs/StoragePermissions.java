package app.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class StoragePermissions {
    public static final StoragePermissions instance = new StoragePermissions();

    private StoragePermissions() {
    }

    /**
     * From Android 10 (API 29) on this reports true without checking WRITE_EXTERNAL_STORAGE; below
     * that the runtime grant decides.
     */
    public static final boolean hasStoragePermission(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Throws below nothing but from API 29 on, so callers should request only when
     * hasStoragePermission is false. requestCode is returned with the permission result.
     */
    public static final void requestStoragePermission(Activity activity, int requestCode) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        // Requesting is only allowed below Android 10
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            allowed = false;
        }
        if (!allowed) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
}
