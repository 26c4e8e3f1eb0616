/*
 * Checks the card and statistics models and the saved-game layout, each in its two variants: Card
 * and Card2, DrawStat and Statistics, FreeCellSolitaire and BoardState. Both statistics classes
 * are fed the same wins and must marshal to identical bytes. Both game classes must read
 * GameParcels' bytes and write them back unchanged.
 */
package com.calvenex.game.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.calvenex.game.common.game.BoardState;
import com.calvenex.game.common.game.FreeCellSolitaire;
import com.calvenex.game.common.model.Card;
import com.calvenex.game.common.model.DrawStat;
import com.calvenex.game.common.model2.Card2;
import com.calvenex.game.common.model2.Statistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void cardUidsAndColours() {
        // The expected uids fit suit × 13 + rank − 1 with the suit numbers GameParcels uses. For
        // example, the queen of hearts gives 2 × 13 + 12 − 1 = 37, and the king of spades gives 3
        // × 13 + 13 − 1 = 51.
        assertEquals(37, new Card(Card.QUEEN, Card.HEARTS).getuid());
        assertEquals(51, new Card(Card.KING, Card.SPADES).getuid());
        assertTrue(new Card(2, Card.CLUBS).isSameColor(new Card(9, Card.SPADES)));
        assertTrue(new Card(2, Card.HEARTS).isSameColor(new Card(9, Card.DIAMONDS)));
        assertFalse(new Card(2, Card.CLUBS).isSameColor(new Card(2, Card.HEARTS)));

        assertEquals(37, new Card2(Card2.QUEEN, Card2.HEARTS).getuid());
        assertEquals(0, new Card2(Card2.ACE, Card2.CLUBS).getuid());
        assertTrue(new Card2(2, Card2.CLUBS).isSameColor(new Card2(9, Card2.SPADES)));
        assertTrue(new Card2(2, Card2.HEARTS).isSameColor(new Card2(9, Card2.DIAMONDS)));
        assertFalse(new Card2(2, Card2.DIAMONDS).isSameColor(new Card2(2, Card2.SPADES)));
    }

    @Test
    public void statisticsCountWins() {
        // Each row is time, score, moves and undos, as the totals below bear out: 100 + 25 + 0 +
        // 30 gives the total time of 155.
        int[][] wins = {{100, 0, 50, 1}, {25, -5, 80, 0}, {0, 10, 0, 0}, {30, 7, 60, 2}};
        DrawStat s = new DrawStat();
        Statistics s2 = new Statistics();
        for (int i = 0; i < wins.length; i++) {
            s.updateStat(wins[i][0], wins[i][1], wins[i][2], wins[i][3]);
            s2.updateStat(wins[i][0], wins[i][1], wins[i][2], wins[i][3]);
            if (i == 1) {
                // Truncated average, and a zero best score taken over even by a negative one.
                assertEquals(62, s.getAverageWonTime());
                assertEquals(-5, s.getHighestSocre());
            }
        }
        assertEquals(4, s.getWonCnt());
        assertEquals(155, s.getTotalWonTime());
        // 155 / 4 = 38.75, truncated to 38.
        assertEquals(38, s.getAverageWonTime());
        // A zero time or move count stands for unset, so the next win replaces it.
        assertEquals(30, s.getShortestWonTime());
        assertEquals(100, s.getLongestWonTime());
        // The third win's zero moves wiped out the earlier best of 50, so the last win's 60 became
        // the fewest.
        assertEquals(60, s.getFewestWonMoves());
        assertEquals(80, s.getMostWonMoves());
        assertEquals(2, s.getWonWithoutUndoCnt());
        assertEquals(10, s.getHighestSocre());
        // Statistics keeps the same fields in the same parcel order.
        Parcel p = Parcel.obtain();
        s.writeToParcel(p, 0);
        Parcel p2 = Parcel.obtain();
        s2.writeToParcel(p2, 0);
        // marshall exposes the raw bytes, so a field written in a different order or type by one
        // class breaks the match.
        assertArrayEquals(p.marshall(), p2.marshall());
    }

    @Test
    public void savedGameLayoutIsReadAndWrittenBack() {
        Parcel saved = GameParcels.game(true);
        BoardState game = BoardState.CREATOR.createFromParcel(saved);
        // Free cell 0 holds the five of hearts, uid 2 × 13 + 5 − 1 = 30, and foundation 0 holds
        // the ace of clubs, uid 0.
        assertEquals(30, game.stock(0).get(0).getuid());
        assertEquals(0, game.foundation(0).get(0).getuid());
        assertEquals(2, game.tableau(0).size());
        assertEquals(95, game.getTimes());
        assertEquals(300, game.getScores());
        assertEquals(3, game.getMoves());
        assertEquals(1, game.getTiles());
        assertFalse(game.isWon());
        assertTrue(game.isFirstAuto());
        // The deal lists the king of spades, queen of diamonds, ace of clubs and then the five of
        // hearts, giving uids 51, 24, 0 and 30, one per line.
        assertEquals("51\n24\n0\n30", game.GetInitialBrand());
        // Each line drops act and prints from, to, fromIdx, toIdx and cardcnt. The first move {0,
        // 3, 4, 1, 0, 0} becomes "3 4 0 0 1", and both history groups follow in order.
        assertEquals("3 4 0 0 1\n3 1 1 0 1\n3 3 0 1 1", game.GetAction());
        Parcel written = Parcel.obtain();
        game.writeToParcel(written, 0);
        // Writing back must give the very bytes that were read, so a field added to the reader
        // needs the same place in the writer.
        assertArrayEquals(saved.marshall(), written.marshall());

        assertEquals("", BoardState.CREATOR.createFromParcel(GameParcels.game(false)).GetAction());

        // FreeCellSolitaire reads the same layout with Card and MoveAction.
        FreeCellSolitaire game23 = FreeCellSolitaire.CREATOR.createFromParcel(GameParcels.game(true));
        assertEquals(95, game23.getTimes());
        assertEquals(300, game23.getScores());
        assertEquals(30, game23.stock(0).get(0).getuid());
        assertEquals("51\n24\n0\n30", game23.GetInitialBrand());
        assertEquals("3 4 0 0 1\n3 1 1 0 1\n3 3 0 1 1", game23.GetAction());
        Parcel written23 = Parcel.obtain();
        game23.writeToParcel(written23, 0);
        assertArrayEquals(saved.marshall(), written23.marshall());
        assertEquals("", FreeCellSolitaire.CREATOR.createFromParcel(GameParcels.game(false)).GetAction());
    }
}
