/*
 * Carries a list of source and destination image path pairs, plus an editing config, between
 * Android components as a Parcelable. The path list is written first and the config second, and
 * the Parcel constructor reads them back in that order. Getters return fresh default values
 * instead of null for unset fields, and PathGroup can check a pair before it is used.
 */
package com.zalrevio.library_photo.option;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.library_photo.util.Checker;
import com.zalrevio.library_photo.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.BaseEditConfig;

public class EditImageOption implements Parcelable {

    private List<PathGroup> pathGroups;

    private BaseEditConfig option;

    public List<PathGroup> getPathGroups() {
        // An unset list yields a new empty list that is not stored, so items added to it are lost;
        // call setPathGroups to keep them.
        return pathGroups == null ? new ArrayList<>() : pathGroups;
    }

    public void setPathGroups(List<PathGroup> pathGroups) {
        this.pathGroups = pathGroups;
    }

    public BaseEditConfig getOption() {
        // An unset config yields a new default config that is not stored, so changes to it are
        // lost unless passed to setOption.
        return option == null ? new BaseEditConfig() : option;
    }

    public void setOption(BaseEditConfig option) {
        this.option = option;
    }

    public EditImageOption() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor: the typed list first, then the config.
        dest.writeTypedList(this.pathGroups);
        dest.writeParcelable(this.option, flags);
    }

    protected EditImageOption(Parcel in) {
        // A null list written by writeTypedList comes back as null, which getPathGroups turns into
        // an empty list.
        this.pathGroups = in.createTypedArrayList(PathGroup.CREATOR);
        this.option = in.readParcelable(BaseEditConfig.class.getClassLoader());
    }

    public static final Creator<EditImageOption> CREATOR = new Creator<EditImageOption>() {
        @Override
        public EditImageOption createFromParcel(Parcel source) {
            return new EditImageOption(source);
        }

        @Override
        public EditImageOption[] newArray(int size) {
            return new EditImageOption[size];
        }
    };


    public static class PathGroup implements Parcelable{

        private String srcPath;
        private String destPath;

        public String getSrcPath() {
            // Raw paths are stored and parceled unchanged. Only the getters pass them through
            // CommonUtils.parsePath, so checkValid works on the parsed forms.
            return CommonUtils.parsePath(srcPath);
        }

        public void setSrcPath(String srcPath) {
            this.srcPath = srcPath;
        }

        public String getDestPath() {
            return CommonUtils.parsePath(destPath);
        }

        public void setDestPath(String destPath) {
            this.destPath = destPath;
        }

        public PathGroup() {
        }

        /**
         * 检查有效性
         * @return 返回null表示是有效的，返回非空表示无效，会返回错误信息
         */
        public String checkValid() {
            // Checks stop at the first failure: first an empty src or dest, then a src path that
            // Checker.isValidPath rejects. A null result means the pair passed.
            String src = getSrcPath();
            String dest = getDestPath();
            if (CommonUtils.isEmpty(src) || CommonUtils.isEmpty(dest)) {
                return "srcPath或destPath不能为空";
            }
            if (!Checker.isValidPath(src)) {
                return "srcPath文件不存在";
            }
            Checker.checkValid(dest);
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Both raw strings are written src then dest and read back in the same order by the
            // constructor below.
            dest.writeString(this.srcPath);
            dest.writeString(this.destPath);
        }

        protected PathGroup(Parcel in) {
            this.srcPath = in.readString();
            this.destPath = in.readString();
        }

        public static final Creator<PathGroup> CREATOR = new Creator<PathGroup>() {
            @Override
            public PathGroup createFromParcel(Parcel source) {
                return new PathGroup(source);
            }

            @Override
            public PathGroup[] newArray(int size) {
                return new PathGroup[size];
            }
        };
    }
}
