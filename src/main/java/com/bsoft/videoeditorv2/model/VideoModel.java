/*
 * Carries a video's path and duration between screens inside a Bundle, by writing both strings to
 * a Parcel and rebuilding the object from it through CREATOR.
 */
package com.bsoft.videoeditorv2.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A video file: its path and its length in milliseconds, as a string of digits. */
public class VideoModel implements Parcelable {

    private final String path;
    /**
     * Milliseconds as text, for example "5230".
     */
    private final String duration;

    public VideoModel(String path, String duration) {
        this.path = path;
        this.duration = duration;
    }

    /**
     * Reads in the same order writeToParcel writes, path then duration; swapping either side would
     * swap the two values.
     */
    protected VideoModel(Parcel in) {
        path = in.readString();
        duration = in.readString();
    }

    public static final Creator<VideoModel> CREATOR = new Creator<VideoModel>() {
        @Override
        public VideoModel createFromParcel(Parcel in) {
            return new VideoModel(in);
        }

        @Override
        public VideoModel[] newArray(int size) {
            return new VideoModel[size];
        }
    };

    public String getPath() {
        return path;
    }

    public String getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(duration);
    }
}
