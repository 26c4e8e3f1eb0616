/*
 * Holds a solitaire board (four stock piles, four foundations, eight tableau columns, a second set
 * of eight tableau columns, undo history, counters and flags) and moves it through an Android
 * Parcel. The Parcel constructor and writeToParcel must keep the same field order, because the
 * parcel carries no field names. Each construction also rebuilds a shared uid-to-card index over
 * the stock, foundation and tableau piles. GetInitialBrand and GetAction turn the backup columns
 * and the undo history into newline-separated text.
 */
package com.calvenex.game.common.game;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.calvenex.game.common.model2.Card2;
import com.calvenex.game.common.model2.MoveAction2;

import java.util.ArrayList;

public class BoardState implements Parcelable {
    /**
     * Created here rather than in the constructor because the constructor appends to it directly,
     * while the other pile lists are assigned there.
     */
    private ArrayList<ArrayList<Card2>> stock = new ArrayList<>();
    public static final int NUM_STOCKS = 4;
    private ArrayList<ArrayList<Card2>> foundation;
    public static final int NUM_FOUNDATIONS = 4;
    private ArrayList<ArrayList<Card2>> tableau;
    /**
     * Carried through the parcel alongside tableau and read only by GetInitialBrand; its cards are
     * not added to allCards.
     */
    private ArrayList<ArrayList<Card2>> tableau_bk;
    public static final int NUM_TABLEAUS = 8;
    /**
     * Each inner list is one group of moves. The group count is written before the groups so the
     * reader knows how many typed lists follow.
     */
    public ArrayList<ArrayList<MoveAction2>> undo;

    private int times;
    private int scores;
    private int moves;
    private int tiles;
    private int undos;

    private boolean won;
    private boolean firstAuto;
    private int boardId;
    /**
     * Static, so every construction replaces it. It therefore indexes the cards of the most
     * recently unparcelled board, whichever instance is used.
     */
    private static SparseArray<Card2> allCards;

    public ArrayList<ArrayList<Card2>> getFoundation() {
        return foundation;
    }
    public ArrayList<ArrayList<Card2>> getTableau() {
        return tableau;
    }
    /**
     * Reads in exactly the order writeToParcel writes. Reordering either side shifts every later
     * read onto the wrong data.
     */
    public BoardState(Parcel pc){
        int i;
        for (i = 0; i < NUM_STOCKS; i++){
            ArrayList<Card2> temp = new ArrayList<>();
            pc.readTypedList(temp, Card2.CREATOR);
            stock.add(temp);
        }

        foundation = new ArrayList<>();
        for (i = 0; i < NUM_FOUNDATIONS; i++){
            ArrayList<Card2> temp = new ArrayList<>();
            pc.readTypedList(temp, Card2.CREATOR);
            foundation.add(temp);
        }

        tableau = new ArrayList<>();
        for (i = 0; i < NUM_TABLEAUS; i++){
            ArrayList<Card2> temp = new ArrayList<>();
            pc.readTypedList(temp, Card2.CREATOR);
            tableau.add(temp);
        }
        tableau_bk = new ArrayList<>();
        for (i = 0; i < NUM_TABLEAUS; i++){
            ArrayList<Card2> temp = new ArrayList<>();
            pc.readTypedList(temp, Card2.CREATOR);
            tableau_bk.add(temp);
        }

        // Unlike the pile counts, the number of undo groups varies, so it is read from the parcel
        // first.
        int cnt = pc.readInt();
        undo = new ArrayList<>();
        for (i = 0; i < cnt; i++){
            ArrayList<MoveAction2> temp = new ArrayList<>();
            pc.readTypedList(temp, MoveAction2.CREATOR);
            undo.add(temp);
        }

        times = pc.readInt();
        scores = pc.readInt();
        moves = pc.readInt();
        tiles = pc.readInt();
        undos = pc.readInt();

        // Only a byte equal to 1 gives true; any other value reads as false.
        won = pc.readByte() == 1;
        firstAuto = pc.readByte() == 1;
        boardId = pc.readInt();

        // Indexes cards by uid in the order stock, foundation, tableau. If a uid appears twice,
        // the later pile's card replaces the earlier entry.
        allCards = new SparseArray<>();

        for (i = 0; i < NUM_STOCKS; i++){
            ArrayList<Card2> temp = stock(i);

            for (int j = 0; j < temp.size(); j++){
                int idx = temp.get(j).getuid();
                allCards.put(idx, temp.get(j));
            }
        }
        for (i = 0; i < NUM_FOUNDATIONS; i++){
            ArrayList<Card2> temp = foundation(i);

            for (int j = 0; j < temp.size(); j++){
                int idx = temp.get(j).getuid();
                allCards.put(idx, temp.get(j));
            }
        }
        for (i = 0; i < NUM_TABLEAUS; i++){
            ArrayList<Card2> temp = tableau(i);

            for (int j = 0; j < temp.size(); j++){
                int idx = temp.get(j).getuid();
                allCards.put(idx, temp.get(j));
            }
        }
    }

    /**
     * The static CREATOR that Parcelable requires so the platform can rebuild instances and
     * arrays.
     */
    public static final Creator<BoardState> CREATOR = new Creator<BoardState>() {
        @Override
        public BoardState createFromParcel(Parcel source) {
            return new BoardState(source);
        }

        @Override
        public BoardState[] newArray(int size) {
            return new BoardState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Layout: 4 stock lists, 4 foundation lists, 8 tableau lists, 8 backup lists, the undo group
     * count and its groups, five ints, two flag bytes, then boardId.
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
     * Returns the pile list itself, so callers that modify it change this board directly.
     */
    public ArrayList<Card2> stock(int idx){
        return stock.get(idx);
    }
    public ArrayList<Card2> foundation(int idx){
        return foundation.get(idx);
    }
    public ArrayList<Card2> tableau(int idx) {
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
     * Joins the uid of every card in the backup columns, column by column, one uid per line. The
     * trailing newline is then dropped.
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
        // Requires at least one card in the backup columns. With none, the builder is empty and
        // deleteCharAt(-1) throws StringIndexOutOfBoundsException.
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Flattens all undo groups in order into one line per move, giving no marker where a group
     * ends.
     */
    public String GetAction() {
        StringBuilder sb = new StringBuilder();
        int i, j;

        for (i = 0; i < undo.size(); i++){
            for (j = 0; j < undo.get(i).size(); j++){
                MoveAction2 moveAction = undo.get(i).get(j);
                // The fields are from-ordinal, to-ordinal, fromIdx, toIdx, cardcnt. For example,
                // ordinals 0 and 2 with indexes 3 and 1 and one card give "0 2 3 1 1".
                sb.append(moveAction.getFrom().ordinal() + " " +
                        moveAction.getTo().ordinal() + " " +
                        moveAction.getFromIdx() + " " +
                        moveAction.getToIdx() + " " +
                        moveAction.getCardcnt());
                sb.append('\n');
            }
        }
        // The guard makes an empty undo history return "" instead of throwing.
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }
}
