/*
 * Fills a given container with the selection tool's buttons and reports back through two
 * callbacks. Each tap on the invert button flips a flag, swaps the button's icon and passes the
 * new state to the InvertListener. Cut, copy, delete and cancel each end the tool through
 * finishWith, with codes 1, 2, 3 and 0. finishWith clears and hides the container before notifying
 * the ActionListener, and isFinished reports whether that has happened.
 */
package app.dalrotec.tools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dalnono.dalrotec.R;

public class SelectionToolView {

    public interface ActionListener {
        void onAction(int action);
    }
    public interface InvertListener {
        void onInvertChanged(boolean inverted);
    }

    private final ActionListener listener;
    private ViewGroup container;
    private boolean finished = false;
    private boolean inverted = false;

    public SelectionToolView(ViewGroup container, InvertListener invertListener, ActionListener listener) {
        this.container = container;

        // Clears whatever the container held before, so the inflated layout is its only content.
        container.removeAllViews();
        LayoutInflater.from(container.getContext())
                .inflate(R.layout.view_selection_tool, this.container, true);

        this.listener = listener;

        this.container.findViewById(R.id.cut).setOnClickListener(this::onCutClicked);
        this.container.findViewById(R.id.copy).setOnClickListener(this::onCopyClicked);
        this.container.findViewById(R.id.delete).setOnClickListener(this::onDeleteClicked);
        this.container.findViewById(R.id.cancel).setOnClickListener(this::onCancelClicked);
        this.container.findViewById(R.id.inverte).setOnClickListener(invert -> {

            // The flag starts false, so the first tap selects the inverted icon and reports true.
            inverted = !inverted;

            ((ImageButton) invert).setImageResource(inverted ? R.drawable.ic_selection_tool_inverted :
            R.drawable.ic_selection_tool);

            invertListener.onInvertChanged(inverted);

        });

        this.container.setVisibility(View.VISIBLE);
    }

    private void onCutClicked(View v) {
        finishWith(1);
    }

    private void onCopyClicked(View v) {
        finishWith(2);
    }

    private void onDeleteClicked(View v) {
        finishWith(3);
    }

    private void onCancelClicked(View v) {
        finishWith(0);
    }

    public void finishWith(int action) {
        // The flag is set before the callback, so a listener that checks isFinished already sees
        // true.
        finished = true;
        container.removeAllViews();
        container.setVisibility(View.GONE);
        listener.onAction(action);
    }

    public boolean isFinished() {
        return finished;
    }

}
