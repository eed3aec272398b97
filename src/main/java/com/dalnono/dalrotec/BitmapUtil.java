/*
 * Static helpers for bitmaps, geometry and Android screens. The bitmap helpers build a
 * checkerboard background, crop and scale source images, and always return new bitmaps. The
 * geometry helpers evaluate Bezier curves, measure distances, interpolate and rotate points. The
 * remaining helpers hide the soft keyboard and open the system app-details settings screen for
 * this package.
 */
package com.dalnono.dalrotec;

import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

/** Static helpers, not meant to be instantiated */
abstract public class BitmapUtil {

	/**
	 *
	 * @param color Color to be converted from decimal form to hex form.
	 * @return String representation of the color as hex with leading '#'. Always includes all 8 hex digits, i.e. #0000FFFF, instead of #0000FF.
	 */
	public static String colorToString(int color){
		// Android color ints are ARGB, so the alpha byte comes first; for example, opaque blue
		// 0xFF0000FF gives "#FF0000FF".
		return String.format("#%08X", color);
	}

	static Bitmap createTransparentBitmap(int width, int height, float dimension) {
		Log.d("ContentValues","initializeTransparentBackground with width = "+width +", height = "+height);
		// RGB_565 has no alpha channel, so the "transparent" look is only a light-grey
		// checkerboard painted over an opaque fill.
		Bitmap mCheckerboardBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(mCheckerboardBitmap);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawColor(Color.argb(255, 248, 248, 248));
		paint.setColor(Color.argb(255, 216, 216, 216));

		// Checker board is a 2x2 checkers.
		for (int x = 0; x < mCheckerboardBitmap.getWidth(); x += dimension + dimension) {
			// Each pass covers a 2x2 cell of side 2*dimension and paints its top-left and
			// bottom-right squares. With dimension 10, the cell at (0,0) fills (0,0)-(10,10) and
			// (10,10)-(20,20).
			for (int y = 0; y < mCheckerboardBitmap.getHeight(); y += dimension + dimension) {
				canvas.drawRect(x, y, x + dimension, y + dimension, paint);
				canvas.drawRect(x + dimension, y + dimension, x + dimension + dimension, y + dimension + dimension, paint);
			}
		}
		return mCheckerboardBitmap;
	}

	public static Bitmap cropBitmap(Bitmap source, int left, int top, int right, int bottom) {
		int startX = Math.max(left, 0);
		int startY = Math.max(top, 0);

		// Right and bottom are inclusive, and the size is clipped to the source. For a source 100
		// px wide with left 10 and right 200, the width is min(191, 90) = 90.
		int width = Math.min((right + 1) - startX, source.getWidth() - startX);
		int height = Math.min((bottom + 1) - startY, source.getHeight() - startY);

		return Bitmap.createBitmap(source, startX, startY, width, height);
	}

	public static void cubicBezierPoint(float sx, float sy, float c1x, float c1y, float c2x, float c2y, float ex, float ey, float t, float[] point) {
		float mt = 1 - t;
		double mtsq = Math.pow(mt, 2);
		double mtcub = Math.pow(mt, 3);
		float tcub = t * t * t;

		// This is the Bernstein form of a cubic curve: t=0 yields the start point and t=1 the end
		// point. The result goes into point[0] and point[1], so the caller supplies an array of at
		// least two elements.
		point[0] = (float) ((mtcub * sx) + (mtsq * 3 * t * c1x) + (mt * 3 * t * t * c2x) + (tcub * ex));
		point[1] = (float) ((mtcub * sy) + (mtsq * 3 * t * c1y) + (mt * 3 * t * t * c2y) + (tcub * ey));
	}

	/**
	 * @return distance between 2 points.
	 */
	public static float distance(float p1x, float p1y, float p2x, float p2y) {
		float deltaX = p2x - p1x;
		float deltaY = p2y - p1y;
		return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}

	public static void hideKeyboard(Context c, View v) {
		InputMethodManager imm = (InputMethodManager) c.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Linear interpolation between min and max based on t [0-1].
	 */
	public static float lerp(float min, float max, float t) {
		// Values of t outside 0 to 1 extrapolate rather than clamp. For example, min 10, max 30
		// and t 0.25 give 15.
		return min + (max - min) * t;
	}

    static void openAppSettingsForActivity(Activity activity, int requestCode){
        final Intent intent = new Intent();
        intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // The settings screen's result returns to the activity's onActivityResult under
        // requestCode.
        activity.startActivityForResult(intent,requestCode);
    }

	public static void openAppSettings(Fragment fragment){
		final Intent intent = new Intent();
		intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", fragment.getActivity().getPackageName(), null);
		intent.setData(uri);
		fragment.startActivity(intent);
	}
   static void openAppSettings(Fragment fragment, int requestCode){
       final Intent intent = new Intent();
       intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
       Uri uri = Uri.fromParts("package", fragment.getActivity().getPackageName(), null);
       intent.setData(uri);
       // This differs from the one-argument overload only in that the result comes back to the
       // fragment under requestCode.
       fragment.startActivityForResult(intent,requestCode);
    }


	public static Bitmap scaleBitmap(Bitmap source, int newWidth, int newHeight) {
		if (source == null) {
			return null;
		}

		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();

		Matrix matrix = new Matrix();
		matrix.postScale((float) newWidth / (float) sourceWidth, (float) newHeight / (float) sourceHeight);

		// With filtering off, pixels are sampled without smoothing. Scaling 200x100 to 100x100
		// uses factors 0.5 and 1.0.
		return Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, /*filter*/ false);
	}


	public static float[] rotatePoint(float[] point, float centerX, float centerY, double angle) {
		//create the result array
		float[] result = new float[2];
		float[] rotated = new float[2];

		//copy x and y relative to the center
		rotated[0] = point[0] - centerX;
		rotated[1] = point[1] - centerY;
		//compute sin and cos
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		//rotate the points
		result[0] = (float) (rotated[0] * cos - rotated[1] * sin);
		result[1] = (float) (rotated[0] * sin + rotated[1] * cos);
		result[0] += centerX;
		result[1] += centerY;

		return result;
	}
}
