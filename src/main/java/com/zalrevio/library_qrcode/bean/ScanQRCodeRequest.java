package com.zalrevio.library_qrcode.bean;

/**
 * Holds scan-screen settings: a prompt text with a non-empty default, and whether the flash switch
 * is shown, which is off by default.
 */
public class ScanQRCodeRequest {
    private String title = "将二维码放入框内，即可自动扫描";
    private boolean isFlashSwitchShow;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isFlashSwitchShow() {
        return isFlashSwitchShow;
    }

    public void setFlashSwitchShow(boolean flashSwitchShow) {
        isFlashSwitchShow = flashSwitchShow;
    }
}
