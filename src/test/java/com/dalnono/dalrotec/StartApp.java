package com.dalnono.dalrotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.DatePicker;
import com.squareup.picasso.PicassoProvider;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): Robolectric as the host starts the Application and the launcher
 * activity named by the manifest, follows every activity the app starts, prints the one shown
 * and writes its screen to a PNG (-Dscreen=..., default target/screen.png). With
 * -Dbirthdate=yyyy-MM-dd it gives that date on the birthdate screen, as a user would.
 * Not a test: its name keeps it out of `mvn test`; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates no manifest providers: the host creates Picasso's.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        for (int hops = 0; intent != null && hops < 10; hops++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            shown = controller.get();
            System.out.println("Started: " + type.getName());
            String birthdate = System.getProperty("birthdate");
            if (shown instanceof BirthdateActivity && birthdate != null) {
                String[] date = birthdate.split("-");
                ((DatePicker) shown.findViewById(R.id.date_picker)).updateDate(Integer.parseInt(date[0]),
                        Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
                shown.findViewById(R.id.ok).performClick();
                System.out.println("Birthdate given: " + birthdate);
            }
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            intent = next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName()) ? next : null;
            if (next != null && intent == null) System.out.println("Sent out: " + next);
        }
        System.out.println("Shown: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File out = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + out);
    }
}
