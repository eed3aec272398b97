package stroke;

/**
 * Spaces the points of a freehand stroke evenly: the first touch is written as it is, then a point
 * every `size` pixels along the straight line to each new touch. What is left over carries on to
 * the next touch.
 */
public class FreehandStroke implements StrokeHandler {
    private float spacing = 1;
    private float lastX, lastY;
    private boolean started;

    @Override
    public void setSize(float size) {
        spacing = Math.max(size, 1);
    }

    @Override
    public void addPoint(float x, float y, float[] buffer) {
        // The last two slots hold the count and the action, so points stop before them.
        int limit = buffer.length - 3;
        int count = (int) buffer[buffer.length - 1];
        if (!started) {
            started = true;
            lastX = x;
            lastY = y;
            buffer[count++] = x;
            buffer[count++] = y;
        } else {
            float dx = x - lastX;
            float dy = y - lastY;
            float distance = (float) Math.hypot(dx, dy);
            int steps = (int) (distance / spacing);
            float stepX = dx / distance * spacing;
            float stepY = dy / distance * spacing;
            for (int i = 0; i < steps && count < limit; i++) {
                lastX += stepX;
                lastY += stepY;
                buffer[count++] = lastX;
                buffer[count++] = lastY;
            }
        }
        buffer[buffer.length - 1] = count;
    }

    @Override
    public void finish() {
        started = false;
    }
}
