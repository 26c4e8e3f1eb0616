/*
 * Drives MyActivity and UnityUpdateChecker in one Robolectric run, standing in for the calls the
 * Unity side makes, and prints every result to standard output. run builds the activity and then
 * runs up to three steps in fixed order, each only when its system property is set: a picture
 * handed to the gallery flow, saved stat and game files read back through the activity's getters,
 * and an update config fetched from a URL. Whatever the Java side sends to Unity collects in
 * UnityPlayer.messages as [game object, method, argument]. The picture and config steps print that
 * list and then clear it.
 */
package evnevel.com.freecell.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.calvenex.game.common.game.BoardState;
import com.calvenex.game.common.game.FreeCellSolitaire;
import com.calvenex.game.common.model.DrawStat;
import com.calvenex.game.common.model2.Card2;
import com.calvenex.game.common.model2.Statistics;
import com.calvenex.game.common.model.Card;
import com.ly.updatechecker.UpdateChecker;
import com.ly.updatechecker.unity.UnityUpdateChecker;
import com.unity3d.player.UnityPlayer;

import evnevel.com.freecell.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the Unity scripts' part against MyActivity and UnityUpdateChecker, on the
 * inputs given with -Dimage, -Dsaves, -Dconfig.url and -Dlanguage, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityScripts {

    @Test
    public void run() throws Exception {
        // Set before the activity is built, so anything logged through android.util.Log from its
        // creation onward appears on the console next to the printed results.
        ShadowLog.stream = System.out;
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        System.out.println("autoRotateOn: " + activity.autoRotateOn());
        String image = System.getProperty("image");
        if (image != null) {
            pickPicture(activity, new File(image));
        }
        String saves = System.getProperty("saves");
        if (saves != null) {
            readSaves(activity, new File(saves));
        }
        String url = System.getProperty("config.url");
        if (url != null) {
            loadConfig(url, System.getProperty("language"));
        }
    }

    /**
     * Plays the gallery flow as a user would: grant storage, let OpenGallery start the picker,
     * answer the picker with the file, then check what the activity stored as the background.
     */
    private static void pickPicture(MyActivity activity, File picture) {
        System.out.println("== picture " + picture);
        if (!picture.isFile()) {
            System.out.println("no such file: " + picture);
            return;
        }
        // Without this grant, OpenGallery asks for the permission instead, and the next started
        // activity below would not be the gallery pick.
        shadowOf((Application) activity.getApplicationContext())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The first two arguments name the Unity method and game object that are told once the
        // picture is saved. The last three are the title and the negative and positive button
        // texts of the dialog shown if storage is refused.
        activity.SetUnityGameObjectName("OnBackgroundSaved", "Background", "Storage is needed", "Cancel", "Settings");
        activity.OpenGallery();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("gallery asked with: " + pick.getAction() + " " + pick.getType());
        // The activity decodes, scales and writes the picture while it handles this result, so the
        // file can be checked as soon as the call returns.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The Unity message carries an empty argument, so this fixed file is the only place to see
        // the outcome.
        File saved = new File("/data/data/" + activity.getPackageName() + "/files/userdefined-background");
        if (saved.isFile()) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and builds
            // no bitmap, which is all the size line needs.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(saved.getPath(), bounds);
            System.out.println("saved " + saved + ": " + saved.length() + " bytes, " + bounds.outWidth + "x" + bounds.outHeight);
        } else {
            System.out.println("nothing saved at " + saved);
        }
        printUnityMessages();
    }

    /**
     * Copies stat.dat and game.dat into the activity's files directory, then prints what the four
     * getters return. The getters run even when a file was absent, and a null result prints as
     * null.
     */
    private static void readSaves(MyActivity activity, File folder) throws Exception {
        System.out.println("== saves " + folder);
        for (String name : new String[]{"stat.dat", "game.dat"}) {
            File from = new File(folder, name);
            if (from.isFile()) {
                // REPLACE_EXISTING lets a rerun overwrite files left by an earlier run instead of
                // failing.
                Files.copy(from.toPath(), new File(activity.getFilesDir(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                System.out.println("no " + from);
            }
        }
        Statistics stat = activity.getStat();
        // Statistics and DrawStat offer the same getters but share no type here, so each set of
        // calls is spelled out and passed to stats in one order.
        System.out.println("getStat: " + (stat == null ? "null" : stats(stat.getWonCnt(), stat.getLostCnt(),
                stat.getShortestWonTime(), stat.getLongestWonTime(), stat.getAverageWonTime(), stat.getTotalWonTime(),
                stat.getFewestWonMoves(), stat.getMostWonMoves(), stat.getWonWithoutUndoCnt(), stat.getHighestSocre())));
        DrawStat stat23 = activity.getStat2_3();
        System.out.println("getStat2_3: " + (stat23 == null ? "null" : stats(stat23.getWonCnt(), stat23.getLostCnt(),
                stat23.getShortestWonTime(), stat23.getLongestWonTime(), stat23.getAverageWonTime(), stat23.getTotalWonTime(),
                stat23.getFewestWonMoves(), stat23.getMostWonMoves(), stat23.getWonWithoutUndoCnt(), stat23.getHighestSocre())));
        BoardState game = activity.getGame();
        if (game == null) {
            System.out.println("getGame: null");
        } else {
            // The free cells are fetched one at a time through stock(i), for i from 0 below
            // NUM_STOCKS, so that printGame can size them like the foundation and tableau piles.
            List<ArrayList<Card2>> stocks = new ArrayList<>();
            for (int i = 0; i < BoardState.NUM_STOCKS; i++) stocks.add(game.stock(i));
            printGame("getGame", game.getTimes(), game.getScores(), game.getMoves(), game.getTiles(), game.getUndos(),
                    game.isWon(), stocks, game.getFoundation(), game.getTableau(), game.GetInitialBrand(), game.GetAction());
        }
        FreeCellSolitaire game23 = activity.getGame2_3();
        if (game23 == null) {
            System.out.println("getGame2_3: null");
        } else {
            List<ArrayList<Card>> stocks = new ArrayList<>();
            for (int i = 0; i < FreeCellSolitaire.NUM_STOCKS; i++) stocks.add(game23.stock(i));
            printGame("getGame2_3", game23.getTimes(), game23.getScores(), game23.getMoves(), game23.getTiles(), game23.getUndos(),
                    game23.isWon(), stocks, game23.getFoundation(), game23.getTableau(), game23.GetInitialBrand(), game23.GetAction());
        }
    }

    /**
     * Joins the ten counters into one line in parameter order. All ten are ints, so only the
     * callers' argument order keeps each label on the right value.
     */
    private static String stats(int won, int lost, int shortest, int longest, int average, int total,
                                int fewest, int most, int withoutUndo, int highest) {
        return "won " + won + ", lost " + lost + ", time shortest " + shortest + " longest " + longest
                + " average " + average + " total " + total + ", moves fewest " + fewest + " most " + most
                + ", won without undo " + withoutUndo + ", highest score " + highest;
    }

    /**
     * Maps each pile to its card count: piles of two, zero and one cards give [2, 0, 1].
     */
    private static List<Integer> sizes(List<? extends List<?>> piles) {
        List<Integer> sizes = new ArrayList<>();
        for (List<?> pile : piles) sizes.add(pile.size());
        return sizes;
    }

    /**
     * The wildcard piles let BoardState and FreeCellSolitaire share one printer. Both strings hold
     * one entry per line, as ModelTest's expected values show, so each is printed on its own lines
     * after a header.
     */
    private static void printGame(String name, int time, int score, int moves, int tiles, int undos, boolean won,
                                  List<? extends List<?>> stocks, List<? extends List<?>> foundations,
                                  List<? extends List<?>> tableaus, String initialBrand, String action) {
        System.out.println(name + ": time " + time + ", score " + score + ", moves " + moves + ", tiles " + tiles
                + ", undos " + undos + ", won " + won + ", cards in free cells " + sizes(stocks)
                + ", foundations " + sizes(foundations) + ", tableaus " + sizes(tableaus));
        System.out.println("GetInitialBrand:\n" + initialBrand);
        System.out.println("GetAction:\n" + action);
    }

    private static void loadConfig(String url, String language) throws InterruptedException {
        System.out.println("== update config " + url);
        UnityUpdateChecker checker = UnityUpdateChecker.getInstance();
        if (language != null) {
            // UnityUpdateChecker.setLanguage needs init first, and init sends the first request:
            // the language is set on the checker underneath, so that request carries it.
            UpdateChecker.getInstance().setLanguage(language);
        }
        // If a config is already cached, init reports it to Unity at once as OnConfigLoad. The
        // wait below can then end before the network answer arrives, and the getters show the
        // cached values.
        checker.init(RuntimeEnvironment.getApplication(), url);
        // Polls for up to 5000 ms in 50 ms steps, about 100 rounds. Each round idles the main
        // looper so that work queued there, such as delivering the answer, gets to run.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !configAnswered()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!configAnswered()) {
            System.out.println("no answer from " + url + " within 5 s");
        }
        printUnityMessages();
        // getUpdateType can print 0 even when the config names a type. UnityUpdateCheckerTest
        // expects 0 for play_version 1 against version_code 1, while play_version 5 lets the
        // configured type through.
        System.out.println("getUpdateType: " + checker.getUpdateType());
        System.out.println("getUpdatePackageName: " + checker.getUpdatePackageName());
        System.out.println("getInterval: " + checker.getInterval());
        System.out.println("getUpdateTitle: " + checker.getUpdateTitle());
        System.out.println("getUpdateContent: " + checker.getUpdateContent());
        System.out.println("buttons: " + checker.getUpdatePositiveBtnText() + " / " + checker.getUpdateNegativeBtnText());
        System.out.println("hasReward: " + checker.hasReward());
    }

    /**
     * Either OnConfigLoad or OnConfigFailure ends the wait, matched on the method name alone. The
     * list is walked under its own lock because a fetch may still be running.
     */
    private static boolean configAnswered() {
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (m[1].equals("OnConfigLoad") || m[1].equals("OnConfigFailure")) return true;
            }
        }
        return false;
    }

    /**
     * Prints each message as object.method("argument") and then clears the list, so the next step
     * prints only its own messages.
     */
    private static void printUnityMessages() {
        synchronized (UnityPlayer.messages) {
            System.out.println("Unity received " + UnityPlayer.messages.size() + " message(s):");
            for (String[] m : UnityPlayer.messages) {
                System.out.println("  " + m[0] + "." + m[1] + "(\"" + m[2] + "\")");
            }
            UnityPlayer.messages.clear();
        }
    }
}
