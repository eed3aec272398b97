/*
 * Sets up the process at start: it stores itself for getAppContext and initialises analytics, ads
 * and AppConfig. It then clears the app's external pictures directory on a background thread and
 * reports the counts to Crashlytics as a non-fatal exception.
 */
package com.dalnono.dalrotec;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import app.dialogs.AppConfig;

public class SBApplication extends Application {
    private static SBApplication instance;


    /**
     * Depth-first, so each directory is emptied before it is deleted.
     */
    private void deleteRecursive(File file) {
        if (file.isDirectory())
            for (File child : file.listFiles())
                deleteRecursive(child);

        file.delete();
    }

    /**
     * Valid only after onCreate has set the instance.
     */
    public static Context getAppContext(){
        return instance.getApplicationContext();
    }

    private void cleanPicturesDirectory(){
        try{
            File file = getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if(!file.exists() || !file.isDirectory()) return;
            File[] files = file.listFiles();
            if(files == null) return;
            // This deletes the pictures directory itself along with its contents. A null listing
            // afterwards counts as zero remaining.
            deleteRecursive(file);
            File[] filesAfterProcess = file.listFiles();
            int remainingFiles = filesAfterProcess == null ? 0: filesAfterProcess.length;
            // The counts go to Crashlytics as a recorded non-fatal exception. Any exception in the
            // clean-up is recorded too.
            FirebaseCrashlytics.getInstance().recordException(new Exception("This is not exception: " + files.length +" photos were discovered, " +
                    remainingFiles));

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so getAppContext works during the initialisation below.
        instance = this;
        super.onCreate();
        FirebaseAnalytics.getInstance(getBaseContext());
        MobileAds.initialize(this);
        AppConfig.init();
        // The clean-up runs off the main thread so file deletion does not delay start-up.
        new Thread(this::cleanPicturesDirectory).start();
    }
}
