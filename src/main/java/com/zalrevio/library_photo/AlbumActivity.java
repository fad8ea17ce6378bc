/*
 * Loads image ids from MediaStore once in onCreate and turns them into content uris for a grid of
 * square cells a third of the screen wide. Taps toggle uris in a separate picks list. Every change
 * goes through update, which relabels and enables the done button and redraws the grid so the
 * dimming follows the picks. Done returns the picks as ClipData, with the first one also set as
 * the intent's data.
 */
package com.zalrevio.library_photo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own album: lists the device's images, newest first, and lets the user pick up to
 * EXTRA_MAX of them. The picks come back as the result's ClipData, in the order picked.
 */
public class AlbumActivity extends Activity {

    /**
     * Intent extra for the pick limit; openAlbum in ImagePickerImpl sets it to the number of
     * destination paths.
     */
    public static final String EXTRA_MAX = "max";

    private final List<Uri> images = new ArrayList<>();
    private final List<Uri> picked = new ArrayList<>();
    private int max;
    private Button done;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity);
        // A missing, zero or negative extra becomes 1, so at least one pick is always allowed.
        max = Math.max(1, getIntent().getIntExtra(EXTRA_MAX, 1));
        Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The query runs on the main thread; a null cursor leaves the list empty and the grid
        // blank.
        try (Cursor cursor = getContentResolver().query(media, new String[]{MediaStore.Images.Media._ID},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                images.add(ContentUris.withAppendedId(media, cursor.getLong(0)));
            }
        }
        // Cell side in pixels: a 1080-pixel-wide screen gives 360-pixel squares.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused as is, so its size, scale type and alpha are all set
                // again below.
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(AlbumActivity.this);
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // A picked image shows dimmed.
                view.setAlpha(picked.contains(images.get(position)) ? 0.4f : 1f);
                // Glide loads into the view asynchronously and replaces whatever a recycled view
                // was showing.
                Glide.with(AlbumActivity.this).load(images.get(position)).into(view);
                return view;
            }
        };
        GridView grid = findViewById(R.id.album_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(images.get(position)));
        done = findViewById(R.id.album_done);
        done.setOnClickListener(v -> finishWithPicks());
        // Called only after both done and adapter are assigned, because update uses both.
        update();
    }

    private void toggle(Uri image) {
        // remove returns true when the image was already picked, which unpicks it; otherwise it is
        // added only below the limit. With max 3 and three picks, tapping a fourth image changes
        // nothing.
        if (!picked.remove(image) && picked.size() < max) {
            picked.add(image);
        }
        update();
    }

    private void update() {
        done.setText("完成(" + picked.size() + "/" + max + ")");
        // Done is disabled while nothing is picked, which is what lets finishWithPicks read
        // picked.get(0) without a check.
        done.setEnabled(!picked.isEmpty());
        adapter.notifyDataSetChanged();
    }

    private void finishWithPicks() {
        ClipData clip = ClipData.newRawUri(null, picked.get(0));
        for (int i = 1; i < picked.size(); i++) {
            clip.addItem(new ClipData.Item(picked.get(i)));
        }
        // The first pick also goes into getData for callers that read only that; ImagePickerImpl
        // reads ClipData first, so it is not counted twice.
        Intent data = new Intent().setData(picked.get(0));
        data.setClipData(clip);
        setResult(RESULT_OK, data);
        finish();
    }
}
