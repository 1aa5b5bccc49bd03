/*
 * Checks the ranking screen against the app server. Each test posts event reports for several
 * device ids, then opens RankingActivity and reads its list once the load ends. Type 2 reports go
 * to one upload script and the others to another, and the expected counts add both, as bob's 2 + 2
 * = 4 shows. The download time is kept in the "MainActivity" preferences. Tests move it back, cut
 * the network or replace the server, then send the activity through pause and resume to see
 * whether it downloads again or lists the rows stored in the ranking table.
 */
package com.solvono.distquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.AppServer;

/** The ranking from the main menu, with the server's ranking built from event reports posted here. */
@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest extends TestSdks {

    /**
     * The script whose received requests count the ranking downloads.
     */
    private static final String DOWNLOAD = "distquake_download_ranking.php";

    /** Posts event reports of a device to the server, as SensorService does. */
    private void report(String id, int type, int times) throws IOException {
        for (int i = 0; i < times; i++) {
            // Type 2 goes to the bis script and any other type to the plain one.
            String script = type == 2 ? "distquake_upload4bis.php" : "distquake_upload4.php";
            HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.server_name) + script).openConnection();
            c.setDoOutput(true);
            // Each report is a separate POST of u_id and e_t, and the server must answer exactly
            // "ok" or the test fails.
            c.getOutputStream().write(("u_id=" + id + "&e_t=" + type).getBytes(StandardCharsets.UTF_8));
            assertEquals("ok", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static SharedPreferences main() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Waits for the list's load to end (the spinner hides) and returns its rows as "position nick detected". */
    private static List<String> rows(RankingActivity a) throws InterruptedException {
        // Polls for at most 100 rounds, each running the main looper and then sleeping 50 ms,
        // about five seconds in all, until the spinner is gone.
        View spinner = a.findViewById(R.id.progressBar1);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (spinner.getVisibility() == View.GONE) break;
            Thread.sleep(50);
        }
        // Fails if the spinner never hid within the polling window.
        assertEquals(View.GONE, spinner.getVisibility());
        ListView list = a.findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built from the adapter with no view to reuse, so rows the ListView
            // has not laid out are still read.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textView1)).getText() + " " + ((TextView) row.findViewById(R.id.textView2)).getText()
                    + " " + ((TextView) row.findViewById(R.id.textView3)).getText());
        }
        return rows;
    }

    private static void comeBack(ActivityController<RankingActivity> controller) {
        // Leaves the screen and returns to it, running onPause, onStop, onRestart, onStart and
        // onResume, so whatever the activity does on a return runs again.
        controller.pause().stop().restart().resume();
    }

    private static ActivityController<RankingActivity> openFromMainMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_ranking);
        // Built from the intent MainActivity started, so it arrives exactly as the menu sent it.
        return Robolectric.buildActivity(RankingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void rankingFromMainMenu() throws Exception {
        report("alice", 1, 3);
        report("bob", 1, 2);
        report("albert", 2, 1);
        ActivityController<RankingActivity> controller = openFromMainMenu();
        RankingActivity a = controller.get();
        // Ranked by count, highest first, with positions starting at 1.
        assertEquals(List.of("1 alice 3", "2 bob 2", "3 albert 1"), rows(a));
        // The downloaded rows are also stored in the ranking table, three of them here.
        try (Cursor stored = new DatabaseHelper(a).getReadableDatabase().rawQuery("SELECT nick, detected FROM ranking", null)) {
            assertEquals(3, stored.getCount());
        }
        // Runs what is still posted to the main looper, so the ad view is in its container before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((FrameLayout) a.findViewById(R.id.ad_view_container)).getChildAt(0) instanceof AdView);

        // Ten minutes later the ranking is downloaded again and replaces the stored one.
        report("bob", 2, 2);
        // 601000 ms is ten minutes and one second ago, just past the ten-minute window, so the
        // return downloads again.
        main().edit().putLong("ranking_last_download", System.currentTimeMillis() - 601000).commit();
        comeBack(controller);
        assertEquals(List.of("1 bob 4", "2 alice 3", "3 albert 1"), rows(a));
        // Within ten minutes, or offline, the stored table is listed without asking the server.
        comeBack(controller);
        assertEquals(List.of("1 bob 4", "2 alice 3", "3 albert 1"), rows(a));
        main().edit().putLong("ranking_last_download", 0).commit();
        // With no active network the download is skipped, even though a last download time of 0
        // lies far in the past.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        comeBack(controller);
        assertEquals(List.of("1 bob 4", "2 alice 3", "3 albert 1"), rows(a));
        // Only the first load and the one past ten minutes reached the server.
        assertEquals(2, server.received(DOWNLOAD).size());

        // A pro owner gets the same list, but no ad view is added.
        main().edit().putBoolean("pro_owned", true).commit();
        RankingActivity pro = Robolectric.buildActivity(RankingActivity.class).setup().get();
        assertEquals(3, rows(pro).size());
        assertEquals(0, ((FrameLayout) pro.findViewById(R.id.ad_view_container)).getChildCount());
    }

    @Test
    public void searchFiltersByNickPrefix() throws Exception {
        report("alice", 1, 2);
        report("Alfred", 1, 3);
        report("bob", 1, 1);
        ActivityController<RankingActivity> controller = Robolectric.buildActivity(RankingActivity.class).setup();
        RankingActivity a = controller.get();
        assertEquals(3, rows(a).size());
        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // Submitting "al" matches both Alfred and alice regardless of case and numbers the matches
        // from 1.
        search.setQuery("al", true);
        assertEquals(List.of("1 Alfred 3", "2 alice 2"), rows(a));
        // The close button clears the query, and the full list comes back.
        search.findViewById(R.id.search_close_btn).performClick();
        assertEquals(List.of("1 Alfred 3", "2 alice 2", "3 bob 1"), rows(a));
    }

    @Test
    public void leavingDuringALoadListsOnReturn() throws Exception {
        report("alice", 1, 1);
        // A first activity loads once, so that the second one finds a stored ranking.
        rows(Robolectric.buildActivity(RankingActivity.class).setup().get());
        List<Runnable> background = new ArrayList<>();
        // AsyncTasks started from here on are queued in background instead of running, so the test
        // decides when each one finishes.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<RankingActivity> controller = Robolectric.buildActivity(RankingActivity.class).setup();
        // The stored ranking's load ends after the user has left, and the user comes back.
        controller.pause();
        // The first queued task finishes while the activity is paused, and idling delivers its
        // result to the paused activity.
        background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        comeBack(controller);
        while (!background.isEmpty()) background.remove(0).run();
        assertEquals(List.of("1 alice 1"), rows(controller.get()));
    }

    @Test
    public void badReplyOrNoServerKeepsTheStoredList() throws Exception {
        report("alice", 1, 1);
        ActivityController<RankingActivity> controller = Robolectric.buildActivity(RankingActivity.class).setup();
        RankingActivity a = controller.get();
        assertEquals(List.of("1 alice 1"), rows(a));
        // The port comes from the server_name URL, so the replacement listens where the app
        // connects.
        int port = Uri.parse(a.getString(R.string.server_name)).getPort();
        server.stop();
        for (String reply : new String[]{"nok"}) {
            HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            bad.createContext("/", exchange -> {
                // The length sent is the character count, which equals the byte count for this
                // ASCII reply.
                exchange.sendResponseHeaders(200, reply.length());
                exchange.getResponseBody().write(reply.getBytes(StandardCharsets.UTF_8));
                exchange.close();
            });
            bad.start();
            try {
                // Clearing the last download time makes the return ask the server, which answers
                // "nok"; the stored row is expected to stay.
                main().edit().putLong("ranking_last_download", 0).commit();
                comeBack(controller);
                assertEquals(reply, List.of("1 alice 1"), rows(a));
            } finally {
                bad.stop(0);
            }
        }
        // With no server at all, the stored ranking is listed.
        main().edit().putLong("ranking_last_download", 0).commit();
        // With nothing listening on the port the connection fails, and a new activity still lists
        // the stored row.
        assertEquals(List.of("1 alice 1"), rows(Robolectric.buildActivity(RankingActivity.class).setup().get()));
        // A server is started again on the same port and kept in server.
        server = AppServer.start(port);
    }
}
