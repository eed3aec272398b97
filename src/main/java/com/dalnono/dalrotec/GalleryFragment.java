/*
 * Shows stored sketches in a three-column grid and sends the user to new, opened or bulk-edited
 * sketches. The adapter reads its list from the file manager owned by the shared FileTasksThread,
 * and that thread's listener reloads the grid after duplicates or changes. Long-pressing a cell
 * starts an action mode backed by MultiSelector, whose menu deletes, duplicates, exports or shares
 * the chosen sketches. Dialogs and child screens answer through onActivityResult by request code,
 * and an in-app review may be offered after a sketch returns OK.
 */
package com.dalnono.dalrotec;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.dalnono.dalrotec.drawing_ui.DrawingActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import adcontrol.AdController;
import adfactory.AdViewFactory;
import ads.AdView;
import app.dialogs.CanvasSizeDialogFragment;
import app.dialogs.ConfirmDeletionDialogFragment;
import app.dialogs.StoragePermissions;
import multiselect.MultiSelectCallback;
import multiselect.MultiSelector;
import multiselect.SelectableViewHolder;
import app.storage.FileManager;
import app.storage.FileTasksThread;

public class GalleryFragment extends Fragment {

    /**
     * Request codes tell onActivityResult which screen or dialog is answering; REQUEST_NEW_SKETCH
     * and REQUEST_WRITE_EXTERNAL_STORAGE are package-visible.
     */
    private static final int REQUEST_GALLERY_ITEM_ACTION = 10;
    static final int REQUEST_NEW_SKETCH = 12;
    private static final int REQUEST_DELETE_ITEMS = 13;
    private static final int REQUEST_OPEN_SKETCH = 15;
    static final int REQUEST_WRITE_EXTERNAL_STORAGE = 100;

    private FileManager itemStore;
    private AdController adController;

    private RecyclerView recyclerView;
    private GalleryAdapter adapter;
    private MultiSelector selection;
    private MultiSelectCallback actionModeCallback;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Any duplicate or change reported by the file task thread reloads the whole list. It is added
     * in onResume and removed in onPause, so it only fires between those two calls.
     */
    private FileTasksThread.SketchTaskListener repositoryListener = new FileTasksThread.SketchTaskListener() {

        @Override
        public void onDuplicated() {
            refreshGallery();
        }

        @Override
        public void onChanged() {
            refreshGallery();
        }
    };
    /**
     * Bound to the looper of the thread that constructs the fragment; every view holder posts its
     * 500 ms poll here, and onDestroy drops them all.
     */
    private Handler handler = new Handler();

    public GalleryFragment() {
    }

    public static Fragment newInstance() {
        return new GalleryFragment();
    }

    private void launchReviewFlow(ReviewManager reviewManager, ReviewInfo reviewInfo){
        // Called only from the success listener, with the ReviewInfo that request produced.
        reviewManager.launchReviewFlow(requireActivity(), reviewInfo);
    }

    private void onAddSketchClick(View v) {
        CanvasSizeDialogFragment dialogFragment
                = CanvasSizeDialogFragment.newInstance();
        // The dialog answers through onActivityResult with REQUEST_NEW_SKETCH, carrying width and
        // height extras.
        dialogFragment.setTargetFragment(this, REQUEST_NEW_SKETCH);
        dialogFragment.show(this.getParentFragmentManager(), null);
    }

    private void openAppSettings(View v) {
        BitmapUtil.openAppSettings(this, 11);
    }

    private void openGalleryItem(long sketchId) {
        // An id of 0 is rejected, and 0 is also what getLongExtra returns when the pager omits the
        // extra.
        if (sketchId == 0) throw new RuntimeException();
        Intent i = DrawingActivity.createSketchIntent(getContext(), sketchId);
        startActivityForResult(i, REQUEST_OPEN_SKETCH);
    }

    private void openNewSketch(int width, int height) {
        int[] dimensions = new int[]{width, height};
        // Both new and opened sketches answer with REQUEST_OPEN_SKETCH, which can lead to the
        // review prompt.
        Intent intent = DrawingActivity.createDimensionIntent(getContext(), dimensions);
        startActivityForResult(intent, REQUEST_OPEN_SKETCH);
    }

