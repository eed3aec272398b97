/*
 * Lets the user edit the custom palette as a reorderable list: onCreate reads stored color ints
 * through PaletteStore into ColorItem wrappers, onCreateView binds that same list to a
 * RecyclerView adapter, and onPause writes it back. Adding and editing go through a color picker
 * dialog targeted at this fragment, whose result reaches onActivityResult under request code 101
 * (append) or 100 (replace the row at editIndex). Row holders delete and drag-move items by
 * mutating the shared list directly, so the fragment, adapter and holders all work on one list
 * instance.
 */
package app.palette;

import static android.app.Activity.RESULT_OK;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnono.dalrotec.R;
import com.dalnono.dalrotec.colorpicker.ColorPickerDialogFragment2;

import java.util.List;

public class PaletteEditorFragment extends Fragment {

    private PaletteStore palette;
    private List colors;
    private ItemTouchHelper itemTouchHelper;
    private ColorAdapter adapter;
    private RecyclerView recyclerView;

    public static PaletteEditorFragment newInstance() {
        return new PaletteEditorFragment();
    }

    /**
     * A null item means a new color, so the picker opens with its default; otherwise it starts
     * from the existing color. The target fragment and request code route the picker's result back
     * to onActivityResult.
     */
    private void showColorPicker(ColorItem colorItem, int requestCode) {
        ColorPickerDialogFragment2 pickerDialogFragment;
        if (colorItem == null) {
            pickerDialogFragment = ColorPickerDialogFragment2.newInstance();
        } else {
            pickerDialogFragment = ColorPickerDialogFragment2.newInstanceWithColor(colorItem.color);
        }
        pickerDialogFragment.setTargetFragment(this, requestCode);
        pickerDialogFragment.show(getParentFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100: {
                if (resultCode == RESULT_OK) {
                    // White is used if the result carries no "selected_color" extra.
                    int newColor = data.getIntExtra("selected_color", Color.WHITE);
                    // editIndex was set by onEditClick before the picker opened; the replacement
                    // is a new ColorItem with a new uuid, and notifyItemChanged rebinds the row so
                    // its holder tracks the new item.
                    colors.set(editIndex, new ColorItem(newColor));
                    adapter.notifyItemChanged(editIndex);
                }
            } break;

            case 101: {
                if (resultCode == RESULT_OK) {
                    int color = data.getIntExtra("selected_color", Color.WHITE);
                    colors.add(new ColorItem(color));
                    // The appended color is the last row, so the list scrolls there to show it.
                    adapter.notifyItemInserted(colors.size() - 1);
                    recyclerView.scrollToPosition(colors.size() - 1);
                }
            }
            break;
        }

    }

    /**
     * Position of the row being edited, written by onEditClick and read when request code 100
     * returns.
     */
    private int editIndex;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        palette = PaletteStore.ofCustomPalette(requireContext());
        // The list is loaded once per fragment creation and then edited in memory until onPause
        // saves it.
        colors = ColorItem.fromColorInts(palette.readColors());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_palette_editor, container, false);
        root.findViewById(R.id.add_color).setOnClickListener(this::onAddColorClick);

        recyclerView = root.findViewById(R.id.recycler_view);

        // Phones get a single-column list; other devices a three-column grid.
        boolean isPhone = getResources().getBoolean(R.bool.is_phone);
        if (isPhone) {
            recyclerView.setLayoutManager(new  LinearLayoutManager(requireContext()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        }

        adapter = new ColorAdapter(colors);
        recyclerView.setAdapter(adapter);

        // Vertical drags only on phones; in the grid rows also sit side by side, so start and end
        // drags are added. Swipe directions are 0.
        int dragDirs = ItemTouchHelper.DOWN | ItemTouchHelper.UP;
        if (!getResources().getBoolean(R.bool.is_phone)) {
            dragDirs = dragDirs | ItemTouchHelper.START | ItemTouchHelper.END;
        }

        ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(
                dragDirs, 0) {

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (viewHolder == null) return;

                // Highlights the row while it is dragged; clearView resets it to transparent when
                // the drag ends.
                viewHolder.itemView.setBackgroundColor(0xffe0e0e0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The list is reordered at every step of the drag, and returning true tells the
                // helper the move was applied.
                adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Swiping is disabled (no swipe directions are set).
            }
        };

        itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        // toColorInts builds a fresh Integer list, so the alpha forcing that writeColors does in
        // place leaves the ColorItems untouched.
        palette.writeColors(ColorItem.toColorInts(colors));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void onAddColorClick(View view) {
        showColorPicker(null, 101);
    }


    /**
     * Holds the same list object as the fragment, so changes made through either are seen by both.
     */
    private class ColorAdapter extends RecyclerView.Adapter {

        private List colors;

        ColorAdapter (List colors) {
            this.colors = colors;
        }

        /**
         * Removing then inserting shifts the items between the two positions: for [A,B,C],
         * moveItem(0,2) removes A giving [B,C], then inserts it at 2 giving [B,C,A].
         */
        void moveItem (int oldPos, int newPos) {
            ColorItem item = (ColorItem) colors.remove(oldPos);
            colors.add(newPos, item);
            adapter.notifyItemMoved(oldPos, newPos);
        }

        public void bindItem(ColorViewHolder holder, int position) {
            holder.bind((ColorItem) colors.get(position));
        }

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                            .from(requireContext())
                            .inflate(R.layout.item_color, parent, false);
            return new ColorViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return colors.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ColorViewHolder) holder, position);
        }
    }

    /**
     * Keeps the ColorItem it was last bound to; delete and edit look up its current index with
     * indexOf because moves and deletions shift positions, and uuid equality picks this row's item
     * even when another row holds the same color.
     */
    private class ColorViewHolder extends RecyclerView.ViewHolder {

        private TextView hexText;
        private View colorView;
        private ColorItem color;

        ColorViewHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.color);
            hexText = itemView.findViewById(R.id.color_hex_num);
            itemView.findViewById(R.id.delete).setOnClickListener(this::onDeleteClick);
            itemView.findViewById(R.id.edit).setOnClickListener(this::onEditClick);
            itemView.findViewById(R.id.drag).setOnTouchListener(this::onDragTouch);
        }

        private void onDeleteClick(View view) {
            // colors here is the fragment's field, the same list the adapter shows.
            int index = colors.indexOf(color);
            // A second tap before the row is gone finds nothing left to remove.
            if (index == -1)
                return;
            colors.remove(index);
            adapter.notifyItemRemoved(index);
        }

        private void onEditClick(View view) {
            editIndex = colors.indexOf(color);
            // Nothing to edit once the row's colour is deleted.
            if (editIndex == -1)
                return;
            showColorPicker(color, 100);
        }

        private boolean onDragTouch(View view, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A touch-down on the drag handle starts the drag at once, without waiting for a
                // long press; returning true consumes the event.
                itemTouchHelper.startDrag(this);
                return true;
            }
            return false;
        }

        @SuppressLint("SetTextI18n")
        void bind(ColorItem color) {
            this.color = color;
            int colorValue = color.color;

            // For 0xFF336699, "%08x" yields "ff336699"; dropping the first two characters gives
            // "#336699".
            colorView.setBackgroundColor(colorValue);
            // '#' followed by the hex color without the alpha channel
            String hexColorValue =  "#"+String.format("%08x", colorValue).substring(2);
            hexText.setText(hexColorValue);
        }
    }

}
