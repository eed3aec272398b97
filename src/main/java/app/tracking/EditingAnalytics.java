/*
 * Counts layer edits by type and, in send, reports them as rates per five-minute period since the
 * object was created. It takes its clock and FirebaseAnalytics instance from TimedAnalytics.
 */
package app.tracking;

import android.os.Bundle;

import com.dalnono.dalrotec.BitmapItem;
import com.dalnono.dalrotec.ColorLayer;
import com.dalnono.dalrotec.DrawableItem;
import com.dalnono.dalrotec.SketchLayer;
import com.dalnono.dalrotec.TextLayer;

import app.shape.ShapeLayer;
import app.util.BundleBuilder;

public class EditingAnalytics extends TimedAnalytics {

    private int textCount;
    private int imageCount;
    private int shapeCount;
    private int backgroundCount;
    private int drawingCount;

    public EditingAnalytics(){
        // The superclass constructor has already run by this point, so the timing window starts at
        // construction.
        textCount = imageCount = shapeCount = backgroundCount = drawingCount = 0;
    }

    public void send(){
        long time = getElapsedTime();
        int minutes = 5;

        if(time < minutes * 1000 * 60){
            //Nothing is reported when less than five minutes were spent editing.
            return;
        }

        // Counts are reported per five-minute period
        float periods = time / (minutes * 60 * 1000.0F);

         // Example: 12 minutes is 720000 ms, giving 2.4 periods, so 6 text edits are reported as
         // 2.5. Counters are not reset, so a later send covers everything since construction.
         Bundle params = new BundleBuilder()
                .putFloat("edited_text_count", textCount / periods)
                .putFloat("edited_image_count", imageCount / periods)
                .putFloat("edited_shape_count", shapeCount / periods)
                .putFloat("edited_drawing_count", drawingCount / periods)
                .putFloat("edited_bg_count", backgroundCount / periods)
               .build();

        getAnalytics().logEvent("layer_editing", params);
    }

    public void logLayerEdited(DrawableItem item){
        // Only the first matching type is counted, and items of other types change no counter.
        if(item instanceof SketchLayer) drawingCount++;
        else if(item instanceof TextLayer) textCount++;
        else if(item instanceof ColorLayer) backgroundCount++;
        else if(item instanceof BitmapItem) imageCount++;
        else if(item instanceof ShapeLayer) shapeCount++;
    }
}
