/*
 * Stand-in for QMUI's QMUITipDialog: QMUI 1.x, built on the support library this app uses, is not
 * served here. A plain loading dialog: a spinner above the tip word.
 */
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class QMUITipDialog extends Dialog {

    public QMUITipDialog(Context context) {
        super(context);
    }

    public static class Builder {

        /**
         * QMUI's Builder also defines ICON_TYPE_NOTHING, SUCCESS, FAIL and INFO; only the loading
         * type exists here.
         */
        public static final int ICON_TYPE_LOADING = 1;

        private final Context context;
        private CharSequence tipWord;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Only the loading icon is drawn.
         */
        public Builder setIconType(int iconType) {
            return this;
        }

        public Builder setTipWord(CharSequence tipWord) {
            this.tipWord = tipWord;
            return this;
        }

        public QMUITipDialog create() {
            QMUITipDialog dialog = new QMUITipDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);
            layout.setBackgroundColor(Color.parseColor("#CC000000"));
            layout.addView(new ProgressBar(context));
            TextView word = new TextView(context);
            word.setTextColor(Color.WHITE);
            word.setText(tipWord);
            layout.addView(word);
            dialog.setContentView(layout);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return dialog;
        }
    }
}
