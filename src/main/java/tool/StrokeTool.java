package tool;

/**
 * A tool fed by DrawingEngine with the points of one touch event. The buffer holds x,y pairs from
 * index 0; its last slot holds the count of floats written and the one before it the MotionEvent
 * action.
 */
public interface StrokeTool {
    void onStroke(float[] points);
}
