/*
 * Records one game move: the action kind, the source and target positions with their indexes, and
 * a card count, all fixed at construction. Enum fields are parceled as ordinals, so reordering or
 * inserting constants in Act or Position changes how existing parcels decode.
 */
package com.calvenex.game.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MoveAction implements Parcelable {
	public enum Act {
		ACTION_MOVE,
		ACTION_FACEUP
	}

	public enum Position {
		POS_NONE,
		POS_STOCK,
		POS_WASTE,
		POS_TABEAU,
		POS_FOUNDATION
	}

	private Act act;
	private Position from;
	private Position to;
	private int cardcnt;
	private int fromIdx;
	private int toIdx;

	public MoveAction(Act act, Position from, Position to, int cardcnt, int fromIdx, int toIdx) {
		this.act = act;
		this.from = from;
		this.to = to;
		this.cardcnt = cardcnt;
		this.fromIdx = fromIdx;
		this.toIdx = toIdx;
	}

	public MoveAction(Parcel src) {
		final Act[] actArray = Act.values();
		// An ordinal outside the current enum range throws ArrayIndexOutOfBoundsException here.
		this.act = actArray[src.readInt()];

		final Position[] posArray = Position.values();
		this.from = posArray[src.readInt()];
		this.to = posArray[src.readInt()];
		this.cardcnt = src.readInt();
		this.fromIdx = src.readInt();
		this.toIdx = src.readInt();
	}

	public static final Parcelable.Creator<MoveAction> CREATOR = new Parcelable.Creator<MoveAction>() {
		@Override
		public MoveAction createFromParcel(Parcel in) {
			return new MoveAction(in);
		}

		@Override
		public MoveAction[] newArray(int size) {
			return new MoveAction[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// act, from and to must be non-null, since ordinal() is called on each; the write order
		// must match the Parcel constructor's read order.
		dest.writeInt(this.act.ordinal());

		dest.writeInt(this.from.ordinal());
		dest.writeInt(this.to.ordinal());
		dest.writeInt(this.cardcnt);
		dest.writeInt(this.fromIdx);
		dest.writeInt(this.toIdx);
	}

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
}
