package com.dallero.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad as the server described it, with the local files of its media ("videoFile",
 * "imageFile"). It travels to ADView in the start intent, so it is Parcelable.
 */
public class AdObject implements Parcelable {
    private final JSONObject data;

    public AdObject(JSONObject data) {
        this.data = data;
    }

    public String getAdId() {
        return data.optString("adId");
    }

    /** 1 a video ad (its image follows the video), anything else an image ad. */
    public int getAdType() {
        return data.optInt("type");
    }

    /** 0 unset, else a Configuration.ORIENTATION_* value. */
    public int getOrientation() {
        return data.optInt("orientation");
    }

    /** The extras the game gets with the result, as the server sent them ("" when none). */
    public String getResultExtras() {
        return data.optString("extras");
    }

    /** The address the ad's image opens. */
    public String getLink() {
        return data.optString("link");
    }

    public String getVideoFile() {
        return data.optString("videoFile");
    }

    public String getImageFile() {
        return data.optString("imageFile");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data.toString());
    }

    public static final Creator<AdObject> CREATOR = new Creator<AdObject>() {
        @Override
        public AdObject createFromParcel(Parcel in) {
            try {
                return new AdObject(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AdObject[] newArray(int size) {
            return new AdObject[size];
        }
    };
}
