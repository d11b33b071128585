/*
 * Banner record holding a type, an image URL, a link URL and an order value, which can be passed
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor handle the
 * four fields in the same order: int, string, string, int. CREATOR rebuilds instances through that
 * constructor, and there are no setters.
 */
package com.talnoria.memorizetraining.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BannerParcelable implements Parcelable {
    private int type;
    private String imgURL;
    private String linkURL;
    private int order;

    /**
     * Must read the fields in exactly the order writeToParcel writes them; any mismatch shifts
     * every later value.
     */
    public BannerParcelable(Parcel in) {
        this.type = in.readInt();
        this.imgURL = in.readString();
        this.linkURL = in.readString();
        this.order = in.readInt();
    }

    public BannerParcelable(int type, String imgURL, String linkURL, int order) {
        this.type = type;
        this.imgURL = imgURL;
        this.linkURL = linkURL;
        this.order = order;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(imgURL);
        dest.writeString(linkURL);
        dest.writeInt(order);
    }

    public static final Parcelable.Creator<BannerParcelable> CREATOR  = new Parcelable.Creator<BannerParcelable>() {
        @Override
        public BannerParcelable createFromParcel(Parcel source) {
            return new BannerParcelable(source);
        }

        @Override
        public BannerParcelable[] newArray(int size) {
            return new BannerParcelable[size];
        }
    };

    public int getType() {
        return type;
    }

    public String getImgURL() {
        return imgURL;
    }

    public String getLinkURL() {
        return linkURL;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return "type: "+type+", imgURL: "+imgURL+", linkURL: "+linkURL+", order: "+order;
    }
}
