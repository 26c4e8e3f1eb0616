/*
 * Checks that the activity reads statistics and saved games from its files directory in either of
 * two stored formats. Each test writes one Parcelable under a fixed file name and reads it back
 * through the activity's getters. It then overwrites that file with the other type and expects
 * only the matching getter to return data.
 */
package evnevel.com.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvenex.game.common.GameParcels;
import com.calvenex.game.common.game.BoardState;
import com.calvenex.game.common.game.FreeCellSolitaire;
import com.calvenex.game.common.model.GameStat;
import com.calvenex.game.common.model2.GameStats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SavesTest {

    private MyActivity activity;

    @Before
    public void setUp() {
        // setup() runs the activity through its creation lifecycle, so getFilesDir() is usable
        // before any test writes a file.
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
    }

    private void save(String name, Parcelable value) throws Exception {
        Parcel p = Parcel.obtain();
        // writeValue records the object's class name before its fields, so the stored bytes name
        // which of the two types was written.
        p.writeValue(value);
        // FileOutputStream without append truncates, so each save replaces whatever an earlier
        // save wrote under that name.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), name))) {
            out.write(p.marshall());
        }
    }

    @Test
    public void savedStatisticsOfEitherFormat() throws Exception {
        assertNull(activity.getStat());
        assertNull(activity.getStat2_3());

        GameStats stats = new GameStats();
        stats.getStat().updateStat(120, 500, 80, 0);
        stats.getStat().setLostCnt(2);
        save("stat.dat", stats);
        assertEquals(1, activity.getStat().getWonCnt());
        assertEquals(2, activity.getStat().getLostCnt());
        assertEquals(500, activity.getStat().getHighestSocre());
        assertNull(activity.getStat2_3());

        GameStat stat = new GameStat();
        stat.getStat().updateStat(90, 400, 70, 1);
        // Saving the other type to stat.dat replaces the first record, so getStat() is expected to
        // become null.
        save("stat.dat", stat);
        assertEquals(90, activity.getStat2_3().getShortestWonTime());
        assertEquals(0, activity.getStat2_3().getWonWithoutUndoCnt());
        assertNull(activity.getStat());
    }

    @Test
    public void savedGameOfEitherFormat() throws Exception {
        assertNull(activity.getGame());
        assertNull(activity.getGame2_3());

        save("game.dat", BoardState.CREATOR.createFromParcel(GameParcels.game(true)));
        assertEquals(300, activity.getGame().getScores());
        assertEquals("51\n24\n0\n30", activity.getGame().GetInitialBrand());
        assertEquals("3 4 0 0 1\n3 1 1 0 1\n3 3 0 1 1", activity.getGame().GetAction());
        assertNull(activity.getGame2_3());

        // The same fixture parcel is read as the other game type, so both saves carry the initial
        // layout string checked above.
        save("game.dat", FreeCellSolitaire.CREATOR.createFromParcel(GameParcels.game(true)));
        assertEquals(95, activity.getGame2_3().getTimes());
        assertEquals("51\n24\n0\n30", activity.getGame2_3().GetInitialBrand());
        assertNull(activity.getGame());
    }
}
