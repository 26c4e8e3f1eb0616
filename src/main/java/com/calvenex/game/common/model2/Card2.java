/*
 * Represents one playing card as an integer suit and rank plus face-up and glow flags, and
 * flattens it to and from an Android Parcel in a fixed field order. The static newCardFile and
 * classicCard fields are shared by every card instead of being held per card.
 */
package com.calvenex.game.common.model2;

import android.os.Parcel;
import android.os.Parcelable;

public class Card2 implements Parcelable {

	public static final int NUM_SUITS = 4;
	public static final int NUM_RANKS = 13;

	// Suits
	public static final int CLUBS = 0;
	public static final int DIAMONDS = 1;
	public static final int HEARTS = 2;
	public static final int SPADES = 3;

	// Ranks
	public static final int ACE = 1;
	public static final int JACK = 11;
	public static final int QUEEN = 12;
	public static final int KING = 13;

	public enum Type {
		TYPE_EMPTY, TYPE_STOCK, TYPE_FOUNDATION
	}

	public static boolean classicCard = false;

	private int suit;
	private int rank;
	private boolean faceUp;

	/**
	 * Shared by all cards and starts at -1; the accessors below read and replace this one static
	 * value.
	 */
	public static int newCardFile = -1;

	public static int getNewCardFile() {
		return newCardFile;
	}

	public static void setNewCardFile(int newCardFile) {
		Card2.newCardFile = newCardFile;
	}

	private boolean glow;

	/**
	 * Reads suit, rank, the face-up byte and the glow byte in the same order writeToParcel writes
	 * them, so changing either order alone would misread every field.
	 */
	public Card2(Parcel in) {
		setSuit(in.readInt());
		setRank(in.readInt());
		setFaceUp((in.readByte() == 1));
		setGlow((in.readByte() == 1));
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(suit);
		out.writeInt(rank);
		out.writeByte((byte) (faceUp ? 1 : 0));
		out.writeByte((byte) (glow ? 1 : 0));

	}

	/**
	 * Takes the rank first and the suit second, and always starts the card face down and not
	 * glowing.
	 */
	public Card2(int r, int s) {
		rank = r;
		suit = s;
		faceUp = false;
		glow = false;
	}

	/**
	 * A suit outside CLUBS..SPADES is neither black nor red, so isSameColor returns false for it
	 * against any card.
	 */
	public boolean isBlack() {
		return (suit == SPADES) || (suit == CLUBS);
	}

	public boolean isRed() {
		return (suit == DIAMONDS) || (suit == HEARTS);
	}

	public boolean isSameColor(Card2 c2) {
		return (isRed() && c2.isRed()) || (isBlack() && c2.isBlack());
	}

	public boolean isFaceUp() {
		return faceUp;
	}

	public void setFaceUp(boolean faceUp) {
		this.faceUp = faceUp;
	}

	public int getSuit() {
		return suit;
	}

	public void setSuit(int suit) {
		this.suit = suit;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public boolean isGlow() {
		return glow;
	}

	public void setGlow(boolean glow) {
		this.glow = glow;
	}

	/**
	 * Computes suit * 13 + rank - 1, so cards with valid suit and rank map to 0..51; for example,
	 * the queen of hearts gives 2 * 13 + 12 - 1 = 37, and the ace of clubs gives 0.
	 */
	public int getuid() {
		return this.getSuit() * NUM_RANKS + this.getRank() - 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Card2> CREATOR = new Parcelable.Creator<Card2>() {
		@Override
		public Card2 createFromParcel(Parcel in) {
			return new Card2(in);
		}

		@Override
		public Card2[] newArray(int size) {
			return new Card2[size];
		}
	};

}
