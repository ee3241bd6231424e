/*
 * Holds a tag's id and name and writes them to a Parcel as two strings, id first.
 */
package com.welmenex.irib.market.models;

import android.os.Parcel;
import android.os.Parcelable;

/** A genre or tag of a product: its id (a list filter value) and its name. */
public class ProductTag implements Parcelable {
    public String id;
    public String name;

    public ProductTag(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProductTag> CREATOR = new Creator<ProductTag>() {
        @Override
        public ProductTag createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString is the id and the
            // second is the name, matching the write order.
            return new ProductTag(in.readString(), in.readString());
        }

        @Override
        public ProductTag[] newArray(int size) {
            return new ProductTag[size];
        }
    };
}
