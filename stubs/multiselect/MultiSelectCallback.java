// Stand-in for the modal action-mode callback of a RecyclerView multi-select library (no
// androidx build is served): the action mode and the selector's selection mode start and end
// together.
package multiselect;

import android.view.Menu;

import androidx.appcompat.view.ActionMode;

public abstract class MultiSelectCallback implements ActionMode.Callback {
    private final MultiSelector multiSelector;

    public MultiSelectCallback(MultiSelector multiSelector) {
        this.multiSelector = multiSelector;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        multiSelector.clearSelections();
        multiSelector.setSelectable(true);
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        multiSelector.setSelectable(false);
    }
}
