package com.zalrevio.plugin.mphoto.widget;

import android.graphics.Bitmap;

/**
 * Makes the requests for a cut of the camera preview that the camera SDK answers.
 */
public class PositionPreviewFactory {

    /**
     * x 0 asks for the preview's whole height, any other x for a strip of one twelfth of it.
     */
    public static PositionPreview create(int x, boolean save) {
        return new PositionPreview(x, save);
    }

    public static class PositionPreview {

        private final int x;
        private final boolean save;
        private Bitmap bitmap;

        PositionPreview(int x, boolean save) {
            this.x = x;
            this.save = save;
        }

        public int getX() {
            return x;
        }

        /**
         * True when the whole frame is to be handed on as well.
         */
        public boolean isSave() {
            return save;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
}
