package com.dalnono.dalrotec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.content.res.ResourcesCompat;

/**
 * Base class that handles rendering layer and applying layer effects like rotation, saturation, brightness...etc.
 * This base class doesn't handle the drawing part of the layer.
 */
abstract public class BaseLayer extends DrawableItem {

    private Paint borderPaint;
    private Path borderPath;
    private float cornerRadius;
    private float strokeWidth;

    private float opacity;
    private int hue;
    private int saturation;
    private int brightness;
    private int contrast;
    private int temperature;
    private Paint imagePaint;

    private float lastTouchX;
    private float lastTouchY;
    private int activePointerId;

    /**
     * Dragging is disabled while more than one pointer is down and enabled again when the pointer is lifted.
     */
    private boolean dragEnabled = true;
    private ScaleGestureDetector scaleDetector;
    private RotationGestureDetector rotationDetector;

    /**
     * Our drawing is initially centered on view, but when we start positioning we hold absolute coordinates
     */
    private Float posX = null;
    private Float posY = null;

    private boolean flippedH;
    private boolean flippedV;
    private Float scale = 1.0f;
    private Float rotation = 0.0f;

    private LayerState pendingState;

    public BaseLayer(int width, int height) {
        super(width, height);

        borderPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);

        borderPath = new Path();
        imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        updateColorFilter();
    }

    /**
     * Saturation, hue, brightness, contrast, opacity...etc works as follow:
     * <p>
     * In order to translate the above values into a mathematical representation that can be used in image processing, they are translated into a matrix known as a ColorMatrix.
     * The ColorMatrix is a 4x5 matrix where each row represents the red, green, blue and alpha channels of the final color. When we update any of the above values, we actually update ColorMatrix with values representing the new value.
     * <p>
     * Whenever this function is called, it sets the updated 4x5 color matrix on the image paint and invalidates the layer.
     */
    private void updateColorFilter() {
        SaturationColorMatrix colorMatrix = new SaturationColorMatrix();

        // Apply rotation
        colorMatrix.applyMatrix(buildRotationMatrix());

        // Saturation is a percentage, so 100 maps to 1.0, the unchanged value that resetDefaults
        // sets.
        colorMatrix.applySaturation((float) saturation / 100);

        // Brightness is added to the R, G and B offsets in the 0..255 channel scale.
        colorMatrix.applyMatrix(new float[]{1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0});

        // Standard contrast factor (255 + c) * 259 / (255 * (259 - c)), used with a 128 pivot.
        // With c = 0 it is 1 with translate 0, so there is no change. With c = 50 it is about
        // 1.482, with translate about -61.7. Contrast must stay below 259, where the divisor
        // reaches zero.
        Float contrastFloat = (float) (255 + contrast) * 259 / (255 * (259 - contrast));
        float translate = (1.0f - contrastFloat) * 128.0f;
        colorMatrix.applyMatrix(new float[]{
                contrastFloat, 0, 0, 0, translate, 0, contrastFloat, 0, 0, translate, 0, 0, contrastFloat, 0, translate, 0, 0, 0, 1, 0});

        // Temperature is applied after brightness and contrast.
        colorMatrix.applyMatrix(new float[]{1, 0, 0, 0, temperature, 0, 1, 0, 0, 0, 0, 0, 1, 0, -temperature, 0, 0, 0, 1, 0});

        // Apply alpha
        colorMatrix.applyMatrix(new float[]{1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, opacity, 0});
        imagePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        notifyInvalidate();
    }

    protected abstract float getContentWidth();

    protected abstract float getContentHeight();

    /**
     * Builds the color matrix that rotates the hue by {@code hue} degrees.
     */
    private float[] buildRotationMatrix() {
        // Define identity matrix
        double[][] symmetricMatrix = {
                {1, 0, 0},
                {0, 1, 0},
                {0, 0, 1}};

        double oneThird = 1.0 / 3.0;

        double cosAngle = Math.cos(Math.toRadians(hue));
        double sinAngle = Math.sin(Math.toRadians(hue));

        // Each row sums to 1 because the sine terms cancel, so grey pixels stay grey. Hue 0
        // gives cos 1 and sin 0, which is the identity.
        symmetricMatrix[0][0] = cosAngle + (1 - cosAngle) / 3;
        symmetricMatrix[0][1] = (1 - cosAngle) * oneThird - sinAngle * Math.sqrt(oneThird);
        symmetricMatrix[0][2] = (1 - cosAngle) * oneThird + sinAngle * Math.sqrt(oneThird);

        symmetricMatrix[1][0] = (1 - cosAngle) * oneThird + sinAngle * Math.sqrt(oneThird);
        symmetricMatrix[1][1] = cosAngle + (1 - cosAngle) * oneThird;
        symmetricMatrix[1][2] = (1 - cosAngle) * oneThird - sinAngle * Math.sqrt(oneThird);

        symmetricMatrix[2][0] = (1 - cosAngle) * oneThird - sinAngle * Math.sqrt(oneThird);
        symmetricMatrix[2][1] = (1 - cosAngle) * oneThird + sinAngle * Math.sqrt(oneThird);
        symmetricMatrix[2][2] = cosAngle + (1 - cosAngle) * oneThird;

        return new float[]{
                (float) symmetricMatrix[0][0],
                (float) symmetricMatrix[0][1],
                (float) symmetricMatrix[0][2],
                0, 0.5f,

                (float) symmetricMatrix[1][0],
                (float) symmetricMatrix[1][1],
                (float) symmetricMatrix[1][2],
                0, 0.5f,

                (float) symmetricMatrix[2][0],
                (float) symmetricMatrix[2][1],
                (float) symmetricMatrix[2][2],
                0, 0.5f,

                0, 0, 0, 1, 0
        };
    }

    /**
     * Rotates the layer by the degrees reported by the rotation detector.
     */
    private void rotateBy(float degrees) {
        float degreesTemp = degrees;
        if (degreesTemp > 0) {
            degreesTemp -= 360.0f;
        }

        // Positive deltas are reduced by 360 first, so the angle only ever grows. Angle 10 with
        // degrees 30 gives 10 + 330 = 340. The net effect is a turn of minus degrees, and a
        // non-negative angle stays in [0, 360) after the modulo.
        this.rotation -= degreesTemp;

        // Keep angle below 360
        this.rotation = this.rotation % 360;
    }

    @Override
    public void setOpacity(float opacity) {
        this.opacity = opacity;
        updateColorFilter();
    }

    public void setRotation(Float rotation) {
        this.rotation = rotation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
        updateColorFilter();
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
        updateColorFilter();
    }

    /**
     * @param posx x-position in px
     * @param posy y-position in px
     */
    public void setPosition(float posx, float posy) {
        this.posX = posx;
        this.posY = posy;
    }

    public void setMirrorY(boolean flippedV) {
        this.flippedV = flippedV;
    }

    /**
     * Handles positioning and transforming the layer
     */
    void applyTransform(Canvas canvas) {
        // Apply rotation around the layer's center
        float pivotX = getPositionXBoxed() + (getContentWidth() / 2) * getScaleX();
        float pivotY = getPositionYBoxed() + (getContentHeight() / 2) * getScaleY();
        // Rotation is applied before the translate, so the pivot is in view coordinates. posX and
        // posY are unboxed here and must be set by onAttach, setPosition or restoreAction first.
        canvas.rotate(getSnappedAngle(), pivotX, pivotY);
        // Apply position
        canvas.translate(posX, posY);
        // Apply scaling
        canvas.scale(getScaleX(), getScaleY(), 0, 0);
    }

    /**
     * Restores the values saved in the given state.
     */
    protected void restoreAction(EditHistory.HistoryAction state) {
        LayerState layerState = (LayerState) state;

        this.posX = layerState.posX;
        this.posY = layerState.posY;
        this.scale = layerState.scale;
        this.flippedH = layerState.flippedH;
        this.flippedV = layerState.flippedV;
        this.rotation = layerState.rotation;
        this.opacity = layerState.opacity;
        this.hue = layerState.hue;
        this.saturation = layerState.saturation;
        this.brightness = layerState.brightness;
        this.contrast = layerState.contrast;
        this.temperature = layerState.temperature;
        updateColorFilter();
    }

    /**
     * Keeps the layer from being moved out of the view.
     */
    protected void clampPosition() {
        int realImageWidth = (int) (getContentWidth() * getScaleX());
        int realImageHeight = (int) (getContentHeight() * getScaleY());
        float marginHorizontal = getWidth() / 6;
        float marginVertical = getHeight() / 6;
        // A layer narrower than a sixth of the view may leave the view by up to half its width. A
        // wider layer must keep at least that margin visible. In a 1200 px view the margin is 200,
        // and a 100 px layer is limited to posX in [-50, 1150].
        if (realImageWidth < marginHorizontal) {
            if (posX < -realImageWidth / 2)
                posX = -realImageWidth / 2f;
            else if (posX > getWidth() - realImageWidth / 2)
                posX = getWidth() - realImageWidth / 2f;
        } else {
            if (posX > getWidth() - marginHorizontal)
                posX = getWidth() - marginHorizontal;
            else if (posX + realImageWidth < marginHorizontal)
                posX = marginHorizontal - realImageWidth;
        }
        if (realImageHeight < marginVertical) {
            if (posY < -realImageHeight / 2)
                posY = -realImageHeight / 2f;
            else if (posY > getHeight() - realImageHeight / 2)
                posY = getHeight() - realImageHeight / 2f;
        } else {
            if (posY > getHeight() - marginVertical)
                posY = getHeight() - marginVertical;
            else if (posY + realImageHeight < marginVertical)
                posY = marginVertical - realImageHeight;
        }
    }

    public final void onWindowOpened() {
        pendingState = createState();
    }

    public final void onWindowClosed() {
        // The captured state is recorded only if the opacity changed
        if (pendingState.opacity != getOpacity()) {
            getHistory().addAction(pendingState);
        }
    }

    /**
     * Handles flipping in horizontal direction
     */
    public void flipHorizontal() {
        this.flippedH = !this.flippedH;
        // Keep NW edge of the bitmap stable
        this.posX = this.posX - getContentWidth() * getScaleX();
        notifyInvalidate();
    }

    /**
     * Handles flipping in vertical direction
     */
    public void flipVertical() {
        this.flippedV = !this.flippedV;
        // Runs after the toggle, so getScaleY() already has the new sign. Flipping on adds height
        // * scale and flipping off subtracts it, so the layer keeps covering the same screen area.
        this.posY = this.posY - getContentHeight() * getScaleY();
        notifyInvalidate();
    }

    public int getBrightness() {
        return brightness;
    }

    public Float getScale() {
        return scale;
    }

    protected float getScaleX() {
        return scale * (flippedH ? -1 : 1);
    }

    protected float getScaleY() {
        return scale * (flippedV ? -1 : 1);
    }

    public int getContrast() {
        return contrast;
    }

    public int getHue() {
        return hue;
    }

    @Override
    public float getOpacity() {
        return opacity;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        applyTransform(canvas);
        // Border frame
        if (isActive()) {
            canvas.save();
            // Offset the frame by the stroke width.
            canvas.translate(-strokeWidth, -strokeWidth);

            // Width and height with stroke width
            float frameWidth = getContentWidth() + strokeWidth * 2;
            float frameHeight = getContentHeight() + strokeWidth * 2;

            // Set proper stroke width taking scaling into account
            borderPaint.setStrokeWidth(strokeWidth * 1.0f / scale);
            // Corner length taking scaling into account
            float correctedCornerRadius = cornerRadius / scale;
            borderPath.reset();
            borderPath.moveTo(0, correctedCornerRadius);
            borderPath.lineTo(0, 0);
            borderPath.lineTo(correctedCornerRadius, 0);
            borderPath.moveTo(frameWidth - correctedCornerRadius, 0);
            borderPath.lineTo(frameWidth, 0);
            borderPath.lineTo(frameWidth, correctedCornerRadius);
            borderPath.moveTo(0, frameHeight - correctedCornerRadius);
            borderPath.lineTo(0, frameHeight);
            borderPath.lineTo(correctedCornerRadius, frameHeight);
            borderPath.moveTo(frameWidth - correctedCornerRadius, frameHeight);
            borderPath.lineTo(frameWidth, frameHeight);
            borderPath.lineTo(frameWidth, frameHeight - correctedCornerRadius);
            canvas.drawPath(borderPath, borderPaint);
            canvas.restore();
        }
    }

    public Paint getPaint() {
        return imagePaint;
    }

    public Float getRotation() {
        return rotation;
    }

    protected Float getPositionXBoxed() {
        return posX;
    }

    protected Float getPositionYBoxed() {
        return posY;
    }

    protected float getSnappedAngle() {
        float angles = rotation;
        // Snap angles to 0, 90, 180, 270
        if (angles <= 5 || angles >= 355) {
            angles = 0;
        } else if (angles >= 85 && angles <= 95) {
            angles = 90;
        } else if (angles >= 175 && angles <= 185) {
            angles = 180;
        } else if (angles >= 265 && angles <= 275) {
            angles = 270;
        }
        return angles;
    }

    public int getSaturation() {
        return saturation;
    }

    public int getTemperature() {
        return temperature;
    }

    public abstract static class LayerState implements EditHistory.HistoryAction {

        // Values Storage
        private float posX = -1;
        private float posY = -1;
        private boolean flippedH;
        private boolean flippedV;
        private Float rotation;
        private float scale = 1;
        private float opacity;
        private int hue;
        private int saturation;
        private int brightness;
        private int contrast;
        private int temperature;

        public LayerState(BaseLayer layer) {
            // posX and posY are unboxed here, so the layer needs a position before a snapshot is
            // taken.
            this.posX = layer.posX;
            this.posY = layer.posY;
            this.flippedH = layer.flippedH;
            this.flippedV = layer.flippedV;
            this.rotation = layer.rotation;
            this.scale = layer.scale;
            this.opacity = layer.getOpacity();
            this.hue = layer.hue;
            this.saturation = layer.saturation;
            this.brightness = layer.brightness;
            this.contrast = layer.contrast;
            this.temperature = layer.temperature;
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * Removes the layer's content. Only sketch layers have content to remove.
     */
    public void clearLayer() {
    }

    public Float getPositionX() {
        return posX;
    }

    public Float getPositionY() {
        return posY;
    }

    @Override
    protected void resetDefaults() {
        super.resetDefaults();
        this.scale = 1f;
        // A null position makes the next onAttach centre the layer again.
        this.posX = null;
        this.posY = null;
        this.rotation = 0f;
        this.opacity = 1f;
        this.hue = 0;
        this.saturation = 100;
        this.brightness = 0;
        this.contrast = 0;
        this.temperature = 0;
        this.flippedH = false;
        this.flippedV = false;
    }

    boolean isDefaultState() {
        // Position, scale and angle are not considered.
        return !flippedH && !flippedV && opacity == 1 && hue == 0 && saturation == 100 && brightness == 0 && contrast == 0 && temperature == 0;
    }

    public boolean isMirrorX() {
        return flippedH;
    }

    public boolean isMirrorY() {
        return flippedV;
    }

    protected abstract LayerState createState();

    @Override
    protected void onAttach(Context context) {
        super.onAttach(context);

        // Setup gesture detectors.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scale center x and y
                float scaleCenterX = posX + getContentWidth() * getScaleX() / 2;
                float scaleCenterY = posY + getContentHeight() * getScaleY() / 2;

                // Distance between focus and image position
                float distX = scaleCenterX - posX;
                float distY = scaleCenterY - posY;

                // Change scale factor
                scale *= detector.getScaleFactor();

                posX = scaleCenterX - distX * detector.getScaleFactor();
                posY = scaleCenterY - distY * detector.getScaleFactor();
                notifyInvalidate();
                return true;
            }
        });
        rotationDetector = new RotationGestureDetector(BaseLayer.this::rotateBy);

        // Set initial position to the middle of the view for the image
        if (posX == null) {
            posX = getWidth() / 2f - getContentWidth() / 2;
            posY = getHeight() / 2f - getContentHeight() / 2;
        }

        int activeBG = ResourcesCompat.getColor(context.getResources(), R.color.layer_editing_unselected_button_bg, null);
        borderPaint.setColor(activeBG);
        strokeWidth = context.getResources().getDimension(R.dimen.tranformable_layer_frame_stroke_width);
        cornerRadius = context.getResources().getDimension(R.dimen.tranformable_layer_corner_dimension);
    }

    /**
     * Handles layer manipulation using touch events like dragging, scaling, rotating...etc
     */
    @Override
    public boolean transformEvent(MotionEvent event) {
        super.transformEvent(event);

        // While inactive the last touch point is still tracked, so a later drag starts from the
        // current finger position instead of jumping.
        if (!isActive()) {
            final int pointerIndex = event.findPointerIndex(activePointerId);
            if (pointerIndex != -1) {
                lastTouchX = event.getX(pointerIndex);
                lastTouchY = event.getY(pointerIndex);
            }
            return false;
        }
        // With multiple fingers the drag is cancelled and only scale & rotate are applied
        if (event.getPointerCount() > 1) {
            // Disable dragging and apply scale & rotate
            dragEnabled = false;
            scaleDetector.onTouchEvent(event);
            rotationDetector.onTouch(event);
        } else if (dragEnabled) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_MOVE:
                // CANCEL applies the final delta just as MOVE does.
                case MotionEvent.ACTION_CANCEL:
                    final int pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex != -1) {
                        posX += event.getX(pointerIndex) - lastTouchX;
                        posY += event.getY(pointerIndex) - lastTouchY;
                    }
                    break;
            }
        }
        // Re-enable dragging once the finger is lifted
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
            dragEnabled = true;
        // Updated after the move, so the next MOVE delta is measured from this event.
        final int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex != -1) {
            lastTouchX = event.getX(pointerIndex);
            lastTouchY = event.getY(pointerIndex);
        }
        clampPosition();
        notifyInvalidate();
        return true;
    }

    /**
     * Used for copy functionality
     */
    public BaseLayer(BaseLayer oldItem) {
        super(oldItem);

        this.borderPaint = new Paint(oldItem.borderPaint);
        this.borderPath = new Path(oldItem.borderPath);
        this.imagePaint = new Paint(oldItem.imagePaint);
        this.cornerRadius = oldItem.cornerRadius;
        this.strokeWidth = oldItem.strokeWidth;
        this.opacity = oldItem.opacity;
        this.hue = oldItem.hue;
        this.saturation = oldItem.saturation;
        this.brightness = oldItem.brightness;
        this.contrast = oldItem.contrast;
        this.temperature = oldItem.temperature;
        this.lastTouchX = oldItem.lastTouchX;
        this.lastTouchY = oldItem.lastTouchY;
        this.activePointerId = oldItem.activePointerId;
        this.dragEnabled = oldItem.dragEnabled;
        this.posX = oldItem.posX;
        this.posY = oldItem.posY;
        this.scale = oldItem.scale;
        this.rotation = oldItem.rotation;
        this.flippedH = oldItem.flippedH;
        this.flippedV = oldItem.flippedV;
        // Rebuilds the filter from the copied values. This also calls notifyInvalidate.
        updateColorFilter();
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
        updateColorFilter();
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
        updateColorFilter();
    }

    public void setMirrorX(boolean flippedH) {
        this.flippedH = flippedH;
    }

    public void setHue(int hue) {
        this.hue = hue;
        updateColorFilter();
    }

    public void setPositionCoords(float x, float y) {
        posX = x;
        posY = y;
    }
}
