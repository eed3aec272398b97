package panels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnono.dalrotec.BaseLayer;
import com.dalnono.dalrotec.DrawableItem;
import com.dalnono.dalrotec.R;

/**
 * A panel that edits one layer while the layer is in editing mode. It fills the given container
 * with its layout; apply and cancel close it and report the choice, and the host keeps or reverts
 * the layer's changes.
 */
public abstract class LayerEditor {

    public interface ResultListener {
        /**
         * No panel returns extra results, so result is null.
         */
        void onResult(boolean approved, DrawableItem layer, Bundle result);
    }

    protected final ViewGroup container;
    private final BaseLayer layer;
    private final ResultListener listener;
    private boolean closed = false;

    protected LayerEditor(BaseLayer layer, ViewGroup container, ResultListener listener, int layoutId) {
        this.layer = layer;
        this.container = container;
        this.listener = listener;

        container.removeAllViews();
        LayoutInflater.from(container.getContext()).inflate(layoutId, container, true);
        container.findViewById(R.id.apply).setOnClickListener(v -> close(true));
        container.findViewById(R.id.cancel).setOnClickListener(v -> close(false));
        container.setVisibility(View.VISIBLE);
    }

    public BaseLayer getLayer() {
        return layer;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Views are removed and closed is set before the listener runs.
     */
    public void close(boolean approved) {
        closed = true;
        container.removeAllViews();
        container.setVisibility(View.GONE);
        listener.onResult(approved, layer, null);
    }
}
