/*
 * Stores a solitaire game's piles, backup tableau, undo groups, timer, score and move counters and
 * flags as an Android Parcelable. The Parcel constructor reads values in the same positional
 * sequence that writeToParcel emits them. After reading, it fills a static uid map from the stock,
 * foundation and tableau piles. Two text exporters serialize the backup tableau uids and the
 * recorded moves, one item per line.
 */
package com.calvenex.game.common.game;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.calvenex.game.common.model.Card;
import com.calvenex.game.common.model.MoveAction;

import java.util.ArrayList;

public class FreeCellSolitaire implements Parcelable {
    /**
     * Filled by the constructor with four lists. The remaining pile fields start null until the
     * constructor assigns them.
     */
    private ArrayList<ArrayList<Card>> stock = new ArrayList<>();
    public static final int NUM_STOCKS = 4;
    private ArrayList<ArrayList<Card>> foundation;
    public static final int NUM_FOUNDATIONS = 4;
    private ArrayList<ArrayList<Card>> tableau;
    /**
     * Backup copy of the eight columns, round-tripped through the parcel and used by
     * GetInitialBrand. It is left out of the allCards index.
     */
    private ArrayList<ArrayList<Card>> tableau_bk;
    public static final int NUM_TABLEAUS = 8;
    /**
     * A list of move groups. writeToParcel writes the group count before the groups so the
     * constructor can read the same number back.
     */
    public ArrayList<ArrayList<MoveAction>> undo;

    private int times;
    private int scores;
    private int moves;
    private int tiles;
    private int undos;

    private boolean won;
    private boolean firstAuto;
    private int boardId;
    /**
     * Shared across all instances and reassigned on every construction, so only the last
     * unparcelled game's cards are indexed.
     */
    private static SparseArray<Card> allCards;

    public ArrayList<ArrayList<Card>> getFoundation() {
        return foundation;
    }
    public ArrayList<ArrayList<Card>> getTableau() {
        return tableau;
    }
    /**
     * The read order here must match writeToParcel field for field. Otherwise every later value is
     * read from the wrong position.
     */
    public FreeCellSolitaire(Parcel pc){
        int i;
        for (i = 0; i < NUM_STOCKS; i++){
            ArrayList<Card> temp = new ArrayList<>();
            pc.readTypedList(temp, Card.CREATOR);
            stock.add(temp);
        }

        foundation = new ArrayList<>();
        for (i = 0; i < NUM_FOUNDATIONS; i++){
            ArrayList<Card> temp = new ArrayList<>();
            pc.readTypedList(temp, Card.CREATOR);
            foundation.add(temp);
        }

        tableau = new ArrayList<>();
        for (i = 0; i < NUM_TABLEAUS; i++){
            ArrayList<Card> temp = new ArrayList<>();
            pc.readTypedList(temp, Card.CREATOR);
            tableau.add(temp);
        }
        tableau_bk = new ArrayList<>();
        for (i = 0; i < NUM_TABLEAUS; i++){
            ArrayList<Card> temp = new ArrayList<>();
            pc.readTypedList(temp, Card.CREATOR);
            tableau_bk.add(temp);
        }

        // Undo groups are the only variable-length section, so their count precedes them in the
        // parcel.
        int cnt = pc.readInt();
        undo = new ArrayList<>();
        for (i = 0; i < cnt; i++){
            ArrayList<MoveAction> temp = new ArrayList<>();
            pc.readTypedList(temp, MoveAction.CREATOR);
            undo.add(temp);
        }

        times = pc.readInt();
        scores = pc.readInt();
        moves = pc.readInt();
        tiles = pc.readInt();
        undos = pc.readInt();

        // A stored byte of 1 means true; anything else is false.
        won = pc.readByte() == 1;
        firstAuto = pc.readByte() == 1;
        boardId = pc.readInt();

        // Built from stock, then foundation, then tableau. A repeated uid keeps the card from the
        // pile visited last.
        allCards = new SparseArray<>();

        for (i = 0; i < NUM_STOCKS; i++){
            ArrayList<Card> temp = stock(i);

            for (int j = 0; j < temp.size(); j++){
                int idx = temp.get(j).getuid();
                allCards.put(idx, temp.get(j));
            }
        }
        for (i = 0; i < NUM_FOUNDATIONS; i++){
            ArrayList<Card> temp = foundation(i);

            for (int j = 0; j < temp.size(); j++){
                int idx = temp.get(j).getuid();
                allCards.put(idx, temp.get(j));
            }
        }
        for (i = 0; i < NUM_TABLEAUS; i++){
            ArrayList<Card> temp = tableau(i);

            for (int j = 0; j < temp.size(); j++){
                int idx = temp.get(j).getuid();
                allCards.put(idx, temp.get(j));
            }
        }
    }

