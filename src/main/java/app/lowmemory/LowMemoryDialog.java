/*
 * Walks the user through groups of project layers one at a time while memory is low, showing each
 * group's layers in a horizontal list with buttons to merge or skip the group. The host is the
 * target fragment, read as a LayerSource; it supplies the project, performs the merge and reports
 * whether memory is still low. onCreate builds the LayerGroups, onCreateDialog attaches the
 * adapter and loads the first group, and onResume wires the merge and skip buttons. The dialog
 * dismisses itself when there is no project or when the LayerGroups index has passed its last
 * group.
 */
package app.lowmemory;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnono.dalrotec.DrawableItem;
import com.dalnono.dalrotec.LayerItemView;
import com.dalnono.dalrotec.R;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.Project;

public class LowMemoryDialog extends androidx.fragment.app.DialogFragment {

  /**
   * Whatever getTargetFragment() returns must implement this, since getLayerSource casts to it.
   */
  public interface LayerSource {
    Project getProject();

    void mergeLayers(List<DrawableItem> layers);

    boolean isMemoryLow();
  }

  /**
   * Stays null when onCreate finds no project; refreshGroup checks for that before reading it.
   */
  private LayerGroups dataSource;
  private final LayerAdapter adapter = new LayerAdapter();

  private class LayerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<DrawableItem> items = new ArrayList<>();

    public void bindItem(LowMemoryDialog.LayerViewHolder item, int adapterPosition) {
      var layer = items.get(adapterPosition);
      item.bindLayer(layer);
    }

    @Override
    public LowMemoryDialog.LayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // The inflated root must be a LayerItemView, because LayerViewHolder casts the item view to
      // it.
      var view = LayoutInflater.from(getContext()).inflate(R.layout.layer_item_low_memory_dialog, parent, false);
      // Set item layout params
      view.setLayoutParams(createItemLayoutParams());
      return new LowMemoryDialog.LayerViewHolder(view);
    }

    private ViewGroup.LayoutParams createItemLayoutParams() {
      // Fixed width; the height follows the project's aspect ratio.
      var oneDp = getResources().getDimensionPixelSize(R.dimen.one_dp);
      var baseWidthDp = 72;
      var widthFactor = getResources().getBoolean(R.bool.is_phone) ? 1 : 2;
      var widthPx = oneDp * baseWidthDp * widthFactor;
      var project = getLayerSource().getProject();
      // The height keeps the project's aspect ratio: with oneDp of 3 px on a phone the width is 3
      // × 72 = 216 px, and a 1000 × 2000 project gives 2000 × 216 / 1000 = 432 px, truncated by
      // the int cast.
      var dynamicHeight = (int) (project.getHeight() * ((double) widthPx / project.getWidth()));
      var params = new LinearLayout.LayoutParams(widthPx, dynamicHeight);
      var sideMargin = 3 * oneDp;
      var topMargin = 6 * oneDp;
      params.setMargins(sideMargin, topMargin, sideMargin, topMargin);
      return params;
    }

    public void setItems(List<DrawableItem> items) {
      this.items = items;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindItem((LowMemoryDialog.LayerViewHolder) holder, position);
    }
  }


  private static class LayerViewHolder extends RecyclerView.ViewHolder {
    private LayerItemView layerView;

    LayerViewHolder(View itemView) {
      super(itemView);
      layerView = (LayerItemView) itemView;
    }

    void bindLayer(DrawableItem layer) {
      layerView.setLayerAndIgnoreListener(layer);
    }
  }

  /**
   * Throws ClassCastException if getTargetFragment() does not implement LayerSource.
   */
  private LayerSource getLayerSource() {
    return (LayerSource) getTargetFragment();
  }

  private void collectGarbageIfLow() {
    var runtime = Runtime.getRuntime();
    // Heap in use is the allocated heap minus its free part; a collection is requested only above
    // 90% of the maximum heap, for example above 230.4 MB when maxMemory is 256 MB.
    var used = runtime.totalMemory() - runtime.freeMemory();
    boolean likelyLowMemory = used > runtime.maxMemory() * 0.900;
    if (likelyLowMemory) {
      runtime.gc();
    }
  }

  /**
   * Carries no arguments; the caller must set a target fragment implementing LayerSource before
   * onCreate runs, since onCreate reads the project through it.
   */
  public static LowMemoryDialog newInstance() {
    return new LowMemoryDialog();
  }

  private void onPositiveClick(View view) {
    mergeGroup();
  }

  private void onNeutralClick(View view) {
    // Skip group
    skipGroup();
  }

  private void skipGroup() {
    dataSource.advance();
    refreshGroup();
  }

  private void mergeGroup() {
    var host = getLayerSource();
    // The group is read before merging, because the merge changes the project's layers that the
    // groups were built from.
    var layers = dataSource.currentLayers();
    host.mergeLayers(layers);
    collectGarbageIfLow();
    // Rebuilding after the merge regroups the changed layers and resets the index to the first
    // group, so groups skipped earlier are offered again.
    dataSource.buildGroups();
    // The dialog stays open for the next group only while the host still reports low memory.
    if (host.isMemoryLow()) {
      refreshGroup();
    }
    else {
      dismiss();
    }
  }

  private void refreshGroup() {
    var layers = dataSource == null ? null : dataSource.currentLayers();
    // null means there is no project, the index has passed the last group, or no group was built.
    if (layers == null) {
      dismiss();
    }
    else {
      adapter.setItems(layers);
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    var project = getLayerSource().getProject();
    if (project == null) {
      dismiss();
      return;
    }

    dataSource = new LayerGroups(project);
  }

  @Override
  public void onResume() {
    super.onResume();

    var project = getLayerSource().getProject();
    if (project == null) {
      dismiss();
      return;
    }

    // Click handlers go on the buttons here, because onCreateDialog builds them with null listeners.
    var dialog = (androidx.appcompat.app.AlertDialog) getDialog();
    if (dialog != null) {
      var positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
      // A listener set on the button itself replaces the dialog's default click handling, so these
      // clicks no longer dismiss it; merge and skip decide that through refreshGroup or dismiss.
      // The negative button keeps its null listener and just closes the dialog.
      positiveButton.setOnClickListener(this::onPositiveClick);
      var neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
      neutralButton.setOnClickListener(this::onNeutralClick);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    var layout = LayoutInflater.from(getContext()).inflate(R.layout.fragment_low_memory_dialog, null);
    var recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

    // Loads the first group into the adapter before the dialog exists, or dismisses at once if
    // onCreate left no LayerGroups or no group was built.
    refreshGroup();

    return new androidx.appcompat.app.AlertDialog
      .Builder(getContext())
      .setTitle(R.string.memory_is_low)
      .setView(layout)
      .setPositiveButton(R.string.merge_layers, null)
      .setNeutralButton(R.string.skip, null)
      .setNegativeButton(R.string.stop_asking, null)
      .create();
  }
}
