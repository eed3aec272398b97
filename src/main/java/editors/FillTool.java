package editors;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnono.dalrotec.R;

/**
 * A bar that edits the colour of a fill: a colour swatch that asks the host for a new colour, and
 * apply and cancel buttons that close the bar and report the choice.
 */
public abstract class FillTool {

    public interface IntCallback {
        void invoke(int value);
    }

    public interface BoolCallback {
        void invoke(boolean value);
    }

    protected final ViewGroup container;
    private final View colorView;
    private final BoolCallback doneCallback;
    private int color;
    private boolean closed = false;

    protected FillTool(ViewGroup container, int layoutId, int color, IntCallback colorRequest,
                       BoolCallback doneCallback) {
        this.container = container;
        this.doneCallback = doneCallback;

        container.removeAllViews();
        LayoutInflater.from(container.getContext()).inflate(layoutId, container, true);
        colorView = container.findViewById(R.id.color);
        colorView.setOnClickListener(v -> colorRequest.invoke(this.color));
        container.findViewById(R.id.apply).setOnClickListener(v -> close(true));
        container.findViewById(R.id.cancel).setOnClickListener(v -> close(false));
        container.setVisibility(View.VISIBLE);
        showColor(color);
    }

    /**
     * Shows the colour on the swatch without applying it.
     */
    protected void showColor(int color) {
        this.color = color;
        colorView.setBackgroundColor(color);
    }

    protected int getColor() {
        return color;
    }

    public void setColor(int color) {
        showColor(color);
        applyColor(color);
    }

    protected abstract void applyColor(int color);

    public boolean isClosed() {
        return closed;
    }

    /**
     * Views are removed and closed is set before the host hears of it.
     */
    public void close(boolean apply) {
        closed = true;
        container.removeAllViews();
        container.setVisibility(View.GONE);
        doneCallback.invoke(apply);
    }
}
