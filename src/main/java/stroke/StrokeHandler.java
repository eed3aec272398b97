package stroke;

/**
 * Turns the touch positions of one stroke into the points a StrokeTool draws.
 */
public interface StrokeHandler {
    /**
     * The distance between two points written to the buffer.
     */
    void setSize(float size);

    /**
     * Writes the points up to (x, y) into the buffer from the count in its last slot, and updates
     * that count.
     */
    void addPoint(float x, float y, float[] buffer);

    /**
     * Ends the stroke; the next point starts a new one.
     */
    void finish();
}
