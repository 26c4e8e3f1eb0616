/*
 * Keeps running win statistics: counts, game times, move counts, wins without undo and the highest
 * score. Each call to updateStat folds in one won game, and a 0 in a minimum field means no value
 * has been recorded yet. Losses change only through setLostCnt, and the ten fields go into a
 * Parcel in declaration order.
 */
package com.calvenex.game.common.model2;

import android.os.Parcel;
import android.os.Parcelable;

public class Statistics implements Parcelable{	
	private int wonCnt;
	private int lostCnt;
	private int shortestWonTime;
	private int longestWonTime;
	private int averageWonTime;
	private int totalWonTime;
	private int fewestWonMoves;
	private int mostWonMoves;
	private int wonWithoutUndoCnt;
	private int highestSocre; 
	
	public Statistics()
	{
		reset();	
	}
	
	/**
	 * Reads the ten ints in exactly the order writeToParcel writes them, and the two lists must be
	 * kept in step.
	 */
	public Statistics(Parcel in)
	{
		this.wonCnt = in.readInt();
		this.lostCnt = in.readInt();
		this.shortestWonTime = in.readInt();
		this.longestWonTime = in.readInt();
		this.averageWonTime = in.readInt();
		this.totalWonTime = in.readInt();
		this.fewestWonMoves =  in.readInt();
		this.mostWonMoves =  in.readInt();
		this.wonWithoutUndoCnt = in.readInt();
		this.highestSocre = in.readInt();
	}	
	
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(this.wonCnt);
		out.writeInt(this.lostCnt);
		out.writeInt(this.shortestWonTime);
		out.writeInt(this.longestWonTime);
		out.writeInt(this.averageWonTime);
		out.writeInt(this.totalWonTime);
		out.writeInt(this.fewestWonMoves);
		out.writeInt(this.mostWonMoves);
		out.writeInt(this.wonWithoutUndoCnt);
		out.writeInt(this.highestSocre);
	}
	
	public void reset()
	{
		this.wonCnt = 0;
		this.lostCnt = 0;
		this.shortestWonTime = 0;
		this.longestWonTime = 0;
		this.averageWonTime = 0;
		this.totalWonTime = 0;
		this.fewestWonMoves = 0;
		this.mostWonMoves = 0;
		this.wonWithoutUndoCnt = 0;
		this.highestSocre = 0;
	}
	
	/**
	 * Each call counts exactly one win, whatever the arguments are.
	 */
	public void updateStat(int gametime, int score, int moves, int undoCnt)
	{
		this.wonCnt += 1;
		
		this.totalWonTime += gametime;
		// Because 0 means unset, the first win sets the shortest time; a win recorded with time 0
		// leaves 0, and the next win then overwrites it.
		if((this.shortestWonTime == 0) || (this.shortestWonTime > gametime))
			this.shortestWonTime = gametime; 
		
		if(this.longestWonTime < gametime)
			this.longestWonTime = gametime;
		
		// Recomputed from the running total and truncated toward zero, for example a total of 250
		// over 3 wins gives 83.
		this.averageWonTime = (int)((this.totalWonTime * 1.0)/this.wonCnt);
		
		// Uses the same 0-as-unset rule as shortestWonTime, applied to move counts.
		if((this.fewestWonMoves == 0) || (this.fewestWonMoves > moves))
			this.fewestWonMoves = moves;
		
		if(this.mostWonMoves < moves)
			this.mostWonMoves = moves;
		
		// Only wins with no undos at all are counted here.
		if(undoCnt == 0)
			this.wonWithoutUndoCnt += 1;
		
		// The stored score is replaced when the new score is larger, or whenever the stored value
		// is still 0, whether the new score is larger or smaller.
		if((this.highestSocre == 0) || (this.highestSocre < score))
			this.highestSocre = score;
	}
	
	
	// getter & setter
	public int getWonCnt() {
		return wonCnt;
	}	

	public int getLostCnt() {
		return lostCnt;
	}

	public void setLostCnt(int lostCnt) {
		this.lostCnt = lostCnt;
	}

	public int getShortestWonTime() {
		return shortestWonTime;
	}

	public int getLongestWonTime() {
		return longestWonTime;
	}

	public int getAverageWonTime() {
		return averageWonTime;
	}

	public int getTotalWonTime() {
		return totalWonTime;
	}

	public int getFewestWonMoves() {
		return fewestWonMoves;
	}

	public int getMostWonMoves() {
		return mostWonMoves;
	}	

	public int getWonWithoutUndoCnt() {
		return wonWithoutUndoCnt;
	}

	public int getHighestSocre() {
		return highestSocre;
	}	

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<Statistics> CREATOR = new Parcelable.Creator<Statistics>() {
        public Statistics createFromParcel(Parcel in) {
            return new Statistics(in);
        }

        public Statistics[] newArray(int size) {
            return new Statistics[size];
        }
    };
}
