/*
 * Models one playing card as an int suit and int rank plus face-up and glow flags, and lets it be
 * written to and rebuilt from an Android Parcel through CREATOR. The Parcel constructor reads
 * suit, rank, then the two flag bytes in exactly the order writeToParcel writes them, so both
 * sides must change together. Colour checks compare the suit with the four suit constants, and
 * getuid folds suit and rank into one index. The static newCardFile and classicCard are single
 * values shared by every card.
 */
package com.calvenex.game.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Card implements Parcelable {

    public enum Type {
        TYPE_EMPTY,
        TYPE_STOCK,
        TYPE_FOUNDATION
    }
    private int suit;
    private int rank;
    private boolean faceUp;
    private boolean glow;

    public static final int NUM_SUITS = 4;
    public static final int NUM_RANKS = 13;
    public static final int CLUBS = 0;
    public static final int DIAMONDS = 1;
    public static final int HEARTS = 2;
    public static final int SPADES = 3;
    public static final int ACE = 1;
    public static final int JACK = 11;
    public static final int QUEEN = 12;
    public static final int KING = 13;
    public static int newCardFile = -1;
    public static boolean classicCard ;

    public static int getNewCardFile() {
        return newCardFile;
    }

    public static void setNewCardFile(int newCardFile) {
        Card.newCardFile = newCardFile;
    }

    /**
     * Rebuilds a card via the setters in the order writeToParcel used: suit, rank, faceUp, glow.
     */
    public Card(Parcel src) {
        setSuit(src.readInt());
        setRank(src.readInt());
        // Only a byte equal to 1 gives true; any other byte value reads as false.
        setFaceUp(src.readByte() == 1);
        setGlow(src.readByte() == 1);
    }
    public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.suit);
        dest.writeInt(this.rank);
        dest.writeByte((byte) (this.faceUp ? 1 : 0));
        dest.writeByte((byte) (this.glow ? 1 : 0));

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Arguments come rank first, then suit, the reverse of the parcel order; a new card starts
     * face down without glow.
     */
    public Card(int rank, int suit) {
        this.rank = rank;
        this.suit = suit;
        this.faceUp = false;
        this.glow = false;
    }

    public boolean isBlack() {
        return (suit == SPADES || suit == CLUBS);
    }

    public boolean isRed() {
        return (suit == DIAMONDS || suit == HEARTS);
    }

    /**
     * A suit outside 0 to 3 is neither red nor black, so such a card never matches any card.
     */
    public boolean isSameColor(Card c1) {
        return (isRed() && c1.isRed() || isBlack() && c1.isBlack());
    }

    public boolean isFaceUp() {
        return faceUp;
    }
    public void setFaceUp(boolean val) {faceUp = val;}
    public int getSuit() {
        return suit;
    }
    public void setSuit(int suit) {this.suit = suit;}
    public int getRank() {
        return rank;
    }
    public void setRank(int rank) { this.rank = rank;}
    public boolean isGlow() { return glow;}
    public void setGlow(boolean val) { glow = val;}

    /* Get the integer id that correpsonds to this card */
    public int getuid() {
        // Computes suit * 13 + rank - 1, so valid cards map to 0 to 51; for example HEARTS (2)
        // QUEEN (12) gives 26 + 12 - 1 = 37, clubs ace gives 0 and spades king gives 51.
        return (getSuit()*NUM_RANKS + getRank() - 1);
    }

}
