/*
 * Accumulates win and loss statistics: updateStat folds one won game into counters, a running time
 * total, an average, and minimum and maximum trackers. lostCnt changes only through setLostCnt or
 * reset. All ten ints travel through a Parcel in a fixed order that differs from the declaration
 * order, so writeToParcel and the Parcel constructor must stay in step. reset zeroes every field,
 * and the minimum trackers treat zero as meaning no value yet.
 */
package com.calvenex.game.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DrawStat implements Parcelable {
    // won times
    private int wonCnt;
    // lost times
    private int lostCnt;
    // the total won time
    private int totalWonTime;
    /**
     * Stored rather than computed on read; it is refreshed on each win from totalWonTime and
     * wonCnt.
     */
    private int averageWonTime;
    private int shortestWonTime;
    private int longestWonTime;
    private int fewestWonMoves;
    private int mostWonMoves;
    private int wonWithoutUndoCnt;
    private int highestSocre;

    public DrawStat() {
        this.reset();
    }

    /**
     * Read order is won, lost, shortest, longest, average, total, fewest, most, won without undo,
     * highest score, matching writeToParcel.
     */
    public DrawStat(Parcel src) {
        this.wonCnt               = src.readInt();
        this.lostCnt              = src.readInt();
        this.shortestWonTime      = src.readInt();
        this.longestWonTime       = src.readInt();
        this.averageWonTime       = src.readInt();
        this.totalWonTime         = src.readInt();
        this.fewestWonMoves       = src.readInt();
        this.mostWonMoves         = src.readInt();
        this.wonWithoutUndoCnt    = src.readInt();
        this.highestSocre         = src.readInt();
    }

    public static final Parcelable.Creator<DrawStat> CREATOR = new Parcelable.Creator<DrawStat>() {
        @Override
        public DrawStat createFromParcel(Parcel in) {
            return new DrawStat(in);
        }

        @Override
        public DrawStat[] newArray(int size) {
            return new DrawStat[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.wonCnt);
        dest.writeInt(this.lostCnt);
        dest.writeInt(this.shortestWonTime);
        dest.writeInt(this.longestWonTime);
        dest.writeInt(this.averageWonTime);
        dest.writeInt(this.totalWonTime);
        dest.writeInt(this.fewestWonMoves);
        dest.writeInt(this.mostWonMoves);
        dest.writeInt(this.wonWithoutUndoCnt);
        dest.writeInt(this.highestSocre);
    }

    public void reset() {
        wonCnt = 0;
        lostCnt = 0;
        shortestWonTime = 0;
        longestWonTime = 0;
        averageWonTime = 0;
        totalWonTime = 0;
        fewestWonMoves = 0;
        mostWonMoves = 0;
        wonWithoutUndoCnt = 0;
        highestSocre = 0;
    }

    public void updateStat(int wonTime, int score, int moveCnt, int undoCnt) {
        wonCnt++;
        totalWonTime += wonTime;
        // Zero doubles as the unset marker, so a recorded time of 0 is replaced by the next win;
        // wins of 0 then 50 leave shortestWonTime at 50.
        if (shortestWonTime == 0 || shortestWonTime > wonTime) {
            shortestWonTime = wonTime;
        }
        if (longestWonTime < wonTime) {
            longestWonTime = wonTime;
        }

        // Floating division then a cast truncates toward zero; a total of 250 over 3 wins gives
        // 83.33, stored as 83.
        averageWonTime = (int) ((totalWonTime * 1.0)/ (wonCnt * 1.0));

        // Same zero-as-unset rule as for shortestWonTime, applied to move counts.
        if (fewestWonMoves == 0 || fewestWonMoves > moveCnt) {
            fewestWonMoves = moveCnt;
        }

        if (mostWonMoves < moveCnt) {
            mostWonMoves = moveCnt;
        }

        // Only a win with exactly zero undos counts here.
        if (undoCnt == 0) {
            wonWithoutUndoCnt++;
        }

        // While highestSocre is 0, any score replaces it, including a negative one; after that,
        // only a strictly higher score does.
        if (highestSocre ==0 || highestSocre < score) {
            highestSocre = score;
        }
    }

    public int getWonCnt() {
        return wonCnt;
    }

    public int getLostCnt() {
        return lostCnt;
    }

    /**
     * updateStat never touches lostCnt, so losses are tracked only by what the caller passes in
     * here.
     */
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

}
