/*
 * Shows the layers held in a LayerManager and routes touches to the selected layer. Each path that
 * brings a layer in (add, insert, merge, setLayers) attaches it to the context, hands sketch
 * layers the drawing engine and subscribes to its invalidations so that the view redraws. Drawing
 * is delegated to LayerManager.drawLayers. Sketch layers receive whatever engine is set at that
 * moment, so setDrawingFacade should come first, and the listener must be set before the first
 * touch.
 */
package com.dalnono.dalrotec;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalnono.dalrotec.drawingtools.DrawingEngine;

import java.util.List;

public class LayerView extends View
{
	private LayerViewListener listener;
	private LayerManager layers;
	/**
	 * Once set, the rest of the gesture is refused; each ACTION_DOWN clears it.
	 */
	private boolean touchBlocked;
	private DrawingEngine drawingFacade;
	private DrawableItem.OnInvalidateListener layerChangeListener = this::onLayerChanged;
	
	public LayerView(Context context,AttributeSet attrs)
	{
		this(context, attrs,0);
	}
	
	public LayerView(Context context,AttributeSet attrs,int defStyle)
	{
		super(context,attrs,defStyle);
		
		touchBlocked = false;
		
		layers = new LayerManager();
		// The manager's own changes redraw this view too.
		layers.setChangeListener(this::invalidate);
	}
	
	private void onLayerChanged(DrawableItem editableLayer)
	{
		invalidate();
	}
	
	public void addLayer(DrawableItem layer, boolean animate)
	{
		layer.onAttach(getContext());
		
		if(layer instanceof SketchLayer)
			((SketchLayer) layer).setTool(drawingFacade);
		
		layer.setInvalidateListener(layerChangeListener);

		layers.addLayer(layer, animate);
		
		invalidate();
	}

	/**
	 * Registers the layer as addLayer does, but inserts it through insertLayer with the undo
	 * action and returns the resulting history action; it does not call invalidate itself.
	 */
	public EditHistory.HistoryAction addLayerForAction(DrawableItem layer,EditHistory.HistoryAction undoAction,boolean animate)
	{		
		layer.onAttach(getContext());

		if(layer instanceof SketchLayer)
			((SketchLayer) layer).setTool(drawingFacade);

		layer.setInvalidateListener(layerChangeListener);

		return layers.insertLayer(layer,undoAction, animate);
	}
	
	public void toggleVisibility(DrawableItem layer)
	{
		layers.toggleVisibility(layer);
		
		invalidate();
	}
	
	public boolean isSelectedActive()
	{
		// True while the selected layer is being edited: the container then leaves two-finger
		// touches to the layer instead of zooming and panning.
		return layers.isSelectedActive();
	}
	
	/**
	 * The merged result is registered like any added layer before the manager combines it with
	 * destination.
	 */
	public void mergeDown(DrawableItem destination,SketchLayer newLayer)
	{
		newLayer.onAttach(getContext());
		
		newLayer.setTool(drawingFacade);

		newLayer.setInvalidateListener(layerChangeListener);
		
		layers.mergeWithPrevious(destination,newLayer);
		
		invalidate();
	}

	public LayerManager getLayers()
	{
		return layers;
	}
	
	public void mergeLayers(List layersToOrganise,SketchLayer newMergedLayer)
	{
		newMergedLayer.onAttach(getContext());
		
		newMergedLayer.setTool(drawingFacade);

		newMergedLayer.setInvalidateListener(layerChangeListener);
		
		layers.mergeLayers(layersToOrganise,newMergedLayer);
		
		invalidate();
	}
	
	public void moveLayer(int previousPosition, int nextPosition)
	{
		layers.moveLayer(previousPosition, nextPosition);
		
		invalidate();
	}
	
	public void removeLayer(DrawableItem layer)
	{
		layers.removeLayer(layer);
		
		invalidate();
	}

	/**
	 * Returns the manager's detach action for the layer; no redraw is requested here.
	 */
	public EditHistory.HistoryAction createSelectionAction(DrawableItem layer)
	{
		return layers.detachLayer(layer);
	}

	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
				
		layers.drawLayers(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
			touchBlocked = false;
		
		if(touchBlocked) return false;
		
		// Only a non-sketch layer that is not being edited asks whether the gesture may be
		// blocked. The event that sets the flag is still passed on below, and later events are
		// refused.
		if(!(layers.getSelected() instanceof SketchLayer) && !layers.getSelected().isActive() )
			touchBlocked = listener.canBlockTouch();
		
		// Called for each event of the gesture while the selected layer is hidden; the event is
		// still forwarded.
		if(!layers.getSelected().isVisible())
			listener.onHiddenLayerTouched();
		
		// Needs a selected layer; every unblocked event is consumed.
		layers.getSelected().transformEvent(event);
		
		return true;
	}	
	
	public void setDrawingFacade(DrawingEngine drawingFacade)
	{
		this.drawingFacade = drawingFacade;
	}
	
	public void setLayerViewListener(LayerViewListener listener)
	{
		this.listener = listener;
	}
	
	public void setLayers(List<DrawableItem> newLayers)
	{
		// Layers are registered after the manager takes the list, and no redraw is requested here.
		layers.setLayers(newLayers);
		
		for(DrawableItem layer: newLayers)
		{
			layer.setInvalidateListener(layerChangeListener);
			layer.onAttach(getContext());
			
			if(layer instanceof SketchLayer)
				((SketchLayer) layer).setTool(drawingFacade);
		}
	}
	
	public void setScaleFactor(float scale)
	{
		layers.setScale(scale);
	}
	
	public static interface LayerViewListener
	{
		public boolean canBlockTouch();
		public void onHiddenLayerTouched();
	}
}
