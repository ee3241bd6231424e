package com.welmenex.irib.market.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Filter set of a product list. Each field goes to the server under the key at the same index of
 * paramKeys; deep links use the same names as query parameters.
 */
public class ListParams implements Parcelable {
    public static final String[] paramKeys = {"source", "category", "genre", "query", "country", "sort", "purchases",
            "year", "language", "director", "actor", "person", "tag", "collection", "provider", "favorite", "pack"};

    public String source, category, genre, query, country, sort, purchases, year, language, director, actor, person,
            tag, collection, providerId, favorite, packId;

    public ListParams() {
    }

    public ListParams(Parcel in) {
        String[] v = in.createStringArray();
        source = v[0]; category = v[1]; genre = v[2]; query = v[3]; country = v[4]; sort = v[5]; purchases = v[6];
        year = v[7]; language = v[8]; director = v[9]; actor = v[10]; person = v[11]; tag = v[12];
        collection = v[13]; providerId = v[14]; favorite = v[15]; packId = v[16];
    }

    /** Puts the value under key unless it is null or empty, so unset filters are not sent. */
    public void addParam(HashMap<String, String> params, String key, String value) {
        if (value != null && !value.isEmpty())
            params.put(key, value);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{source, category, genre, query, country, sort, purchases, year, language,
                director, actor, person, tag, collection, providerId, favorite, packId});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ListParams> CREATOR = new Creator<ListParams>() {
        @Override
        public ListParams createFromParcel(Parcel in) {
            return new ListParams(in);
        }

        @Override
        public ListParams[] newArray(int size) {
            return new ListParams[size];
        }
    };
}
