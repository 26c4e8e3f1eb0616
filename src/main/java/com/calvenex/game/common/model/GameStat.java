/*
 * Wraps one DrawStat and parcels it as a nested Parcelable. reset and getStat act on that same
 * held instance, so changes made through the returned object persist in this GameStat.
 */
package com.calvenex.game.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GameStat implements Parcelable {
    private DrawStat stat;

    public GameStat() {
        this.stat = new DrawStat();
    }

    public GameStat(Parcel src) {
        // The DrawStat class loader lets readParcelable find DrawStat's CREATOR for the nested
        // object.
        this.stat = src.readParcelable(DrawStat.class.getClassLoader());
    }

    public static final Parcelable.Creator<GameStat> CREATOR = new Parcelable.Creator<GameStat>() {
        @Override
        public GameStat createFromParcel(Parcel in) {
            return new GameStat(in);
        }

        @Override
        public GameStat[] newArray(int size) {
            return new GameStat[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable also records the class name, which the readParcelable call in the Parcel
        // constructor relies on.
        dest.writeParcelable(stat, flags);
    }

    public void reset() {
        this.stat.reset();
    }

    public DrawStat getStat() {
        return stat;
    }

}
