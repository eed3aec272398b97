/*
 * Carries one sketch's id and bitmap file path between screens as a Parcelable, so lists of them
 * can travel in Intent extras. Equality and hashing use only the id, which may be null.
 */
package com.dalnono.dalrotec;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class GalleryItem implements Parcelable {

    /**
     * Required by Parcelable, and it rebuilds each item through the Parcel constructor, as
     * getParcelableArrayListExtra does.
     */
    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel in) {
            return new GalleryItem(in);
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };

    private Long itemId;
    private String bitmapPath;

    public GalleryItem(Long itemId, String bitmapPath) {
        this.itemId = itemId;
        this.bitmapPath = bitmapPath;
    }

    String getBitmapPath() {
        return bitmapPath;
    }

    public Long getItemId() {
        return itemId;
    }

    /**
     * Items are the same sketch when their ids match, so a list reloaded from storage still finds
     * an item passed around before the reload.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof GalleryItem && Objects.equals(itemId, ((GalleryItem) o).itemId);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone to stay consistent with equals, so a null id hashes to 0.
        return Objects.hashCode(itemId);
    }

    @Override
    public String toString() {
        return "GalleryItem{" +
                "mId='" + itemId + '\'' +
                ", mBitmapPath='" + bitmapPath + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A marker byte records whether the id is null: id 7 writes 1, then 7, then the path,
        // while a null id writes only 0 and the path.
        if (this.itemId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.itemId);
        }
        dest.writeString(this.bitmapPath);
    }

    protected GalleryItem(Parcel in) {
        // Reads in the same order writeToParcel wrote them: marker, optional id, then path.
        if (in.readByte() == 0) {
            this.itemId = null;
        } else {
            this.itemId = in.readLong();
        }
        this.bitmapPath = in.readString();
    }
}
