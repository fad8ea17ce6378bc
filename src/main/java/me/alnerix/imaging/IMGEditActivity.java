/*
 * Reads the source path, dest path and config from the intent, decodes the source with the screen
 * size as bounds, and hands the bitmap to IMGView. Every button goes through onClick: doodle
 * toggles drawing, rotate turns the image, and done takes the bitmap out of the view and saves it.
 * Cancel and back finish with RESULT_CANCELED. A save that returns a path finishes with RESULT_OK
 * and that path under EXTRA_DEST.
 */
package me.alnerix.imaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.List;

import me.alnerix.imaging.utils.IMGDecodeTask;
import me.alnerix.imaging.utils.IMGSaveTask;
import me.alnerix.imaging.utils.OnTaskCallback;
import me.alnerix.imaging.view.IMGView;

/**
 * The image editor: opens the source image, offers the modes that the config's limits allow
 * (doodle and rotate; empty limits allow both), and saves the result as a JPEG at the dest path
 * with the source's EXIF. Back cancels, and so does a save that can't write the dest path.
 */
public class IMGEditActivity extends Activity implements View.OnClickListener {

    public static final String EXTRA_SRC = "src_path";
    public static final String EXTRA_DEST = "dest_path";
    public static final String EXTRA_CONFIG = "config";

    /**
     * Compared against the config's limits and its auto-selected mode.
     */
    public static final int MODE_DOODLE = 0;
    public static final int MODE_ROTATE = 1;

    private IMGView imageView;
    private View doodleButton;
    private String src;
    private String dest;

    public static Intent createIntent(Context context, String src, String dest, BaseEditConfig config) {
        return new Intent(context, IMGEditActivity.class)
                .putExtra(EXTRA_SRC, src)
                .putExtra(EXTRA_DEST, dest)
                .putExtra(EXTRA_CONFIG, config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.img_edit_activity);
        src = getIntent().getStringExtra(EXTRA_SRC);
        dest = getIntent().getStringExtra(EXTRA_DEST);
        BaseEditConfig config = getIntent().getParcelableExtra(EXTRA_CONFIG);
        // A missing config falls back to defaults, so later calls on edit need no null checks.
        final BaseEditConfig edit = config == null ? new BaseEditConfig() : config;
        imageView = findViewById(R.id.image_canvas);
        doodleButton = findViewById(R.id.btn_doodle);
        View rotateButton = findViewById(R.id.btn_rotate);
        List<Integer> limits = edit.getLimits();
        // Empty limits show both buttons; otherwise a button shows only if its mode is listed,
        // e.g. limits [1] hide doodle and show rotate.
        doodleButton.setVisibility(limits.isEmpty() || limits.contains(MODE_DOODLE) ? View.VISIBLE : View.GONE);
        rotateButton.setVisibility(limits.isEmpty() || limits.contains(MODE_ROTATE) ? View.VISIBLE : View.GONE);
        // All four buttons share this activity as listener, and onClick tells them apart by view
        // id.
        for (View button : new View[]{doodleButton, rotateButton, findViewById(R.id.btn_done), findViewById(R.id.btn_cancel)}) {
            button.setOnClickListener(this);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        new IMGDecodeTask(src, metrics.widthPixels, metrics.heightPixels, new OnTaskCallback<Bitmap>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onEnd(Bitmap bitmap) {
                // A null bitmap means decoding failed, so the editor cancels rather than show an
                // empty canvas.
                if (bitmap == null) {
                    onBackPressed();
                    return;
                }
                imageView.setImage(bitmap);
                // The mode chosen on opening acts as a tap on its button.
                if (edit.getAutoSelected() == MODE_DOODLE && doodleButton.getVisibility() == View.VISIBLE) {
                    onClick(doodleButton);
                } else if (edit.getAutoSelected() == MODE_ROTATE && rotateButton.getVisibility() == View.VISIBLE) {
                    // So an auto-selected rotate turns the image 90 degrees once when it opens.
                    onClick(rotateButton);
                }
            }
        }).execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_doodle) {
            // The button's selected state follows the view's flag, so it mirrors whether doodling
            // is on.
            imageView.setDoodle(!imageView.isDoodle());
            doodleButton.setSelected(imageView.isDoodle());
        } else if (id == R.id.btn_rotate) {
            imageView.rotate();
        } else if (id == R.id.btn_done) {
            // takeImage empties the view, so a second done tap while the save runs gets null here
            // and does not save twice.
            Bitmap edited = imageView.takeImage();
            if (edited == null) {
                return;
            }
            new IMGSaveTask(src, dest, edited, new OnTaskCallback<String>() {
                @Override
                public void onBegin() {
                }

                @Override
                public void onEnd(String path) {
                    if (path == null) {
                        onBackPressed();
                        return;
                    }
                    // The saved path comes back under the same key the starting intent used for
                    // the dest path.
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEST, path));
                    finish();
                }
            }).execute();
        } else if (id == R.id.btn_cancel) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Cancel, a failed decode and a failed save all end here, with RESULT_CANCELED and no
        // data.
        setResult(RESULT_CANCELED);
        finish();
    }
}
