package com.dalnono.dalrotec;
import static org.junit.Assert.*;
import android.app.Application;
import android.graphics.*;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmokeTest {
  @Test public void works() {
    Application a = RuntimeEnvironment.getApplication();
    assertEquals("5%", a.getString(R.string.percentage, 5));
    assertEquals(24, a.getResources().getIntArray(R.array.y).length);
    Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    new Canvas(b).drawColor(Color.RED);
    assertEquals(Color.RED, b.getPixel(1, 1));
    assertNotNull(a.getDrawable(2131231022));
  }
}
