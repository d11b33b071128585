/*
 * Purchase record that can travel between Android components as a Parcelable: two int ids, a
 * business code and name, a sale name, three long date values and an int enable value.
 * writeToParcel writes two ints, three strings, three longs and one int, and the Parcel
 * constructor reads them back in that same order. CREATOR rebuilds instances through that
 * constructor, and without setters the fields keep their constructed values.
 */
package com.talnoria.memorizetraining.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PurchaseParcelable implements Parcelable {
    private int id;
    private int saleInfoID;
    private String bizCode;
    private String bizName;
    private String saleName;
    /**
     * nowDate, startDate and endDate are written with writeLong and read with readLong; this class
     * never compares them.
     */
    private long nowDate;
    private long startDate;
    private long endDate;
    private int enable;

    /**
     * Reads in writeToParcel's order; swapping two reads of the same type, such as startDate and
     * endDate, would load wrong values silently rather than fail.
     */
    public PurchaseParcelable(Parcel in) {
        this.id = in.readInt();
        this.saleInfoID = in.readInt();
        this.bizCode = in.readString();
        this.bizName = in.readString();
        this.saleName = in.readString();
        this.nowDate = in.readLong();
        this.startDate = in.readLong();
        this.endDate = in.readLong();
        this.enable = in.readInt();
    }

    public PurchaseParcelable(int id, int saleInfoID, String bizCode, String bizName, String saleName, long nowDate, long startDate, long endDate, int enable) {
        this.id = id;
        this.saleInfoID = saleInfoID;
        this.bizCode = bizCode;
        this.bizName = bizName;
        this.saleName = saleName;
        this.nowDate = nowDate;
        this.startDate = startDate;
        this.endDate = endDate;
        this.enable = enable;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(saleInfoID);
        dest.writeString(bizCode);
        dest.writeString(bizName);
        dest.writeString(saleName);
        dest.writeLong(nowDate);
        dest.writeLong(startDate);
        dest.writeLong(endDate);
        dest.writeInt(enable);
    }

    public static final Parcelable.Creator<PurchaseParcelable> CREATOR  = new Parcelable.Creator<PurchaseParcelable>() {
        @Override
        public PurchaseParcelable createFromParcel(Parcel source) {
            return new PurchaseParcelable(source);
        }

        @Override
        public PurchaseParcelable[] newArray(int size) {
            return new PurchaseParcelable[size];
        }
    };

    public int getId() {
        return id;
    }

    public int getSaleInfoID() {
        return saleInfoID;
    }

    public String getBizCode() {
        return bizCode;
    }

    public String getBizName() {
        return bizName;
    }

    public String getSaleName() {
        return saleName;
    }

    public long getNowDate() {
        return nowDate;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public int getEnable() {
        return enable;
    }
}
