/*
 * Draws a small preview of one DrawableItem, choosing the drawing by the item's concrete type over
 * a shared transparent background bitmap that is sized in onSizeChanged. setLayer registers a
 * change listener on the item so its edits redraw the preview, and removes that listener from the
 * item it replaces. setLayerAndIgnoreListener swaps the item without adding or removing any
 * listener.
 */
package com.dalnono.dalrotec;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.shape.CurveLayer;
import app.shape.ResizableShape;

public class LayerItemView extends View
{
	// Static so that all item views of the same size share one background bitmap
	private static Bitmap transparentBackground;
	
	private DrawableItem layer;
	private Paint paint = new Paint();
	private Path path = new Path();
	
	/**
	 * An item that still holds this listener after the view has moved on, for instance one
	 * replaced through setLayerAndIgnoreListener, is reported to Crashlytics and otherwise
	 * ignored.
	 */
	private DrawableItem.OnChangeListener layerListener = new DrawableItem.OnChangeListener()
	{
		@Override
		public void onChanged(DrawableItem layerItem)
		{
			if(layer != layerItem)
			{
				FirebaseCrashlytics.getInstance().recordException(new Exception("Listening to a wrong layer"));
				return;
			}
			
			invalidate();
		}
	};
	
	public LayerItemView(Context context,AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public LayerItemView(Context context,AttributeSet attrs,int defStyle)
	{
		super(context,attrs,defStyle);
		
		paint.setColor(0xff101010);
	}
	
	/**
	 * The bitmap is regenerated only on a size mismatch, so views of one size reuse it, while a
	 * view of another size replaces it for every view.
	 */
	private static void ensureTransparentBackground(int viewWidth, int viewHeight,Resources res)
	{
		if(transparentBackground == null ||
			transparentBackground.getWidth() != viewWidth ||
			transparentBackground.getHeight() != viewHeight)
		{
			// Initialising the transparent bitmap background
			transparentBackground = BitmapUtil.createTransparentBitmap(viewWidth, viewHeight, res.getDimension(R.dimen.transparent_bg_square_size));
		}
	}
	
	private static void fitTextSize(Paint p,float width,String string,float minTextSize)
	{
		float demoTextSize = 48;
		p.setTextSize(demoTextSize);
		
		Rect bounds = new Rect();
		p.getTextBounds(string, 0, string.length(), bounds);
		
		// Text width scales linearly with size. If 48 px text is 240 px wide and width is 120, the
		// size becomes 24, but it never goes below minTextSize, which text with no width, such as
		// spaces, gets.
		float calculatedTextSize = bounds.width() > 0 ? demoTextSize * width / bounds.width() : minTextSize;
		p.setTextSize(Math.max(calculatedTextSize,minTextSize));
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if(layer == null) return;

		// Relies on onSizeChanged having created the background.
		canvas.drawBitmap(transparentBackground, 0, 0, null);

		if(layer instanceof SketchLayer)
		{
			Bitmap layerBitmap = ((SketchLayer) layer).getBitmap();

			if(layerBitmap != null)
			{
				// Sketch bitmaps are stretched on each axis separately to fill the view, so their
				// aspect ratio is not kept.
				canvas.scale((float) getWidth() / layerBitmap.getWidth(), (float) getHeight() / layerBitmap.getHeight());
				canvas.drawBitmap(layerBitmap, 0, 0, null);
			}
		}
		else if(layer instanceof BitmapItem)
		{
			Bitmap layerBitmap = ((BitmapItem) layer).getBitmap();

			// Bitmap items are fitted whole and centered. For a 400x400 bitmap in a 200x100 view,
			// 0.5 makes it 200 tall, which is too tall, so the scale becomes 0.25 and the offsets
			// are 50 and 0.
			float scale = (float) getWidth() / layerBitmap.getWidth();

			if(layerBitmap.getHeight() * scale > getHeight())
				scale =  (float) getHeight() / layerBitmap.getHeight();

			float translateX = (getWidth() - layerBitmap.getWidth() * scale) / 2f;
			float translateY =(getHeight() - layerBitmap.getHeight() * scale) / 2f;

			// Scaling about (translateX, translateY) keeps that point fixed, so the bitmap drawn
			// there starts at the offset at its scaled size.
			canvas.scale(scale,scale,translateX,translateY);

			canvas.drawBitmap(layerBitmap, translateX, translateY, null);
		}
		else if(layer instanceof ColorLayer)
		{
			canvas.drawColor(((ColorLayer)layer).getColor());
		}
		else if(layer instanceof TextLayer)
		{
			TextLayer textLayer = (TextLayer) layer;

			// Text is sized to span the view width, but never below 10 dp, and drawn from the left
			// edge with its baseline at mid-height.
			fitTextSize(paint,getWidth(),textLayer.getText(), getContext().getResources().getDimension(R.dimen.one_dp) * 10);

			canvas.drawText(textLayer.getText(), 0, getHeight() / 2, paint);
		}
		else if(layer instanceof ResizableShape)
		{
			int shapeType = ((ResizableShape) layer).getShapeType();

			// 0: rectangle, 1: oval, 2: triangle, 3: right triangle
			switch (shapeType)
			{
				case ResizableShape.RECTANGLE:
					// Shapes use the layer's own paint and fill the central half of the view.
					canvas.drawRect(getWidth() * 0.25f, getHeight() * 0.25f, getWidth() * 0.75f, getHeight() * 0.75f, ((ResizableShape) layer).getPaint());
					break;
				case ResizableShape.OVAL:
					canvas.drawOval(getWidth() * 0.25f, getHeight() * 0.25f, getWidth() * 0.75f, getHeight() * 0.75f, ((ResizableShape) layer).getPaint());
					break;
				case ResizableShape.TRIANGLE:
					// The path field is reused on every draw, so it is reset before each shape.
					path.reset();
					path.moveTo(getWidth() * 0.25f, getHeight() * 0.75f);
					path.lineTo(getWidth() / 2, getHeight() * 0.25f);
					path.lineTo(getWidth() * 0.75f, getHeight() * 0.75f);
					path.close();
					canvas.drawPath(path, ((ResizableShape) layer).getPaint());
					break;
				case ResizableShape.RIGHT_TRIANGLE:
					path.reset();
					path.moveTo(getWidth() * 0.25f, getHeight() * 0.25f);
					path.lineTo(getWidth() * 0.25f, getHeight() * 0.75f);
					path.lineTo(getWidth() * 0.75f, getHeight() * 0.75f);
					path.close();
					canvas.drawPath(path, ((ResizableShape) layer).getPaint());
					break;
			}
		}
		else if(layer instanceof CurveLayer)
		{
			// 4: straight line, 5: quadratic curve, 6: cubic curve
			switch (((CurveLayer) layer).getCurveType())
			{
				case CurveLayer.LINE:
					canvas.drawLine(getWidth() * 0.25f, getHeight() * 0.25f, getWidth() * 0.75f, getHeight() * 0.75f, ((CurveLayer) layer).getPaint());
					break;
				case CurveLayer.QUADRATIC:
				case CurveLayer.CUBIC:
					path.reset();
					if(((CurveLayer) layer).getCurveType() == CurveLayer.QUADRATIC)
					{
						// Curves span the full width: the quadratic arcs up from 80% height, and
						// the cubic waves across mid-height.
						path.moveTo(0, getHeight() * 0.8f);
						path.quadTo(getWidth() * 0.5f, getHeight() * 0.2f, getWidth(), getHeight() * 0.8f);
					}
					else
					{
						path.moveTo(0, getHeight() * 0.5f);
						path.cubicTo(getWidth() * 0.33f, getHeight() * 0.2f, getWidth() * 0.66f, getHeight() * 0.8f, getWidth(), getHeight() * 0.5f);
					}
					canvas.drawPath(path, ((CurveLayer) layer).getPaint());
					break;
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
			
		ensureTransparentBackground(w,h,getResources());
	}
	
	public void setLayer(DrawableItem layerItem)
	{
		// The old layer is detached first so it stops invalidating this view. The view is redrawn
		// with the new layer.
		if(layer != null)
			layer.removeChangeListener(layerListener);
		
		layer = layerItem;
		
		if(layer != null)
			layer.setChangeListener(layerListener);

		invalidate();
	}
	
	/**
	 * Edits to the new item do not redraw this view through the listener, and the previous item
	 * keeps the listener it had.
	 */
	public void setLayerAndIgnoreListener(DrawableItem layerItem)
	{
		layer = layerItem;
		
		invalidate();
	}
}
