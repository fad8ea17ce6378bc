/*
 * Parcelable holder for editing options: a list of integer limits and an auto-selected index that
 * defaults to -1. The Parcel constructor and writeToParcel must read and write the two fields in
 * the same order, list first and then the int.
 */
package me.alnerix.imaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BaseEditConfig implements Parcelable {

    public static final Parcelable.Creator<BaseEditConfig> CREATOR = new Parcelable.Creator<BaseEditConfig>() {
        @Override
        public BaseEditConfig createFromParcel(Parcel source) {
            return new BaseEditConfig(source);
        }

        @Override
        public BaseEditConfig[] newArray(int size) {
            return new BaseEditConfig[size];
        }
    };
    /**
     * 限制选项列表
     */
    private List<Integer> limits;

    /**
     * 自动选中的选项索引
     */
    private int autoSelected = -1;

    public BaseEditConfig() {

    }


    /**
     * A fresh list is created because readList adds the parcel's items into an existing list.
     * Changing the read order here without changing writeToParcel would misread the int.
     */
    protected BaseEditConfig(Parcel in) {
        this.limits = new ArrayList<>();
        in.readList(this.limits, Integer.class.getClassLoader());
        this.autoSelected = in.readInt();
    }

    /**
     * When limits is unset, this returns a new empty list each call. Adding to that list stores
     * nothing; use setLimits instead.
     */
    public List<Integer> getLimits() {
        if (limits != null) {
            return limits;
        }
        return new ArrayList<>();
    }

    public void setLimits(List<Integer> limits) {
        this.limits = limits;
    }

    public int getAutoSelected() {
        return autoSelected;
    }

    public void setAutoSelected(int autoSelected) {
        this.autoSelected = autoSelected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.limits);
        dest.writeInt(this.autoSelected);
    }

}
