/*
 * Album-opening options that add a custom-mode flag and an edit flag to the inherited editing
 * config, and travel as a Parcelable.
 */
package com.zalrevio.library_photo.option;

import android.os.Parcel;
import android.os.Parcelable;

import me.alnerix.imaging.BaseEditConfig;

/**
 * Description：打开相册的配置项
 */
public class OpenAlbumOption extends BaseEditConfig implements Parcelable {

    /** 是否选择自定义相册的模式，如果是则采用自定义相册的方式进行处理 */
    private boolean customMode = false;
    /** 是否支持编辑 **/
    private boolean edit = false;

    public OpenAlbumOption() {
    }

    public boolean isCustomMode() {
        return customMode;
    }

    public void setCustomMode(boolean customMode) {
        this.customMode = customMode;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields go first, then each flag as one byte, 1 for true. The Parcel
        // constructor must read them in this same order after super(in).
        super.writeToParcel(dest, flags);
        dest.writeByte(this.customMode ? (byte) 1 : (byte) 0);
        dest.writeByte(this.edit ? (byte) 1 : (byte) 0);
    }

    protected OpenAlbumOption(Parcel in) {
        super(in);
        // Any non-zero byte reads back as true.
        this.customMode = in.readByte() != 0;
        this.edit = in.readByte() != 0;
    }

    public static final Creator<OpenAlbumOption> CREATOR = new Creator<OpenAlbumOption>() {
        @Override
        public OpenAlbumOption createFromParcel(Parcel source) {
            return new OpenAlbumOption(source);
        }

        @Override
        public OpenAlbumOption[] newArray(int size) {
            return new OpenAlbumOption[size];
        }
    };
}
