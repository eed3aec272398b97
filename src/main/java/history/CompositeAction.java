package history;

import com.dalnono.dalrotec.EditHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Several actions recorded as one history step. It is its own owner: applying it applies the
 * children last to first and returns a composite of their inverses.
 */
public class CompositeAction implements EditHistory.HistoryAction, EditHistory.HistoryOwner {
    private final List<EditHistory.HistoryAction> actions = new ArrayList<>();

    public void add(EditHistory.HistoryAction action) {
        actions.add(action);
    }

    @Override
    public EditHistory.HistoryOwner getOwner() {
        return this;
    }

    @Override
    public int getByteCount() {
        int bytes = 0;
        for (EditHistory.HistoryAction action : actions) bytes += action.getByteCount();
        return bytes;
    }

    @Override
    public EditHistory.HistoryAction applyAction(EditHistory.HistoryAction action) {
        List<EditHistory.HistoryAction> children = ((CompositeAction) action).actions;
        CompositeAction inverse = new CompositeAction();
        for (int i = children.size() - 1; i >= 0; i--) {
            EditHistory.HistoryAction child = children.get(i);
            inverse.add(child.getOwner().applyAction(child));
        }
        return inverse;
    }
}
