/*
 * Holds either a solid color or a linear or radial gradient and converts it to and from a
 * semicolon-separated string. applyTo turns the stored points into a shader on a Paint. It rotates
 * them about a given center and normalizes them against an origin and a width and height. scaleX
 * and scaleY stretch the stored points, for example when the area they refer to is resized. The
 * setters assign the given arrays themselves, so callers that keep mutating an array also change
 * this gradient.
 */
package app.dialogs;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.Log;

import com.dalnono.dalrotec.BitmapUtil;

public class ColorGradient {
    private static final int GRADIENT_NONE = 0;
    private static final int GRADIENT_LINEAR = 1;
    private static final int GRADIENT_RADIAL = 2;

    /**
     * 0 means solid color, 1 linear, 2 radial. Any other value makes applyTo set only the color
     * and leave the paint's existing shader in place.
     */
    private int type = GRADIENT_NONE;

    /**
     * Always applied to the paint, even for gradients. It only shows on its own when type is
     * GRADIENT_NONE.
     */
    private int solidColor = Color.BLACK;

    /**
     * Both points are {x, y} pairs and stay null for solid colors. scaleX and scaleY test for
     * that.
     */
    private float[] startPoint;
    private float[] endPoint;
    private int[] colors;
    private float[] positions;


    // Format: "type;color" or "type;colors;startX,startY;endX,endY;positions"
    public static ColorGradient parse(String gradientString) {
        ColorGradient gradient = new ColorGradient();

        // A type other than 0 needs five pieces: type, colors, start, end and positions. Fewer
        // pieces throw ArrayIndexOutOfBoundsException. Bad numbers or colors throw from the parse
        // calls.
        String[] pieces = gradientString.split(";");

        int type = Integer.parseInt(pieces[0]);
        gradient.type = type;
        // A solid entry reads only the color in pieces[1] and ignores anything after it.
        if (type == GRADIENT_NONE) {
            gradient.solidColor = Color.parseColor(pieces[1]);
            return gradient;
        }

        // Each color text is parsed with Color.parseColor, so it must be in a form that method
        // accepts.
        String[] colors = pieces[1].split(",");
        gradient.colors = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            gradient.colors[i] = Color.parseColor(colors[i]);
        }

        String[] startPoints = pieces[2].split(",");
        gradient.startPoint = new float[]{Float.parseFloat(startPoints[0]), Float.parseFloat(startPoints[1])};

        String[] endPoints = pieces[3].split(",");
        gradient.endPoint = new float[]{Float.parseFloat(endPoints[0]), Float.parseFloat(endPoints[1])};

        // Android's gradient shaders need one position per color, so this list must be as long as
        // the color list.
        String[] positions = pieces[4].split(",");
        gradient.positions = new float[positions.length];
        for (int i = 0; i < positions.length; i++) {
            gradient.positions[i] = Float.parseFloat(positions[i]);
        }
        return gradient;
    }

    /**
     * Writes a trailing comma after every color and position and a trailing semicolon. parse still
     * reads this back, because String.split drops trailing empty pieces: "1;a,b,;…;0.0,1.0,;"
     * splits into five pieces.
     */
    public static String serialize(ColorGradient colorGradient) {
        StringBuilder colorGradientString = new StringBuilder();

        colorGradientString.append(colorGradient.type);
        colorGradientString.append(';');
        // A solid color writes only "0;" plus the color, which matches the two-piece branch in
        // parse.
        if (colorGradient.type == GRADIENT_NONE) {
            colorGradientString.append(BitmapUtil.colorToString(colorGradient.solidColor));
        } else {
            for (int color : colorGradient.colors) {
                colorGradientString.append(BitmapUtil.colorToString(color));
                colorGradientString.append(',');
            }
            colorGradientString.append(';');
            colorGradientString.append(colorGradient.startPoint[0]);
            colorGradientString.append(',');
            colorGradientString.append(colorGradient.startPoint[1]);
            colorGradientString.append(";");
            colorGradientString.append(colorGradient.endPoint[0]);
            colorGradientString.append(',');
            colorGradientString.append(colorGradient.endPoint[1]);
            colorGradientString.append(";");
            for (float position : colorGradient.positions) {
                colorGradientString.append(position);
                colorGradientString.append(',');
            }
            colorGradientString.append(';');
        }
        return colorGradientString.toString();
    }


    /**
     * The startPoint parameter is an origin that the gradient coordinates are made relative to. It
     * is distinct from this.startPoint. Width and height must be non-zero, or the coordinates
     * become infinite or NaN.
     */
    public void applyTo(Paint paint, float[] startPoint, float gradientWidth, float gradientHeight, float gradientRotation, float gradientCenterX, float gradientCenterY) {
        // Setting the color before the type check means a gradient paint also carries solidColor,
        // for example as the base color for the shader's alpha.
        paint.setColor(solidColor);
        if (type == GRADIENT_NONE) {
            paint.setShader(null);
            return;
        }
        // The stored points are turned by minus gradientRotation degrees, converted to radians,
        // about the given center.
        float[] rotatedStartPoint = BitmapUtil.rotatePoint(this.startPoint, gradientCenterX, gradientCenterY, Math.toRadians(-gradientRotation));
        // The result is a fraction of the area. A rotated x of 150 with origin x 100 and width 200
        // gives startX 0.25.
        float startX = (rotatedStartPoint[0] - startPoint[0]) / gradientWidth;
        float startY = (rotatedStartPoint[1] - startPoint[1]) / gradientHeight;

        float[] rotatedEndPoint = BitmapUtil.rotatePoint(this.endPoint, gradientCenterX, gradientCenterY, Math.toRadians(-gradientRotation));
        float endX = (rotatedEndPoint[0] - startPoint[0]) / gradientWidth;
        float endY = (rotatedEndPoint[1] - startPoint[1]) / gradientHeight;

        // MIRROR reflects the gradient beyond its end points instead of clamping to the end
        // colors.
        if (type == GRADIENT_LINEAR) {
            paint.setShader(new LinearGradient(startX, startY, endX, endY, colors, this.positions, Shader.TileMode.MIRROR));
        } else if (type == GRADIENT_RADIAL) {
            // The radius is BitmapUtil.distance of the normalized start and end, so the end point
            // only sets how far the circle reaches.
            paint.setShader(new RadialGradient(startX, startY, BitmapUtil.distance(startX, startY, endX, endY), colors, this.positions, Shader.TileMode.MIRROR));
        }
    }

    /**
     * Changes the stored points in place. For start (10, 20) and end (30, 40), scaleX(2) gives x
     * values of 20 and 60 and keeps the y values. Solid colors, with null points, are left alone.
     */
    public void scaleX(float scaleX) {
        Log.d("ColorAndGradient", "scalePoints: " + scaleX);
        if (startPoint == null || endPoint == null) return;
        startPoint[0] *= scaleX;
        endPoint[0] *= scaleX;
    }

    public void scaleY(float scaleY) {
        Log.d("ColorAndGradient", "scalePoints: " + scaleY);
        if (startPoint == null || endPoint == null) return;
        startPoint[1] *= scaleY;
        endPoint[1] *= scaleY;
    }

    public void setSolidColor(int color) {
        this.solidColor = color;
    }

    /**
     * Stores the caller's array itself. The later setters likewise keep references.
     */
    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setEndPoint(float[] endPoint) {
        this.endPoint = endPoint;
    }

    public void setType(int gradientType) {
        type = gradientType;
    }

    public void setPositions(float[] positions) {
        this.positions = positions;
    }

    public void setStartPoint(float[] startPoint) {
        this.startPoint = startPoint;
    }
}
