package com.calvenex.game.common;

import android.os.Parcel;

/**
 * A saved game laid out field by field as the earlier app wrote it. Card and Card2, MoveAction and
 * MoveAction2 share one layout, so the same bytes stand for BoardState and FreeCellSolitaire.
 */
public final class GameParcels {

    private GameParcels() {
    }

    /** Suit then rank of each card, as in {CLUBS, ACE}. */
    private static void cards(Parcel p, int[]... cards) {
        p.writeInt(cards.length);
        for (int[] card : cards) {
            p.writeInt(1);
            p.writeInt(card[0]);
            p.writeInt(card[1]);
            p.writeByte((byte) 1);
            p.writeByte((byte) 0);
        }
    }

    /** act, from, to, cardcnt, fromIdx, toIdx of each move. */
    private static void moves(Parcel p, int[]... moves) {
        p.writeInt(moves.length);
        for (int[] move : moves) {
            p.writeInt(1);
            for (int field : move) {
                p.writeInt(field);
            }
        }
    }

    /**
     * Free cells [5 of hearts], foundations [ace of clubs], tableau 0 [king of spades, queen of
     * diamonds]; the deal was [king of spades, queen of diamonds, ace of clubs] and [5 of hearts].
     * With history, one move to the foundation, then a move to a free cell and a face-up.
     */
    public static Parcel game(boolean withHistory) {
        Parcel p = Parcel.obtain();
        cards(p, new int[]{2, 5});
        for (int i = 0; i < 3; i++) cards(p);
        cards(p, new int[]{0, 1});
        for (int i = 0; i < 3; i++) cards(p);
        cards(p, new int[]{3, 13}, new int[]{1, 12});
        for (int i = 0; i < 7; i++) cards(p);
        cards(p, new int[]{3, 13}, new int[]{1, 12}, new int[]{0, 1});
        cards(p, new int[]{2, 5});
        for (int i = 0; i < 6; i++) cards(p);
        if (withHistory) {
            p.writeInt(2);
            moves(p, new int[]{0, 3, 4, 1, 0, 0});
            moves(p, new int[]{0, 3, 1, 1, 1, 0}, new int[]{1, 3, 3, 1, 0, 1});
        } else {
            p.writeInt(0);
        }
        p.writeInt(95);
        p.writeInt(300);
        p.writeInt(3);
        p.writeInt(1);
        p.writeInt(0);
        p.writeByte((byte) 0);
        p.writeByte((byte) 1);
        p.writeInt(1234);
        p.setDataPosition(0);
        return p;
    }
}
