package com.dalnono.dalrotec;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.io.File;

import app.storage.FileManager;
import app.storage.FileTasksThread;

/**
 * Full-size view of one sketch. The host context must implement OnImageClickListener.
 */
public class GalleryImageFragment extends Fragment {

    /**
     * The argument is written by newInstance and read back in onCreate under this same key.
     */
    private static final String ARG_GALLERY_ITEM_ID = "galley_item_id";

    private GalleryItem galleryItem;
    private ImageView imageView;
    private ProgressBar progressBar;
    private Handler handler;
    private OnImageClickListener listener;

    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            loadImage();
        }
    };

    public GalleryImageFragment() {
    }

    public static GalleryImageFragment newInstance(long galleryItemId) {
        Bundle args = new Bundle();
        args.putLong(ARG_GALLERY_ITEM_ID, galleryItemId);
        GalleryImageFragment fragment = new GalleryImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Polls every 500 ms while a file task on the sketch is pending, then loads the full bitmap
     * with no resize. It needs the views from onCreateView and the item from onCreate.
     */
    private void loadImage(){
        if (FileTasksThread.getInstance(getContext())
                .isSketchPending(galleryItem.getItemId())){
            // Check again later until the pending file task is done
            handler.postDelayed(reloadRunnable, 500);
            progressBar.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(null);
        }else {
            progressBar.setVisibility(View.GONE);
            Picasso picasso
                    = Picasso.get();

            picasso.load(new File(galleryItem.getBitmapPath()))
                    .into(imageView);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host does not implement OnImageClickListener.
        listener = (OnImageClickListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        long itemId = getArguments().getLong(ARG_GALLERY_ITEM_ID);
        FileManager fileManager
                = FileTasksThread.getInstance(getContext()).getFileManager();
        galleryItem = fileManager.getThumbnailItem(itemId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image, container, false);
        imageView = rootView.findViewById(R.id.image_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against clicks arriving after onDetach has cleared the listener.
                if (listener != null) listener.onImageClick();
            }
        });

        progressBar = rootView.findViewById(R.id.progress_bar);
        // Runs only after both views are found, because loadImage touches them.
        loadImage();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        handler.removeCallbacks(reloadRunnable);
    }

    interface OnImageClickListener{
        void onImageClick();
    }
}
