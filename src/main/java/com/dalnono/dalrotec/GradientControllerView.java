/*
 * Edits a multi-stop linear gradient on screen: each node holds a color and a 0–1 position along a
 * line from startPoint to endPoint, which onSizeChanged first places across the middle half of the
 * view. Taps select a node or insert one through the plus buttons between nodes. Drags move an end
 * of the line or slide an inner node. Once the points exist, every invalidate call pushes colors,
 * positions and the end points, mapped through the translation and scale setters, to the listener.
 * The listener and the translation must be set before the first layout, because that invalidate
 * reads both.
 */
package com.dalnono.dalrotec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GradientControllerView extends View
{
	private float pointRadius;
	private float selectedNodeRingRadius;
	private float addNodeButtonRadius;
	private float selectedBorderWidth;
	/**
	 * Node objects in non-decreasing position order, with the first at 0 and the last at 1: inner
	 * drags cannot pass a neighbour, end drags move the line rather than positions, and removal
	 * rescales to keep both ends.
	 */
	private List nodes = new ArrayList();
	private float[] startPoint;
	private float[] endPoint;
	/**
	 * The last accepted drag point, or null when no node is being dragged; ACTION_MOVE is ignored
	 * while it is null.
	 */
	private float[] lastTouchPoint;
	/**
	 * Position of the node being dragged, used to find that node again by exact value on each
	 * move.
	 */
	private float selectedPosition;
	private Paint paint;
	private GestureDetector gestureDetector;
	/**
	 * The node shown with the ring and recoloured by setSelectedNodeColor; taps and removal set
	 * it, and dragging does not.
	 */
	private GradientNode selectedNode;
	private float pointsScaleFactor;
	/**
	 * These two apply only to the points reported to the listener, as (point − translation) ×
	 * factor, so drawing and hit tests stay in view coordinates; until set, the factor is 0.
	 */
	private float[] pointsTranslation;
	private GradientViewListener gradientViewListener;

	public GradientControllerView(Context context,AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public GradientControllerView(Context context,AttributeSet attrs,int defStyle)
	{
		super(context,attrs,defStyle);

		// The three starting stops; selection begins on the black stop at position 0.
		nodes.add(new GradientNode(0f, Color.BLACK));
		nodes.add(new GradientNode(0.5f, Color.GRAY));
		nodes.add(new GradientNode(1f, Color.WHITE));

		selectedNode = (GradientNode) nodes.get(0);

		paint = new Paint(Paint.DITHER_FLAG);
		paint.setAntiAlias(true); 
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		pointRadius = context.getResources().getDimension(R.dimen.gradient_point_radius);	
		selectedBorderWidth = context.getResources().getDimension(R.dimen.selected_gradient_border_width);	
		selectedNodeRingRadius = context.getResources().getDimension(R.dimen.selected_gradient_node_ring_radius);	
		addNodeButtonRadius = context.getResources().getDimension(R.dimen.add_node_button_radius);

		// onTouchEvent feeds the detector every event before its own drag logic, so a press on a
		// node arms a drag and the release then selects that node.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				
				float x = e.getX();
				float y = e.getY();

				float[][] gradientPoints = getGradientPoints();

				// The first node whose square hit box contains the tap is selected and the method
				// returns, so a tap never both selects and adds.
				for (int i = 0; i < gradientPoints.length; i++) {
					if (x < gradientPoints[i][0] + pointRadius && x > gradientPoints[i][0] - pointRadius
						 && y > gradientPoints[i][1] - pointRadius && y < gradientPoints[i][1] + pointRadius) {

						selectedNode = (GradientNode) nodes.get(i);
						gradientViewListener.onSelectedNodeChanged(selectedNode);
						invalidate();
						return true;
					}
				}

				float[][] addNodeButtonCoordinates = getAddButtonsCoordinates();

				for (int i = 0; i < addNodeButtonCoordinates.length; i++) {
					if (addNodeButtonCoordinates[i] != null && x < addNodeButtonCoordinates[i][0] + pointRadius && x > addNodeButtonCoordinates[i][0] - pointRadius
						 && y > addNodeButtonCoordinates[i][1] - pointRadius && y < addNodeButtonCoordinates[i][1] + pointRadius) {
						// The new node takes the midpoint of its neighbours' positions, e.g. 0 and
						// 0.5 give 0.25. For the color, a random value below 2^24 plus Color.BLACK
						// (-16777216) lies in -16777216..0; truncated to int and read as ARGB,
						// that is alpha 0xFF with random RGB, except a sum above -1, which becomes
						// 0.
						nodes.add(i + 1, new GradientNode(((GradientNode) nodes.get(i)).position + (((GradientNode) nodes.get(i + 1)).position - ((GradientNode) nodes.get(i)).position) / 2, (int) (Math.random() * 256 * 256 * 256 + Color.BLACK)));
						gradientViewListener.onNodeAdded();
					}
				}

				// Any other tap still invalidates, which re-reports the gradient.
				invalidate();
				return true;
			}
		});
	}

	

	private float[][] getAddButtonsCoordinates()
	{
		// There is one slot per gap between neighbouring nodes. A button goes at the midpoint only
		// if the gap is wider on screen than two button-plus-ring radii; otherwise the slot stays
		// null and no button is drawn or hit there.
		float[][] localOutputPointsWithNull = new float[nodes.size() - 1][];

		float[][] fullOutputPoints = getGradientPoints();

		for (int i = 0; i < localOutputPointsWithNull.length; i++) {
			if (BitmapUtil.distance(fullOutputPoints[i][0],fullOutputPoints[i][1],fullOutputPoints[i + 1][0],fullOutputPoints[i + 1][1]) > (addNodeButtonRadius + selectedNodeRingRadius) * 2)
				localOutputPointsWithNull[i] = new float[]{BitmapUtil.lerp(fullOutputPoints[i][0],fullOutputPoints[i + 1][0],0.5f),BitmapUtil.lerp(fullOutputPoints[i][1],fullOutputPoints[i + 1][1],0.5f)};
		}

		return localOutputPointsWithNull;
	}

	/**
	 * Maps each position linearly onto the line, so 0.5 between (100,50) and (300,150) lands at
	 * (200,100); needs the points from onSizeChanged.
	 */
	private float[][] getGradientPoints()
	{
		float[][] localOutputPoints = new float[nodes.size()][2];

		for (int i = 0; i < nodes.size(); i++) {
			localOutputPoints[i] = new float[]{BitmapUtil.lerp(startPoint[0],endPoint[0],((GradientNode) nodes.get(i)).position),BitmapUtil.lerp(startPoint[1],endPoint[1],((GradientNode) nodes.get(i)).position)};
		}

		return localOutputPoints;
	}

	/**
	 * Returns the first node with an exactly equal position, which works because selectedPosition
	 * is copied from the node and updated whenever that node moves.
	 */
	private int findNodeIndex(float position) throws Exception
	{
		for (int i = 0; i < nodes.size(); i++) {
			if (position == ((GradientNode) nodes.get(i)).position)
				return i;
		}

		throw new Exception("Position not found!!");
	}

	public int getNodeNumber()
	{
		return nodes.size();
	}

	public void removeSelectedNode()
	{

		// indexOf compares references, so this finds the selected node object itself.
		int selectedNodeIndex = nodes.indexOf(selectedNode);

		// Removing the first node moves startPoint to where the next node was drawn and rescales
		// every position onto the shorter line, so all remaining nodes stay put on screen. For
		// example, start x 100, end x 300 and next position 0.25 give start x 150, and a node at
		// 0.5 moves to 1/3. The last-node case does the same with endPoint. At least two nodes
		// must exist before the call.
		if (selectedNodeIndex == 0) {
			nodes.remove(0);
			float first = ((GradientNode) nodes.get(0)).position;
			startPoint[0] = BitmapUtil.lerp(startPoint[0],endPoint[0],first);
			startPoint[1] = BitmapUtil.lerp(startPoint[1],endPoint[1],first);
			for (GradientNode node : (List<GradientNode>) nodes)
				node.position = (node.position - first) / (1 - first);
		}
		else if (selectedNodeIndex == nodes.size() - 1) {
			nodes.remove(selectedNodeIndex);
			float last = ((GradientNode) nodes.get(selectedNodeIndex - 1)).position;
			endPoint[0] = BitmapUtil.lerp(startPoint[0],endPoint[0],last);
			endPoint[1] = BitmapUtil.lerp(startPoint[1],endPoint[1],last);
			for (GradientNode node : (List<GradientNode>) nodes)
				node.position = node.position / last;
			// The old index is now past the end, so selection moves to the new last node.
			selectedNodeIndex--;
		}
		else {
			// Removing an inner node leaves the line as it is; the node after it shifts into this
			// index and becomes selected.
			nodes.remove(selectedNodeIndex);
		}

		selectedNode = (GradientNode) nodes.get(selectedNodeIndex);

		gradientViewListener.onSelectedNodeChanged(selectedNode);

		invalidate();
	}

	public void invalidate()
	{
		super.invalidate();
		
		// startPoint stays null until onSizeChanged, so earlier calls only schedule a redraw.
		if(startPoint == null)
			return;
		
		int[] colors = new int[nodes.size()];
		float[] positions = new float[nodes.size()];
		
		for(int i =0; i< colors.length; i++)
		{	
			GradientNode currentNode = (GradientNode) nodes.get(i);
			colors[i] = currentNode.getColor();
			positions[i] = currentNode.position;
		}
		
		float[] scaledStartPoint = new float[2];
		
		// For example, start x 250, translation x 50 and factor 2 report x 400.
		scaledStartPoint[0] = (startPoint[0] - pointsTranslation[0]) * pointsScaleFactor;
		scaledStartPoint[1] = (startPoint[1] - pointsTranslation[1]) * pointsScaleFactor;
		
		float[] scaledEndPoint = new float[2];
		scaledEndPoint[0] = (endPoint[0] - pointsTranslation[0]) * pointsScaleFactor;
		scaledEndPoint[1] = (endPoint[1] - pointsTranslation[1]) * pointsScaleFactor;
		
		gradientViewListener.onGradientChanged(scaledStartPoint,
		                                              scaledEndPoint,
		                                              colors,
		                                              positions);
	}
	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Everything below reads startPoint, so drawing assumes a layout has already happened.
		paint.setColor(Color.rgb(100, 100, 100));
		canvas.drawLine(startPoint[0], startPoint[1], endPoint[0], endPoint[1], paint);

		for (GradientNode node : (List<GradientNode>) nodes) {

			// Each node is a gray disc of radius pointRadius + selectedBorderWidth under a colored
			// disc of pointRadius, leaving a gray rim.
			paint.setColor(Color.GRAY);
			canvas.drawCircle(BitmapUtil.lerp(startPoint[0],endPoint[0],node.position), BitmapUtil.lerp(startPoint[1],endPoint[1],node.position),pointRadius + selectedBorderWidth,paint);
			paint.setColor(node.getColor());
			canvas.drawCircle(BitmapUtil.lerp(startPoint[0],endPoint[0],node.position), BitmapUtil.lerp(startPoint[1],endPoint[1],node.position),pointRadius,paint);
		}

		// The paint is shared, so after stroking the selection ring its style goes back to
		// FILL_AND_STROKE for the add buttons.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(selectedBorderWidth);
		paint.setColor(0xffaaaaaa);
		canvas.drawCircle(BitmapUtil.lerp(startPoint[0],endPoint[0],selectedNode.position), BitmapUtil.lerp(startPoint[1],endPoint[1],selectedNode.position),selectedNodeRingRadius,paint);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		for (float[] point : getAddButtonsCoordinates()) {
			if (point == null) continue;
			paint.setColor(0xffafafb0);
			canvas.drawCircle(point[0], point[1], addNodeButtonRadius, paint);
			paint.setColor(Color.WHITE);
			// Two white strokes running half a radius either side of the center form the plus
			// sign.
			canvas.drawLine(point[0] - addNodeButtonRadius / 2, point[1], point[0] + addNodeButtonRadius / 2, point[1], paint);
			canvas.drawLine(point[0], point[1] - addNodeButtonRadius / 2, point[0], point[1] + addNodeButtonRadius / 2, paint);
		}
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Integer division runs before conversion to float: a width of 1081 puts the start at x
		// 270 and the end at x 810. Any resize also resets dragged end points.
		startPoint = new float[]{w / 4,h / 2};
		endPoint = new float[]{w * 3 / 4,h / 2};

		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{	
		// The detector sees every event, including the multi-touch ones rejected just below.
		gestureDetector.onTouchEvent(event);
		
		if(event.getPointerCount() > 1) return false;	

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				float[][] gradientPoints = getGradientPoints();
				// Cleared first so a press away from every node arms no drag.
				lastTouchPoint = null;

				for (int i = 0; i < gradientPoints.length; i++) {
					// This is a square hit test, and where hit areas overlap the last node wins.
					// If nothing is hit, no node is dragged until the next press.
					if (event.getX() < gradientPoints[i][0] + pointRadius && event.getX() > gradientPoints[i][0] - pointRadius && event.getY() > gradientPoints[i][1] - pointRadius && event.getY() < gradientPoints[i][1] + pointRadius) {
						selectedPosition = ((GradientNode) nodes.get(i)).position;
						lastTouchPoint = new float[]{event.getX(),event.getY()};
					}
				}

				// Selecting the needed node;
				break;
			case MotionEvent.ACTION_UP:

				// Unselecting the node
				lastTouchPoint = null;

				break;

			case MotionEvent.ACTION_MOVE:
				if (lastTouchPoint == null)
					return false;

				int selectedNodeIndex;

				try {
					// If no node holds that exact position any more, the drag is dropped.
					selectedNodeIndex = findNodeIndex(selectedPosition);
				}
				catch (Exception e) {
					e.printStackTrace();
					lastTouchPoint = null;
					return false;
				}

				// Dragging the first or last node moves that end of the line, clamped to the view
				// bounds; inner nodes keep their positions and so move along with the line.
				if (selectedNodeIndex == 0) {
					startPoint[0] += event.getX() - lastTouchPoint[0];
					startPoint[1] += event.getY() - lastTouchPoint[1];

					if (startPoint[0] < 0)
						startPoint[0] = 0;
					else if (startPoint[0] > getWidth())
						startPoint[0] = getWidth();

					if (startPoint[1] < 0)
						startPoint[1] = 0;
					else if (startPoint[1] > getHeight())
						startPoint[1] = getHeight();
				}
				else if (selectedNodeIndex == nodes.size() - 1) {
					endPoint[0] += event.getX() - lastTouchPoint[0];
					endPoint[1] += event.getY() - lastTouchPoint[1];

					if (endPoint[0] < 0)
						endPoint[0] = 0;
					else if (endPoint[0] > getWidth())
						endPoint[0] = getWidth();

					if (endPoint[1] < 0)
						endPoint[1] = 0;
					else if (endPoint[1] > getHeight())
						endPoint[1] = getHeight();
				}
				else {
					// A drag distance becomes a position change by dividing by the line's extent
					// on one axis: a line from x 100 to x 300 dragged 20 px right gives +0.1.
					float dPosition;

					// A gradient line steeper than 45 degrees is dragged along y, otherwise along x.
					boolean isSteep = Math.abs((endPoint[1] - startPoint[1]) / (endPoint[0] - startPoint[0])) > 1;

					if (isSteep)
						dPosition = (event.getY() - lastTouchPoint[1]) / (endPoint[1] - startPoint[1]);
					else
						dPosition = (event.getX() - lastTouchPoint[0]) / (endPoint[0] - startPoint[0]);

					// Moves that would pass a neighbour or come within two ring radii of one are
					// refused without a redraw. lastTouchPoint is left as it is, so the next move
					// is measured from the last accepted point.
					if (selectedPosition + dPosition > ((GradientNode) nodes.get(selectedNodeIndex + 1)).position)
						return true;

					if (selectedPosition + dPosition < ((GradientNode) nodes.get(selectedNodeIndex - 1)).position)
						return true;

					if (BitmapUtil.distance(BitmapUtil.lerp(startPoint[0],endPoint[0],selectedPosition + dPosition),BitmapUtil.lerp(startPoint[1],endPoint[1],selectedPosition + dPosition),BitmapUtil.lerp(startPoint[0],endPoint[0],((GradientNode) nodes.get(selectedNodeIndex + 1)).position),BitmapUtil.lerp(startPoint[1],endPoint[1],((GradientNode) nodes.get(selectedNodeIndex + 1)).position)) < selectedNodeRingRadius * 2)
						return true;

					if (BitmapUtil.distance(BitmapUtil.lerp(startPoint[0],endPoint[0],selectedPosition + dPosition),BitmapUtil.lerp(startPoint[1],endPoint[1],selectedPosition + dPosition),BitmapUtil.lerp(startPoint[0],endPoint[0],((GradientNode) nodes.get(selectedNodeIndex - 1)).position),BitmapUtil.lerp(startPoint[1],endPoint[1],((GradientNode) nodes.get(selectedNodeIndex - 1)).position)) < selectedNodeRingRadius * 2)
						return true;

					((GradientNode) nodes.get(selectedNodeIndex)).position += dPosition;
					selectedPosition = ((GradientNode) nodes.get(selectedNodeIndex)).position;
				}
				lastTouchPoint = new float[]{event.getX(),event.getY()};
		}

		// Every event that reaches here, presses and releases included, re-reports the gradient.
		invalidate();
		return true;
	}

	public void setGradientViewListener(GradientViewListener gradientViewListener)
	{
		this.gradientViewListener = gradientViewListener;
	}

	public void setPointsScaleFactor(float pointsScaleFactor)
	{
		this.pointsScaleFactor = pointsScaleFactor;
	}

	public void setPointsTranslation(float[] pointsTranslation)
	{
		this.pointsTranslation = pointsTranslation;
	}

	public void setSelectedNodeColor(int color)
	{

		selectedNode.color = color;

		invalidate();
	}

	/**
	 * The outer class reads and writes position and color directly.
	 */
	public static class GradientNode
	{
		private int color;
		private float position;

		GradientNode(float position,int color)
		{
			this.position = position;
			this.color = color;
		}

		public int getColor()
		{
			return color;
		}
	}

	/**
	 * onGradientChanged receives end points already mapped by the translation and scale factor.
	 */
	public static interface GradientViewListener
	{
		public void onGradientChanged(float[] startPoint,float[] endPoint,int[] nodeColors,float[] nodesPosition);

		public void onSelectedNodeChanged(GradientNode node);
		
		public void onNodeAdded();
	}
}
