/*
 * Describes how to open the camera: a source type string choosing photo or video, plus a config
 * for each, carried as a Parcelable. The getters supply defaults: an empty or unknown type means
 * photo, a missing config means a fresh one, and a non-positive duration means 10. The nested
 * configs are written as Parcelables inside the outer parcel, so each class's write order and read
 * order must agree.
 */
package com.zalrevio.library_photo.option;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.library_photo.util.CommonUtils;

import me.alnerix.imaging.BaseEditConfig;

public class OpenCameraOption implements Parcelable {

    private String sourceType; // 启动相机类型，默认为{@link SourceType#photo}
    private PhotoConfig photoConfig; // 如果是photo的配置信息
    private VideoConfig videoConfig; // 如果是video的配置信息

    public SourceType getSourceType() {
        // A null or empty type falls back to photo. A value matching no constant, such as "Video"
        // (valueOf is case-sensitive), does too, while "video" gives SourceType.video.
        if(CommonUtils.isEmpty(sourceType)) {
            return SourceType.photo;
        }
        try {
            return SourceType.valueOf(sourceType);
        } catch (IllegalArgumentException e) {
            return SourceType.photo;
        }
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public PhotoConfig getPhotoConfig() {
        // A fresh default is returned but not stored, so changes to it are lost unless passed to
        // setPhotoConfig; the same holds for getVideoConfig.
        return photoConfig == null ? new PhotoConfig() : photoConfig;
    }

    public void setPhotoConfig(PhotoConfig photoConfig) {
        this.photoConfig = photoConfig;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig == null ? new VideoConfig() : videoConfig;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public OpenCameraOption() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order type, photo config, video config, and read in that order
        // below. Null configs read back as null, and the getters replace them.
        dest.writeString(this.sourceType);
        dest.writeParcelable(this.photoConfig, flags);
        dest.writeParcelable(this.videoConfig, flags);
    }

    protected OpenCameraOption(Parcel in) {
        this.sourceType = in.readString();
        // Each nested class's own class loader is used so that its CREATOR can be found while
        // reading.
        this.photoConfig = in.readParcelable(PhotoConfig.class.getClassLoader());
        this.videoConfig = in.readParcelable(VideoConfig.class.getClassLoader());
    }

    public static final Creator<OpenCameraOption> CREATOR = new Creator<OpenCameraOption>() {
        @Override
        public OpenCameraOption createFromParcel(Parcel source) {
            return new OpenCameraOption(source);
        }

        @Override
        public OpenCameraOption[] newArray(int size) {
            return new OpenCameraOption[size];
        }
    };

    public enum SourceType {
        photo, video
    }

    public static class PhotoConfig extends BaseEditConfig implements Parcelable{

        /** 是否支持编辑 **/
        private boolean edit = false;

        public PhotoConfig() {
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
            super.writeToParcel(dest, flags);
            // The edit byte follows the inherited fields, which matches super(in) followed by
            // readByte in the constructor.
            dest.writeByte(this.edit ? (byte) 1 : (byte) 0);
        }

        protected PhotoConfig(Parcel in) {
            super(in);
            this.edit = in.readByte() != 0;
        }

        public static final Creator<PhotoConfig> CREATOR = new Creator<PhotoConfig>() {
            @Override
            public PhotoConfig createFromParcel(Parcel source) {
                return new PhotoConfig(source);
            }

            @Override
            public PhotoConfig[] newArray(int size) {
                return new PhotoConfig[size];
            }
        };
    }

    public static class VideoConfig implements Parcelable {

        /** 视频录制的最大时长 **/
        private int recordDuration = 10;

        public VideoConfig() {
        }

        public int getRecordDuration() {
            // Zero or negative stored values read as the default, so after setRecordDuration(-5)
            // this still returns 10.
            return recordDuration <= 0 ? 10 : recordDuration;
        }

        public void setRecordDuration(int recordDuration) {
            this.recordDuration = recordDuration;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The raw field is parceled, so a non-positive duration survives the trip and is
            // replaced only when read through the getter.
            dest.writeInt(this.recordDuration);
        }

        protected VideoConfig(Parcel in) {
            this.recordDuration = in.readInt();
        }

        public static final Creator<VideoConfig> CREATOR = new Creator<VideoConfig>() {
            @Override
            public VideoConfig createFromParcel(Parcel source) {
                return new VideoConfig(source);
            }

            @Override
            public VideoConfig[] newArray(int size) {
                return new VideoConfig[size];
            }
        };
    }
}