    /**
     * Parcelable factory used by the platform to recreate single instances and arrays.
     */
    public static final Creator<FreeCellSolitaire> CREATOR = new Creator<FreeCellSolitaire>() {
        @Override
        public FreeCellSolitaire createFromParcel(Parcel source) {
            return new FreeCellSolitaire(source);
        }

        @Override
        public FreeCellSolitaire[] newArray(int size) {
            return new FreeCellSolitaire[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 4 stock, 4 foundation, 8 tableau and 8 backup lists, then the undo count and groups,
     * times, scores, moves, tiles, undos, the won and firstAuto bytes, and boardId.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int i;
        for (i = 0; i < NUM_STOCKS; i++){
            dest.writeTypedList(stock.get(i));
        }
        for (i = 0; i < NUM_FOUNDATIONS; i++){
            dest.writeTypedList(foundation.get(i));
        }
        for (i = 0; i < NUM_TABLEAUS; i++){
            dest.writeTypedList(tableau.get(i));
        }
        for (i = 0; i < NUM_TABLEAUS; i++){
            dest.writeTypedList(tableau_bk.get(i));
        }
        dest.writeInt(undo.size());
        for (i = 0; i < undo.size(); i++){
            dest.writeTypedList(undo.get(i));
        }

        dest.writeInt(times);
        dest.writeInt(scores);
        dest.writeInt(moves);
        dest.writeInt(tiles);
        dest.writeInt(undos);

        dest.writeByte((byte)(won ? 1 : 0));
        dest.writeByte((byte)(firstAuto ? 1 : 0));
        dest.writeInt(boardId);
    }

    /**
     * Hands back the stored list, not a copy, so edits by the caller alter this game's pile.
     */
    public ArrayList<Card> stock(int idx){
        return stock.get(idx);
    }
    public ArrayList<Card> foundation(int idx){
        return foundation.get(idx);
    }
    public ArrayList<Card> tableau(int idx) {
        return tableau.get(idx);
    }

    public int getMoves() {
        return moves;
    }

    public void setMoves(int moves) {
        this.moves = moves;
    }

    public int getScores() {
        return scores;
    }

    public void setScores(int scores) {
        this.scores = scores;
    }


    public boolean isFirstAuto() {
        return firstAuto;
    }


    public void setFirstAuto(boolean firstAuto) {
        this.firstAuto = firstAuto;
    }

    public boolean isWon() {
        return won;
    }

    public void setWon(boolean won) {
        this.won = won;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }



    public int getUndos() {
        return undos;
    }



    public int getTiles() {
        return tiles;
    }

    public void setTiles(int tiles) {
        this.tiles = tiles;
    }



    /**
     * Emits every backup-column card uid on its own line, first column first, then removes the
     * final newline.
     */
    public String GetInitialBrand(){
        StringBuilder sb = new StringBuilder();
        int i, j;

        for (i = 0; i < tableau_bk.size(); i++){
            for (j = 0; j < tableau_bk.get(i).size(); j++){
                sb.append(tableau_bk.get(i).get(j).getuid());
                sb.append('\n');
            }
        }
        // At least one backup card is needed here. An empty builder makes deleteCharAt(-1) throw
        // StringIndexOutOfBoundsException.
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Writes one line per move across all undo groups in order; group boundaries are not kept in
     * the text.
     */
    public String GetAction() {
        StringBuilder sb = new StringBuilder();
        int i, j;

        for (i = 0; i < undo.size(); i++){
            for (j = 0; j < undo.get(i).size(); j++){
                MoveAction moveAction = undo.get(i).get(j);
                // Line format is "from to fromIdx toIdx cardcnt", with from and to as enum
                // ordinals. For example, a move from ordinal 1 to ordinal 0, indexes 5 and 2, with
                // three cards gives "1 0 5 2 3".
                sb.append(moveAction.getFrom().ordinal() + " " +
                        moveAction.getTo().ordinal() + " " +
                        moveAction.getFromIdx() + " " +
                        moveAction.getToIdx() + " " +
                        moveAction.getCardcnt());
                sb.append('\n');
            }
        }
        // With no recorded moves the builder is empty, so the guard skips the delete and "" is
        // returned.
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }
}
