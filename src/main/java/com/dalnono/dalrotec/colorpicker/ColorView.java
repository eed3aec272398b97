/*
 * A square image view that stores one color and shows it as its background. The color starts from
 * the styled color attribute, or red if that is unset. setColor updates the stored value and the
 * background together.
 */
package com.dalnono.dalrotec.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalnono.dalrotec.R;

public class ColorView extends AppCompatImageView {

  /**
   * Kept apart from the background drawable so getColor returns the int that was set.
   */
  private int color;

  public ColorView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public int getColor() {
    return color;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Keep the view square, sized by its width.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    setMeasuredDimension(width, width);
  }

  public void setColor(int color) {
    this.color = color;
    setBackgroundColor(color);
    // Forces a redraw after the background changes.
    invalidate();
  }

  public ColorView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs, new int[] {R.attr.color});
    // Index 0 is the only attribute in the array passed to obtainStyledAttributes.
    color = a.getColor(0, Color.RED);
    setBackgroundColor(color);
    // The foreground outlines the swatch, so a white one shows on the white page.
    setImageResource(R.drawable.foreground);
    a.recycle();
  }
}
