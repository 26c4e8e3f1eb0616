/*
 * Records one game step as an action kind, a source and a target pile position with their indices,
 * and the number of cards moved. The object is parcelled as six ints: the three enum ordinals,
 * then the card count, then the two indices.
 */
package com.calvenex.game.common.model2;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * move action as act + position + cardcount
 * source object destination object cardcount
 */

public class MoveAction2 implements Parcelable {

	public enum Act {
		ACTION_MOVE, ACTION_FACEUP
	}

	public enum Position {
		POS_NONE, POS_STOCK, POS_WASTE, POS_TABEAU, POS_FOUNDATION,
	}

	private Act act;
	// source card pile
	private Position from;
	private int fromIdx; // specific column or foundation index
	//target card pile
	private Position to;
	private int toIdx; // specific column or foundation index

	// the number of cards moved from the source
	private int cardcnt;

	/**
	 * The card count comes before the two indices here, and the Parcel uses the same order.
	 */
	public MoveAction2(Act act, Position f, Position t, int numCards, int fromIdx, int toIdx) {
		this.act = act;
		this.from = f;
		this.to = t;
		this.cardcnt = numCards;
		this.fromIdx = fromIdx;
		this.toIdx = toIdx;
	}

	public MoveAction2(Parcel in) {
		// Enums are restored from their ordinals, so reordering or inserting enum constants
		// changes the meaning of data already parcelled, and an ordinal outside the range throws
		// ArrayIndexOutOfBoundsException.
		this.act = Act.values()[in.readInt()];
		this.from = Position.values()[in.readInt()];
		this.to = Position.values()[in.readInt()];
		this.cardcnt = in.readInt();
		this.fromIdx = in.readInt();
		this.toIdx = in.readInt();
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.act.ordinal());
		out.writeInt(this.from.ordinal());
		out.writeInt(this.to.ordinal());
		out.writeInt(this.cardcnt);
		out.writeInt(this.fromIdx);
		out.writeInt(this.toIdx);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// getters
	public Act getAct() {
		return act;
	}

	public Position getFrom() {
		return from;
	}

	public Position getTo() {
		return to;
	}

	public int getCardcnt() {
		return cardcnt;
	}
	
	public int getFromIdx() {
		return fromIdx;
	}
	
	public int getToIdx() {
		return toIdx;
	}

	public static final Parcelable.Creator<MoveAction2> CREATOR = new Parcelable.Creator<MoveAction2>() {
		public MoveAction2 createFromParcel(Parcel in) {
			return new MoveAction2(in);
		}

		public MoveAction2[] newArray(int size) {
			return new MoveAction2[size];
		}
	};
}
