/*
 * Hosts a camera QR scanner in a ZXingView and returns the outcome to the caller as an activity
 * result. A decode gives RESULT_OK with the text under the RESULT extra; a camera error or a tap
 * on the scan-fail link gives RESULT_FAIL; back gives RESULT_CANCEL. Callers build the launch
 * intent with generateStartIntent, and onCreate reads its tip and flash extras after views are
 * bound and listeners attached. The camera runs from onStart to onStop, and the view is released
 * in onDestroy.
 */
package com.zalrevio.library_qrcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

/**
 * @Description 扫码界面
 */
public class QRCodeActivity extends AppCompatActivity implements QRCodeView.Delegate {
    /**
     * Inside this class these codes hide Activity.RESULT_OK (-1), so callers must compare the
     * returned code against QRCodeActivity.RESULT_OK, not the platform constant.
     */
    public static final int RESULT_OK = 100;
    public static final int RESULT_CANCEL = 101;
    public static final int RESULT_FAIL = 102;

    private static final String TIP = "tip";
    private static final String FLASH = "flash";
    public static final String RESULT = "result";

    private ZXingView zxingView;
    private ImageView backBtn;
    private TextView scanFail;
    private CheckBox flashToggle;

    public static Intent generateStartIntent(Context context, String tip, boolean showFlash) {
        return new Intent(context, QRCodeActivity.class)
                .putExtra(TIP, tip)
                .putExtra(FLASH, showFlash)
                ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        initView();
        addListener();
        // A missing or empty tip leaves the scan box's own tip text in place, and a missing flash
        // extra hides the toggle.
        String tip = getIntent().getStringExtra(TIP);
        boolean showFlash = getIntent().getBooleanExtra(FLASH, false);
        if (!TextUtils.isEmpty(tip)) {
            zxingView.getScanBoxView().setTipText(tip);
        }
        // INVISIBLE rather than GONE keeps the toggle's space in the layout.
        flashToggle.setVisibility(showFlash ? View.VISIBLE : View.INVISIBLE);
        // setFlags replaces the whole flag set with underline only, which is why anti-aliasing is
        // turned back on in the next line.
        scanFail.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        scanFail.getPaint().setAntiAlias(true);
    }

    private void initView() {
        zxingView = findViewById(R.id.zxing_view);
        backBtn = findViewById(R.id.back_btn);
        scanFail = findViewById(R.id.scan_fail);
        flashToggle = findViewById(R.id.flash_toggle);
    }

    private void addListener() {
        zxingView.setDelegate(this);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        scanFail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the link takes the same exit as a camera error, returning RESULT_FAIL.
                onScanQRCodeOpenCameraError();
            }
        });
        flashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    zxingView.openFlashlight();
                } else {
                    zxingView.closeFlashlight();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started on every onStart because onStop stops the camera, so coming back to the screen
        // resumes scanning.
        zxingView.startCamera();
        zxingView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        if (zxingView != null) {
            zxingView.stopCamera();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (zxingView != null) {
            zxingView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Intent data = new Intent();
        data.putExtra(RESULT, result);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        Log.d("QRCodeActivity", "isDark:" + isDark);
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        setResult(RESULT_FAIL);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, which finishes the activity, so the caller
        // receives RESULT_CANCEL.
        setResult(RESULT_CANCEL);
        super.onBackPressed();
    }
}
