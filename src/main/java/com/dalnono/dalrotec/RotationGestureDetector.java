/*
 * Turns two-finger MotionEvents into step-by-step rotation angles passed to a RotationListener.
 * ACTION_POINTER_DOWN records the two pointer ids and their positions as the previous sample. Each
 * later ACTION_MOVE with the same ids measures the angle between the previous and current
 * finger-to-finger lines with computeAngle, reports it, and then makes the current sample the
 * previous one. Events with any other pointer count are ignored and return true.
 */
package com.dalnono.dalrotec;

import android.view.MotionEvent;

public class RotationGestureDetector {

    private int pointerId0;
    private int pointerId1;

    private float[][] currentPoints = new float[2][2];
    private float[][] previousPoints = new float[2][2];

    private RotationListener listener;

    public RotationGestureDetector(RotationListener listener) {
        this.listener = listener;
    }

    /**
     * a1 and a2 are the slopes of the line from point 0 to point 1, and b2 is the tangent of the
     * angle between the lines, (a2-a1)/(1+a1*a2). Zero denominators become 1e-8, and perpendicular
     * lines (b1 == -1) return 90. Otherwise the result lies within plus or minus 90 degrees and is
     * negative when the slope grew. Example: previous (0,0),(1,0) and current (0,0),(1,1) give
     * a1=0, a2=1, b2=1, atan gives 45, and the result is -45.
     */
    private static float computeAngle(float[][] prevPoints, float[][] currPoints) {

        double a1, a2, b1, b2;

        a1 = (prevPoints[1][1] - prevPoints[0][1]) / (prevPoints[1][0] - prevPoints[0][0] == 0 ? 1e-8 : (prevPoints[1][0] - prevPoints[0][0]));
        a2 = (currPoints[1][1] - currPoints[0][1]) / (currPoints[1][0] - currPoints[0][0] == 0 ? 1e-8 : (currPoints[1][0] - currPoints[0][0]));
        b1 = a1 * a2;
        b2 = (a2 - a1) / (1 + b1 == 0 ? 1e-8 : (1 + b1));

        float direction = a2 > a1 ? -1 : 1;
        return (b1 == -1) ? 90 : (direction * (float) Math.toDegrees(Math.atan(Math.abs(b2))));
    }


    public boolean onTouch(MotionEvent event) {

        if (event.getPointerCount() != 2) return true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:

                // A move whose pointer ids differ from those seen at ACTION_POINTER_DOWN reports
                // no rotation.
                if (!(pointerId0 == event.getPointerId(0) && pointerId1 == event.getPointerId(1)))
                    return false;

                currentPoints[0][0] = event.getX(0);
                currentPoints[0][1] = event.getY(0);
                currentPoints[1][0] = event.getX(1);
                currentPoints[1][1] = event.getY(1);


                listener.onRotate(computeAngle(previousPoints, currentPoints));


                // Copying the current points here makes each reported angle the change since the
                // last move, not since the gesture began.
                previousPoints[0][0] = currentPoints[0][0];
                previousPoints[0][1] = currentPoints[0][1];

                previousPoints[1][0] = currentPoints[1][0];
                previousPoints[1][1] = currentPoints[1][1];


                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                pointerId0 = event.getPointerId(0);
                pointerId1 = event.getPointerId(1);

                previousPoints[0][0] = event.getX(0);
                previousPoints[0][1] = event.getY(0);

                previousPoints[1][0] = event.getX(1);
                previousPoints[1][1] = event.getY(1);
                break;


        }

        return true;
    }

    public interface RotationListener {
        void onRotate(float angle);
    }
}