    /**
     * The first call on each new view creates the adapter, whose constructor loads the list. Later
     * calls reload the list and redraw every cell. recyclerView must already be set, so this cannot
     * run before onCreateView.
     */
    private void refreshGallery() {
        if (recyclerView.getAdapter() == null){
            adapter = new GalleryAdapter();
            recyclerView.setAdapter(adapter);
        }else {
            adapter.loadItems();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer from the pager opens the drawing screen for the returned id.
        if (requestCode == REQUEST_GALLERY_ITEM_ACTION && resultCode == Activity.RESULT_OK) {
            Long sketchId = data.getLongExtra("opened_gallery_item_id", 0);
            openGalleryItem(sketchId);
        } else if (requestCode == REQUEST_NEW_SKETCH && resultCode == Activity.RESULT_OK) {
            // Missing extras fall back to -1 and are passed on unchanged to DrawingActivity.
            int width = data.getIntExtra("width", -1);
            int height = data.getIntExtra("height", -1);
            openNewSketch(width, height);
        }else if(requestCode == REQUEST_DELETE_ITEMS){
            if(resultCode != Activity.RESULT_OK) return;
            // Entries are matched to adapter rows by id through GalleryItem.equals, not by
            // instance.
            ArrayList<GalleryItem> items = data.getParcelableArrayListExtra("gallery_items");
            for (GalleryItem item : items) {
                // Removal is queued on the file thread while the row leaves the adapter at once,
                // so the grid updates without waiting for a reload.
                FileTasksThread.getInstance(getContext())
                               .requestRemove(item.getItemId());
                // The index is looked up per item after earlier removals, so positions stay right
                // as rows disappear.
                int itemIndex = adapter.items.indexOf(item);
                adapter.items.remove(itemIndex);
                adapter.notifyItemRemoved(itemIndex);
            }
        } else if (requestCode == REQUEST_OPEN_SKETCH){
            if (resultCode != Activity.RESULT_OK) return;
            // Review is requested only after a sketch returns OK and enough time has been tracked;
            // no failure listener is attached, so a failed request shows nothing.
            if (RateUsTracker.hasSpentEnoughTime(requireContext())){
                final ReviewManager reviewManager
                        = ReviewManagerFactory.create(requireActivity());

                reviewManager.requestReviewFlow()
                        .addOnSuccessListener(reviewInfo -> launchReviewFlow(reviewManager, reviewInfo));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FileTasksThread fileTasksThread
                        = FileTasksThread.getInstance(getContext());
        // Used for share file paths and for the adapter's list.
        itemStore = fileTasksThread.getFileManager();

        selection = new MultiSelector();
        // Keeps selection state in step with the grid: leaving action mode clears it and redraws
        // all cells.
        actionModeCallback = new MultiSelectCallback(selection) {

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                super.onDestroyActionMode(mode);
                // Runs both after an action and when the mode is dismissed, then every cell
                // redraws to hide its sticker.
                selection.clearSelections();
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                ArrayList<GalleryItem> items = new ArrayList<>();
                // Selected positions index into the adapter's current list, so they must be read
                // before anything reloads it.
                for (Integer id : (List<Integer>) selection.getSelectedPositions()) {
                    items.add((GalleryItem) adapter.items.get(id));
                }

                switch (item.getItemId()) {
                    case R.id.delete:
                        ConfirmDeletionDialogFragment dialogFragment
                                = ConfirmDeletionDialogFragment.newInstanceWithItems(items);
                        dialogFragment.setTargetFragment(GalleryFragment.this, REQUEST_DELETE_ITEMS);
                        dialogFragment.show(GalleryFragment.this.getParentFragmentManager(), null);
                        break;

                    case R.id.duplicate:
                        // Duplication runs on the file thread; the listener's onDuplicated
                        // callback then reloads the grid.
                        long[] ids = new long[items.size()];
                        for (int i = 0; i < items.size(); i++) {
                            ids[i] = items.get(i).getItemId();
                        }
                        fileTasksThread.requestDuplicate(ids);
                        break;

                    case R.id.export:

                        // Without the permission, only the request is sent and nothing is
                        // exported; the user must select again after granting.
                        if (!StoragePermissions.hasStoragePermission(requireActivity())){
                            StoragePermissions.requestStoragePermission(requireActivity(),
                                    REQUEST_WRITE_EXTERNAL_STORAGE);
                            break;
                        }

                        long[] sketchIds = new long[items.size()];
                        for (int i = 0; i < items.size(); i++) {
                            sketchIds[i] = items.get(i).getItemId();
                        }
                        fileTasksThread.requestExport(sketchIds);
                        break;
                    case R.id.share:
                        // Shares each sketch's thumbnail file as a PNG content URI from the app's
                        // FileProvider, whose authority is the package name plus a fixed suffix;
                        // the read flag lets the receiving app open them.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("image/png");
                        ArrayList<Uri> sketchUris = new ArrayList<>(items.size());
                        for (GalleryItem galleryItem : items) {
                            Uri imageUri = FileProvider.getUriForFile(getContext(),
                                    getContext().getApplicationContext().getPackageName()
                                            + ".com.dalnono.dalrotec.provider",
                                    new File(itemStore.getThumbnailPath(galleryItem.getItemId())));
                            sketchUris.add(imageUri);
                        }
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sketchUris);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.created_by));
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(shareIntent);
                        break;
                }

                // Every branch ends here, including the permission request, so selection mode is
                // switched off and closing the mode triggers onDestroyActionMode's reset.
                selection.setSelectable(false);
                mode.finish();
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                super.onCreateActionMode(mode, menu);
                mode.getMenuInflater().inflate(R.menu.gallery_action_mode_menu, menu);
                return true;
            }
        };
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The ad view is created per view and destroyed in onDestroy.
        View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        // AdController wraps this view, and onResume resumes it, so onCreateView must run before
        // onResume.
        AdView adView = AdViewFactory.createAdView(requireActivity(),
                "ca-app-pub-0000000000000000/0000000000");

