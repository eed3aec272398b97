// Stand-in for the selectable view holder of a RecyclerView multi-select library (no androidx
// build is served): swaps the item's background between default and selection mode.
package multiselect;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SelectableViewHolder extends RecyclerView.ViewHolder {
    private final MultiSelector multiSelector;
    private Drawable selectionModeBackground;
    private Drawable defaultModeBackground;

    public SelectableViewHolder(View itemView, MultiSelector multiSelector) {
        super(itemView);
        this.multiSelector = multiSelector;
    }

    public void setSelectionModeBackgroundDrawable(Drawable drawable) {
        selectionModeBackground = drawable;
        refresh(multiSelector.isSelectable());
    }

    public void setDefaultModeBackgroundDrawable(Drawable drawable) {
        defaultModeBackground = drawable;
        refresh(multiSelector.isSelectable());
    }

    void refresh(boolean selectionMode) {
        itemView.setBackground(selectionMode ? selectionModeBackground : defaultModeBackground);
    }
}
