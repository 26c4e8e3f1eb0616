/*
 * Runs UnityUpdateChecker against a local HttpServer that records each request's raw query and
 * answers with whatever JSON config holds at that moment. Each test starts with a cleared
 * UpdateChecker singleton and an empty Unity message list. load swaps the config, calls init and
 * waits for a fresh OnConfigLoad. upgradeTo changes the installed versionCode and resets the
 * singleton as a new process would. Outcomes are read from the Unity messages, the cached file,
 * the checker's getters and the log lines under the UpdateChecker tag.
 */
package com.ly.updatechecker.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.ly.updatechecker.UpdateChecker;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UnityUpdateCheckerTest {

    /**
     * The server's handler thread adds to this list while the test thread reads it, hence the
     * synchronized wrapper.
     */
    private final List<String> queries = Collections.synchronizedList(new ArrayList<>());
    private volatile String config = "";
    private HttpServer server;
    private String url;
    private Application app;
    private String pkg;
    private final UnityUpdateChecker checker = UnityUpdateChecker.getInstance();

    @Before
    public void setUp() throws Exception {
        restartApp();
        UnityPlayer.messages.clear();
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        // Port 0 lets the system choose a free port on the loopback address, and the chosen port
        // is read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", exchange -> {
            // The raw query keeps its encoding, so the assertions compare the exact string the
            // checker sent.
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] body = config.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A new process: UpdateChecker is a singleton that outlives one test in the sandbox. */
    private static void restartApp() throws Exception {
        // Clearing the private static field makes the next getInstance build a fresh checker,
        // which then behaves as it would after a process start.
        Field instance = UpdateChecker.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Idles the main looper every 10 ms, for at most 5 s, so that work queued there can run. The
     * final check fails the test if the condition never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static int count(String method) {
        synchronized (UnityPlayer.messages) {
            int n = 0;
            for (String[] m : UnityPlayer.messages) {
                if (m[1].equals(method)) n++;
            }
            return n;
        }
    }

    private void load(String json) throws Exception {
        config = json;
        // Counting before init means that only a message sent after this init ends the wait. As
        // the tests' counts show, one load adds one message, and an upgrade's restart with a
        // cached config adds two: a cached report and a fetched one.
        int before = count("OnConfigLoad");
        checker.init(app, url);
        await(() -> count("OnConfigLoad") > before);
    }

    private void upgradeTo(int versionCode) throws Exception {
        // Edits the versionCode that Robolectric reports for this package. Together with the
        // restart, this makes the next init see the app as updated to that version. Nothing waits
        // here, so callers await what they need.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).versionCode = versionCode;
        restartApp();
        checker.init(app, url);
    }

    private static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UpdateChecker")) {
            if (item.msg.startsWith(start)) return true;
        }
        return false;
    }

    @Test
    public void configIsFetchedCachedAndReportedToUnity() throws Exception {
        String json = "{\"update_type\":2,\"play_version\":5,\"package_name\":\"com.next\",\"interval\":3}";
        load(json);
        assertArrayEquals(new String[]{"UpdateChecker", "OnConfigLoad", json}, UnityPlayer.messages.get(0));
        assertEquals(json, new String(Files.readAllBytes(new File(app.getFilesDir(), "UpdateChecker").toPath()), StandardCharsets.UTF_8));
        // Query keys come in alphabetical order, lan first and version_code last, with lan taken
        // from the default locale.
        assertEquals("lan=" + Locale.getDefault().getLanguage() + "&os_version=35&pkg_name=" + pkg + "&version_code=1", queries.get(0));
        assertEquals(2, checker.getUpdateType());
        assertEquals("com.next", checker.getUpdatePackageName());
        assertEquals(3, checker.getInterval());
    }

    @Test
    public void cachedConfigIsReportedBeforeTheNetworkAnswer() throws Exception {
        String cached = "{\"update_type\":1,\"play_version\":3,\"package_name\":\"com.old\"}";
        Files.write(new File(app.getFilesDir(), "UpdateChecker").toPath(), cached.getBytes(StandardCharsets.UTF_8));
        config = "{\"update_type\":2,\"play_version\":4,\"package_name\":\"com.new\"}";
        checker.init(app, url);
        // init has already reported the cached body before returning, while the fetched config
        // arrives later as the second message.
        assertEquals(1, UnityPlayer.messages.size());
        assertEquals(cached, UnityPlayer.messages.get(0)[2]);
        assertEquals("com.old", checker.getUpdatePackageName());
        await(() -> count("OnConfigLoad") == 2);
        assertEquals(config, UnityPlayer.messages.get(1)[2]);
        assertEquals("com.new", checker.getUpdatePackageName());
    }

    @Test
    public void queryNamesTheLastUpdateOnceStoredAndTheLanguage() throws Exception {
        load("{\"update_type\":1,\"play_version\":5,\"package_name\":\"com.next\"}");
        checker.setLanguage("FR");
        checker.loadConfig();
        await(() -> queries.size() == 2);
        // The first request has no last_update keys. Once a config naming com.next and play
        // version 5 is stored, they appear, and the language FR is sent lowercased.
        assertFalse(queries.get(0).contains("last_update"));
        assertEquals("lan=fr&last_update_pkg=com.next&last_update_version=5&os_version=35&pkg_name=" + pkg
                + "&version_code=1", queries.get(1));
    }

    @Test
    public void failureIsReportedAndRetriedFiveTimes30sApart() throws Exception {
        int port;
        // Binding a free port and closing it at once yields an address where connections are
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        checker.init(app, "http://127.0.0.1:" + port + "/config");
        await(() -> count("OnConfigFailure") == 1);
        assertTrue(UnityPlayer.messages.get(0)[2].contains("IOException") || UnityPlayer.messages.get(0)[2].contains("ConnectException"));
        // 29 s of looper time must not bring a retry. The sleep gives any retry's request time to
        // fail before the count is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("OnConfigFailure"));
        // Each further 30 s of looper time brings one more failure, so five retries make six
        // failures in all.
        for (int retry = 1; retry <= 5; retry++) {
            final int failures = retry + 1;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            await(() -> count("OnConfigFailure") == failures);
        }
        // Another 60 s adds none, because retries stop after the fifth.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, count("OnConfigFailure"));
    }

    @Test
    public void updateTypeNeedsThisVersionAndANewerPlayVersion() throws Exception {
        load("{\"update_type\":3,\"play_version\":1,\"package_name\":\"com.next\"}");
        // play_version 1 is not above the installed version_code 1, so the type reads 0.
        // play_version 5 lets the configured 3 through.
        assertEquals(0, checker.getUpdateType());

        load("{\"update_type\":3,\"play_version\":5,\"package_name\":\"com.next\"}");
        assertEquals(3, checker.getUpdateType());

        // After an upgrade still below play_version, the same config fetched again prompts again.
        upgradeTo(2);
        await(() -> count("OnConfigLoad") == 4);
        assertEquals(3, checker.getUpdateType());
    }

    @Test
    public void promptTextsComeFromTheConfigOrTheBundledStrings() throws Exception {
        load("{\"update_type\":3,\"play_version\":5,\"package_name\":\"com.next\"}");
        // With no title or content in the config, type 3 falls back to the bundled strings ending
        // in _3, with Update and Quit as buttons. Type 1 changes the negative button to Later.
        assertEquals(app.getString(com.ly.updatechecker.R.string.update_dialog_title_3), checker.getUpdateTitle());
        assertEquals(app.getString(com.ly.updatechecker.R.string.update_dialog_content_3), checker.getUpdateContent());
        assertEquals("Update", checker.getUpdatePositiveBtnText());
        assertEquals("Quit", checker.getUpdateNegativeBtnText());

        load("{\"update_type\":1,\"play_version\":6,\"package_name\":\"com.next\",\"title\":\"New cards\",\"content\":\"Get them\"}");
        assertEquals("New cards", checker.getUpdateTitle());
        assertEquals("Get them", checker.getUpdateContent());
        assertEquals("Later", checker.getUpdateNegativeBtnText());
    }

    @Test
    public void upgradeAfterTheClickGrantsTheReward() throws Exception {
        load("{\"update_type\":1,\"play_version\":2,\"package_name\":\"com.next\",\"first_updated_reward\":\"yes\"}");
        // After setUpdatePushOk(true), the upgrade to play_version 2 logs update_success. With
        // first_updated_reward set to yes, it also grants the reward until consumeReward clears
        // it.
        checker.setUpdatePushOk(true);
        upgradeTo(2);
        assertTrue(logged("update_success\n"));
        assertTrue(checker.hasReward());
        assertEquals("You have received 50 coins for updating.", checker.getRewardContent(50));
        assertEquals(app.getString(R.string.reward_title), checker.getRewardTitle());
        assertEquals(app.getString(R.string.reward_btn), checker.getRewardBtnText());
        checker.consumeReward();
        assertFalse(checker.hasReward());
    }

    @Test
    public void rewardFollowsNoAndDefault() throws Exception {
        load("{\"update_type\":1,\"play_version\":5,\"package_name\":\"com.next\",\"first_updated_reward\":\"no\"}");
        // A reward flag already stored under reward_2 does not override "no". With
        // setUpdatePushOk(false), the upgrade logs update_partial.
        app.getSharedPreferences("update_checker", Context.MODE_PRIVATE).edit().putBoolean("reward_2", true).commit();
        checker.setUpdatePushOk(false);
        upgradeTo(2);
        assertTrue(logged("update_partial\n"));
        assertFalse(checker.hasReward());
        await(() -> count("OnConfigLoad") == 3);

        load("{\"update_type\":1,\"play_version\":5,\"package_name\":\"com.next\",\"first_updated_reward\":\"default\"}");
        // With "default", the reward follows the value passed to setUpdateRewardDefault before
        // each upgrade: true grants it at version 3, and false withholds it at version 4.
        checker.setUpdateRewardDefault(true);
        checker.setUpdatePushOk(false);
        upgradeTo(3);
        assertTrue(checker.hasReward());
        checker.setUpdateRewardDefault(false);
        checker.setUpdatePushOk(false);
        upgradeTo(4);
        assertFalse(checker.hasReward());
    }

    @Test
    public void sameVersionAfterTheClickIsAFailureJudgedOnce() throws Exception {
        load("{\"update_type\":1,\"play_version\":2,\"package_name\":\"com.next\",\"first_updated_reward\":\"yes\"}");
        checker.setUpdatePushOk(true);
        // After setUpdatePushOk(true), a restart still at version 1 logs update_failure once. A
        // second restart at the same version logs nothing more.
        upgradeTo(1);
        assertTrue(logged("update_failure\n"));
        assertFalse(checker.hasReward());
        ShadowLog.clear();
        upgradeTo(1);
        assertFalse(logged("update_failure\n"));
    }

    @Test
    public void dialogEventsCarryOccasionPackageAndVersion() throws Exception {
        load("{\"update_type\":1,\"play_version\":5,\"package_name\":\"com.next\"}");
        checker.setUpdatePushShow(true);
        checker.setUpdatePushOk(false);
        checker.setUpdatePushCancel(true);
        checker.setUpdatePushExit(false);
        String[] events = {"update_push_show", "update_push_ok", "update_push_cancel", "update_push_exit"};
        String[] occasions = {"launch", "interval", "launch", "interval"};
        for (int i = 0; i < events.length; i++) {
            // expected_version runs straight into recordStatus: with no line break, matching the
            // logged text exactly. Each setter's true maps to occasion launch and false to
            // interval.
            String expected = events[i] + "\noccasion:" + occasions[i] + "\npkg_name:com.next\nexpected_version:5recordStatus:";
            assertTrue(expected, logged(expected));
        }
    }
}