        FrameLayout adViewContainer
                = rootView.findViewById(R.id.adViewContainer);
        adViewContainer.addView(adView);
        adController = new AdController(adView);

        coordinatorLayout = rootView.findViewById(R.id.coordinator_layout);

        FloatingActionButton addSketchButton
                = rootView.findViewById(R.id.add_sketch_button);
        addSketchButton.setOnClickListener(view -> this.onAddSketchClick(view));

        recyclerView
                = rootView.findViewById(R.id.gallery_items_recycler_view);
        RecyclerView.LayoutManager layoutManager
                = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        // Creates the adapter for this new view, and onResume reloads it again right after.
        refreshGallery();
        return rootView;
    }

    @Override
    public void onDestroy(){
        // Stops every pending thumbnail poll so none runs against a destroyed fragment.
        handler.removeCallbacksAndMessages(null);
        adController.destroy();
        super.onDestroy();
    }

    /**
     * Undoes what onResume sets up: the repository listener and rate tracking.
     */
    @Override
    public void onPause() {
        super.onPause();
        FileTasksThread
                .getInstance(getContext())
                .removeListener(repositoryListener);
        RateUsTracker.stopTracking(getContext(), this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQUEST_WRITE_EXTERNAL_STORAGE) return;

        // The snackbar appears only when the permission was denied and the system gives no
        // rationale to show, offering app settings instead.
        if ((grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){

            Snackbar.make(coordinatorLayout,
                    R.string.message_for_storage_write_permissions,
                    Snackbar.LENGTH_LONG)
                    .setAction(R.string.ok, (view) -> openAppSettings(view)).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        FileTasksThread
                .getInstance(getContext())
                .addListener(repositoryListener);
        RateUsTracker.startTracking(this);
        // Reloads so that changes made while the listener was removed still appear.
        refreshGallery();
        adController.resume();
    }

    private class GalleryViewHolder extends SelectableViewHolder
                                    implements View.OnClickListener, View.OnLongClickListener {

        private GalleryItem item;
        private ImageView imageView;
        private ProgressBar progressBar;
        private View selectedSticker;
        private int thumbnailSize;

        /**
         * Reads the item field when it runs, so a holder rebound in the meantime polls its newest
         * item rather than the old one.
         */
        private Runnable reloadRunnable = new Runnable() {
            @Override
            public void run() {
                bind(item);
            }
        };

        private GalleryViewHolder(View itemView) {
            super(itemView, GalleryFragment.this.selection);
            // Clicks and long clicks on the whole cell go to this holder; the progress bar starts
            // hidden until bind sees a pending task.
            itemView.setClickable(true);
            itemView.setOnClickListener(GalleryViewHolder.this);
            itemView.setOnLongClickListener(GalleryViewHolder.this);
            imageView
                = itemView.findViewById(R.id.image_view);
            progressBar
                = itemView.findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.GONE);

            selectedSticker = itemView.findViewById(R.id.selected_sticker);
            // The same drawable serves both modes, since selectedSticker is what shows the
            // selection.
            setSelectionModeBackgroundDrawable(GalleryFragment.this.getResources().getDrawable(R.drawable.bg_unselected_gallery_item, null));
            setDefaultModeBackgroundDrawable(GalleryFragment.this.getResources().getDrawable(R.drawable.bg_unselected_gallery_item, null));

            Point size = new Point();
            GalleryFragment.this.getActivity()
                                     .getWindowManager()
                                     .getDefaultDisplay()
                                     .getSize(size);
            // One third of the display width, so a 1080 px display gives 360 px square thumbnails
            // for the three grid columns.
            thumbnailSize = size.x/3;
        }

        private void bind(GalleryItem item){
            this.item = item;
            if (FileTasksThread.getInstance(GalleryFragment.this.getContext())
                               .isSketchPending(item.getItemId())) {
                // Check again later until the pending file task is done
                handler.postDelayed(reloadRunnable, 500);
                progressBar.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(null);
            }else {
                progressBar.setVisibility(View.GONE);

                // When getContext() returns null the image is not loaded and the sticker is left as
                // it was.
                if(GalleryFragment.this.getContext() == null) return;
                Picasso picasso
                        = Picasso.get();

                // Scaled and centre-cropped to a square so every cell has the same size.
                picasso.load(new File(item.getBitmapPath()))
                    .resize(thumbnailSize, thumbnailSize)
                    .centerCrop()
                    .into(imageView);
                updateSelection();

            }
        }

        private void updateSelection(){
            // Finds the row by item id through indexOf, then checks that position with
            // MultiSelector.
            if(selection.isSelected(adapter.items.indexOf(item), 0L)){
                selectedSticker.setVisibility(View.VISIBLE);
            }else {
                selectedSticker.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // When tapSelection returns true it has handled the tap; otherwise the sketch opens in
            // the pager, which answers with REQUEST_GALLERY_ITEM_ACTION.
            if(!selection.tapSelection(this)){
                Intent intent
                        = GalleryPagerActivity.newIntent(GalleryFragment.this.getContext(), item.getItemId());
                GalleryFragment.this.startActivityForResult(intent, REQUEST_GALLERY_ITEM_ACTION);
            }
            updateSelection();
        }

        @Override
        public boolean onLongClick(View v) {
            // Only the first long press starts the action mode and selects this cell; later long
            // presses are consumed with no effect.
            if (!selection.isSelectable()){
                ((AppCompatActivity) GalleryFragment.this.getActivity()).startSupportActionMode(actionModeCallback);
                selection.setSelectable(true);
                selection.setSelected(this, true);
                updateSelection();
            }
            return true;
        }
    }

    private class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {

        /**
         * Raw list from listSketches, cast to GalleryItem wherever it is read.
         */
        private List items;

        GalleryAdapter(){
            loadItems();
        }

        public void bindItem(GalleryViewHolder holder, int position) {
            holder.bind((GalleryItem) items.get(position));
        }

        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(GalleryFragment.this.getContext());
            return new GalleryViewHolder(layoutInflater.inflate(R.layout.galley_item, parent, false));
        }

        void loadItems(){
            // Replaces the list, and callers must notify the adapter themselves, as refreshGallery
            // does.
            items = itemStore.listSketches();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(GalleryViewHolder holder, int position) {
            bindItem(holder, position);
        }
    }
}
