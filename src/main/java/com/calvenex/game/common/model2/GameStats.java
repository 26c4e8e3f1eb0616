/*
 * Holds a single Statistics record and moves it through a Parcel as one nested Parcelable; reset
 * and getStat both act on that same held instance.
 */
package com.calvenex.game.common.model2;

import android.os.Parcel;
import android.os.Parcelable;

public class GameStats implements Parcelable {
	
	private Statistics stat;
	
	public GameStats()
	{
		stat = new Statistics();
	}
	
	public GameStats(Parcel in)
	{
		// Passes the Statistics class loader so the Parcel can find that class's CREATOR when it
		// rebuilds the nested object.
		stat = in.readParcelable(Statistics.class.getClassLoader());
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeParcelable(stat, flags);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public void reset(){
		stat.reset();
	}
	
	/**
	 * Returns the held object itself, so updates made through it change this GameStats.
	 */
	public Statistics getStat()
	{
		return stat;
	}
	
	public static final Parcelable.Creator<GameStats> CREATOR = new Parcelable.Creator<GameStats>() {
        public GameStats createFromParcel(Parcel in) {
            return new GameStats(in);
        }

        public GameStats[] newArray(int size) {
            return new GameStats[size];
        }
    };
}
