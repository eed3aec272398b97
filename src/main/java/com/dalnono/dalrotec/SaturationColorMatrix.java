package com.dalnono.dalrotec;

import android.graphics.ColorMatrix;

/**
 * Class representing a {@link ColorMatrix} that changes the saturation of the
 * thing it is applied to with regard to how it was saturated before appliance
 *
 */
public class SaturationColorMatrix extends ColorMatrix {

    private ColorMatrix workMatrix = new ColorMatrix();

    SaturationColorMatrix() {}

    /**
     * Applies a color matrix to this object
     *
     * @param matrix an android {@link ColorMatrix} in the form of float array
     */
    void applyMatrix(float[] matrix) {
        workMatrix.set(matrix);
        // postConcat applies the new matrix after everything already accumulated, so the effects
        // compound.
        super.postConcat(workMatrix);
    }

    /**
     * Applies saturation
     *
     * @param saturation the new saturation
     */
    void applySaturation(float saturation) {
        workMatrix.reset();
        workMatrix.setSaturation(saturation);
        // Saturation compounds too. Two calls with 0.5 equal one call with 0.25, and 1 leaves
        // colors unchanged.
        super.postConcat(workMatrix);
    }

}
