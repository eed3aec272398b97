/*
 * Reports one "drawing_finish" event describing what a finished sketch was made of. It counts the
 * items by layer type, turns each count into a share, adds a yes/no save flag and logs the bundle
 * through FirebaseAnalytics.
 */
package app.tracking;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalnono.dalrotec.BitmapItem;
import com.dalnono.dalrotec.DrawableItem;
import com.dalnono.dalrotec.SBApplication;
import com.dalnono.dalrotec.SketchLayer;
import com.dalnono.dalrotec.TextLayer;

import app.shape.ShapeLayer;
import app.util.BundleBuilder;

import java.util.List;

public abstract class DrawingAnalytics {

    public static void logSketchFinished(List<DrawableItem> items, boolean saveDrawing){
        // Each share is divided by one less than the list size: 5 items with 2 texts gives 2 / 4 =
        // 0.5. A one-item list makes this divisor 0, and the float division then yields NaN or
        // Infinity rather than throwing.
        int itemsCount = items.size() - 1;
        int shapesCount = 0;
        int imagesCount = 0;
        int textsCount = 0;
        int drawingCount = 0;

        // An item matching several types is counted only under the first matching check; items of
        // any other type are counted in none.
        for(DrawableItem item : items){
            if(item instanceof ShapeLayer) shapesCount++;
            else if(item instanceof BitmapItem) imagesCount++;
            else if(item instanceof TextLayer) textsCount++;
            else if(item instanceof SketchLayer) drawingCount++;
        }

        Bundle params = new BundleBuilder()
                .putFloat("Text", ((float) textsCount) / itemsCount)
                .putFloat("Shape", ((float) shapesCount) / itemsCount)
                .putFloat("Image", ((float) imagesCount) / itemsCount)
                .putFloat("Drawing", ((float)drawingCount) / itemsCount)
                .putString("Save_drawing", saveDrawing?"Yes":"No")
                .build();

        FirebaseAnalytics.getInstance(SBApplication.getAppContext())
                .logEvent("drawing_finish", params);
    }


}
