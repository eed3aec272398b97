/*
 * Lays out its children as a grid of equal square cells, each one child's width plus a margin on
 * both sides. onMeasure and onLayout derive the same column count from the width, so the measured
 * height fits the rows that onLayout fills. Both sizes are read from styled attributes once, in
 * the constructor, with dimension resources as defaults.
 */
package com.dalnono.dalrotec.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dalnono.dalrotec.R;

public class ColorCircleLayout extends FrameLayout {

  /**
   * Side of each child square in pixels, truncated from the attribute dimension.
   */
  private int colorViewWidth;
  /**
   * Gap applied on each side of a child, so neighbouring cells are two margins apart.
   */
  private int colorViewMargin;

  public ColorCircleLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Example: width 320, child 40, margin 5 gives cells of 50, 6 columns and 20 pixels left over.
    int cols = getMeasuredWidth() / (colorViewMargin + colorViewWidth + colorViewMargin);
    int colorViewSpace = colorViewWidth + colorViewMargin + colorViewMargin;
    // With 20 left over, paddingX is 10, which centres the row of cells.
    int paddingX =
        (getMeasuredWidth() - colorViewSpace * cols)
            / 2; // The remaining space around the horizontal axis.

    for (int i = 0; i < getChildCount(); i++) {
      View view = getChildAt(i);
      // Children fill row by row; child 7 with 6 columns sits at column 1, row 1, so l = 5 + 50 +
      // 10 = 65 and t = 5 + 50 = 55.
      int l = colorViewMargin + (i % cols) * colorViewSpace + paddingX;
      int t = colorViewMargin + (i / cols) * colorViewSpace;
      view.layout(l, t, l + colorViewWidth, t + colorViewWidth);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
    int cols = parentWidth / (colorViewMargin + colorViewWidth + colorViewMargin);
    // Rounds up so a partly filled last row still gets height; 7 children in 6 columns give 2 rows
    // and a height of 100.
    int rows = (int) Math.ceil((double) getChildCount() / cols);
    int height = rows * (colorViewWidth + colorViewMargin + colorViewMargin);
    setMeasuredDimension(parentWidth, height);
  }

  public ColorCircleLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorCircleLayout);

    colorViewWidth =
        (int) a.getDimension(R.styleable.ColorCircleLayout_colorViewWidth,
            context.getResources().getDimension(R.dimen.color_view_width));
    colorViewMargin =
        (int) a.getDimension(R.styleable.ColorCircleLayout_colorViewMargin,
            context.getResources().getDimension(R.dimen.color_view_margin));

    a.recycle();
  }
}
