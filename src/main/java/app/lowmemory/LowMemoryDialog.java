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

/**
 * Dialog that offers groups of project layers one at a time; the host supplies the project and
 * receives the chosen layers.
 */
public class LowMemoryDialog extends androidx.fragment.app.d_2 {

  /**
   * Whatever l0() returns must implement this, since getHost casts to it.
   */
  public interface LayerSource {
    Project getProject();

    void setLayers(List<DrawableItem> layers);

    boolean hasNextGroup();
  }

  private LayerGroups dataSource;
  private final LayerAdapter adapter = new LayerAdapter();

  private class LayerAdapter extends RecyclerView.h_2 {
    private List<DrawableItem> items = new ArrayList<>();

    /**
     * adapterPosition must be within items, or List.get throws.
     */
    public void bindItem(LowMemoryDialog.LayerViewHolder item, int adapterPosition) {
      var layer = items.get(adapterPosition);
      item.bindLayer(layer);
    }

    @Override
    public LowMemoryDialog.LayerViewHolder r(ViewGroup parent, int viewType) {
      // Inflated with the parent but not attached to it; the params set below replace the ones the
      // layout declares.
      var view = LayoutInflater.from(I()).inflate(R.layout.layer_item_low_memory_dialog, parent, false);
      // Set item layout params
      view.setLayoutParams(createItemLayoutParams());
      return new LowMemoryDialog.LayerViewHolder(view);
    }

    private ViewGroup.LayoutParams createItemLayoutParams() {
      // Fixed width; the height follows the project's aspect ratio.
      var oneDp = d0().getDimensionPixelSize(R.dimen.one_dp);
      var baseWidthDp = 72;
      // When is_phone is false the width doubles: with oneDp at 3 it is 216 px on a phone and 432
      // px otherwise.
      var threeQuarterRatio = d0().getBoolean(R.bool.is_phone) ? 1 : 2;
      var widthPx = oneDp * baseWidthDp * threeQuarterRatio;
      var project = getHost().getProject();
      // Computed in double and truncated: a 1000 x 1500 project with widthPx 216 gives 324.
      var dynamicHeight = (int) (project.getHeight() * ((double) widthPx / project.getWidth()));
      var params = new LinearLayout.LayoutParams(widthPx, dynamicHeight);
      var sideMargin = 3 * oneDp;
      var topMargin = 6 * oneDp;
      params.setMargins(sideMargin, topMargin, sideMargin, topMargin);
      return params;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setItems(List<DrawableItem> items) {
      this.items = items;
    }

    @Override
    public int e() {
      return items.size();
    }

    @Override
    public void p(RecyclerView.f0_2 holder, int position) {
      bindItem((LowMemoryDialog.LayerViewHolder) holder, position);
    }
  }


  private static class LayerViewHolder extends RecyclerView.f0_2 {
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
   * Throws ClassCastException if l0() does not implement LayerSource.
   */
  private LayerSource getHost() {
    return (LayerSource) l0();
  }

  private void collectGarbageIfLow() {
    var runtime = Runtime.getRuntime();
    var used = runtime.totalMemory() - runtime.freeMemory();
    // With maxMemory at 256 MB, gc runs only once more than 230.4 MB is in use.
    boolean likelyLowMemory = used > runtime.maxMemory() * 0.900;
    if (likelyLowMemory) {
      runtime.gc();
    }
  }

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

  /**
   * The host gets the layers before the groups are rebuilt from the project. Rebuilding resets the
   * index to 0, so groups skipped earlier are offered again if they still exist.
   */
  private void mergeGroup() {
    var host = getHost();
    var layers = dataSource.currentLayers();
    host.setLayers(layers);
    collectGarbageIfLow();
    dataSource.buildGroups();
    // Whether to go on is asked of the host, not of the rebuilt groups.
    if (host.hasNextGroup()) {
      refreshGroup();
    }
    else {
      m2();
    }
  }

  private void refreshGroup() {
    var layers = dataSource.currentLayers();
    // null means the index has passed the last group, or no group was built.
    if (layers == null) {
      m2();
    }
    else {
      adapter.setItems(layers);
      adapter.j();
    }
  }

  @Override
  public void I0(Bundle savedInstanceState) {
    super.I0(savedInstanceState);

    // Without a project no groups can be built, so dataSource is left unset.
    var project = getHost().getProject();
    if (project == null) {
      m2();
      return;
    }

    dataSource = new LayerGroups(project);
  }

  @Override
  public void d1() {
    super.d1();

    var project = getHost().getProject();
    if (project == null) {
      m2();
      return;
    }

    // Click handlers go on the buttons here, because q2 builds them with null listeners.
    var dialog = (androidx.appcompat.app.c_2) o2();
    if (dialog != null) {
      var positiveButton = dialog.l(DialogInterface.BUTTON_POSITIVE);
      positiveButton.setOnClickListener(this::onPositiveClick);
      var neutralButton = dialog.l(DialogInterface.BUTTON_NEUTRAL);
      neutralButton.setOnClickListener(this::onNeutralClick);
    }
  }

  @Override
  public Dialog q2(Bundle savedInstanceState) {
    var layout = LayoutInflater.from(I()).inflate(R.layout.fragment_low_memory_dialog, null);
    var recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(I(), LinearLayoutManager.HORIZONTAL, false));

    // Fills the adapter with the first group before the dialog is built.
    refreshGroup();

    var dialog = new androidx.appcompat.app.c_2
      .a_2(I())
      .m(R.string.memory_is_low)
      .o(layout)
      .j(R.string.merge_layers, null)
      .h(R.string.skip, null)
      .f(R.string.stop_asking, null)
      .a();

    return dialog;
  }
}
