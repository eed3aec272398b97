// Stand-in for the multi-select helper of a RecyclerView library whose only release targets the
// old support library (no androidx build is served): selection state by adapter position.
package multiselect;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class MultiSelector {
    private final TreeSet<Integer> selectedPositions = new TreeSet<>();
    private boolean selectable;

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /** The id is accepted for the holder's sake; selection is kept by position only. */
    public boolean isSelected(int position, long id) {
        return selectedPositions.contains(position);
    }

    public void setSelected(SelectableViewHolder holder, boolean selected) {
        int position = holder.getAdapterPosition();
        if (selected) selectedPositions.add(position);
        else selectedPositions.remove(position);
        holder.refresh(selectable);
    }

    /**
     * In selection mode a tap toggles the holder's selection and is consumed (true); otherwise it
     * is left to the caller (false).
     */
    public boolean tapSelection(SelectableViewHolder holder) {
        if (!selectable) return false;
        setSelected(holder, !isSelected(holder.getAdapterPosition(), holder.getItemId()));
        return true;
    }

    public void clearSelections() {
        selectedPositions.clear();
    }

    /** Ascending positions. */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }
}
