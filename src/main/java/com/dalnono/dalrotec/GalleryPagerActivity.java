/*
 * Lists the stored sketches once at creation and shows each as a GalleryImageFragment built from
 * the item's id. The starting page comes from the launch intent only on a fresh start; after
 * recreation the pager restores its own position. One items list serves the adapter, the start
 * lookup and the tap result, so its order decides which sketch each page shows.
 */
package com.dalnono.dalrotec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import app.storage.FileTasksThread;

/**
 * Saved sketches at full size, one per page, opened on the tapped one. Tapping the image returns
 * the shown sketch's id as "opened_gallery_item_id".
 */
public class GalleryPagerActivity extends AppCompatActivity
        implements GalleryImageFragment.OnImageClickListener {

    private static final String EXTRA_GALLERY_ITEM_ID = "gallery_item_id";

    private List<GalleryItem> items;
    private ViewPager viewPager;

    public static Intent newIntent(Context context, long galleryItemId) {
        Intent intent = new Intent(context, GalleryPagerActivity.class);
        intent.putExtra(EXTRA_GALLERY_ITEM_ID, galleryItemId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_pager);

        items = FileTasksThread.getInstance(this).getFileManager().listSketches();
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return GalleryImageFragment.newInstance(items.get(position).getItemId());
            }

            @Override
            public int getCount() {
                return items.size();
            }
        });
        if (savedInstanceState == null) {
            // A missing extra gives 0. The page index comes from items.indexOf on a probe item
            // with this id; passing false jumps there without animation.
            long itemId = getIntent().getLongExtra(EXTRA_GALLERY_ITEM_ID, 0);
            viewPager.setCurrentItem(items.indexOf(new GalleryItem(itemId, null)), false);
        }
    }

    @Override
    public void onImageClick() {
        Intent data = new Intent();
        // The cast stores the extra as a long, whatever type getItemId returns.
        data.putExtra("opened_gallery_item_id", (long) items.get(viewPager.getCurrentItem()).getItemId());
        setResult(RESULT_OK, data);
        finish();
    }
}
