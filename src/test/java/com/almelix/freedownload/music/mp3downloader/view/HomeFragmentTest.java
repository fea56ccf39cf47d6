/*
 * Exercises HomeFragment under Robolectric against a local song API that holds Blue Moon, blue sky
 * and Red Rain. It covers searching, the empty-query guard, downloading a result through to its
 * stored finished entry, the title check in startDownload, opening a video, playing a finished
 * download and the one-time how-to hint. The search helper types into the box, clicks the search
 * button and waits until the list lays out the expected number of rows.
 */
package com.almelix.freedownload.music.mp3downloader.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almelix.freedownload.music.mp3downloader.R;
import com.almelix.freedownload.music.mp3downloader.model.ConfigData;
import com.almelix.freedownload.music.mp3downloader.model.MyDownload;
import com.almelix.freedownload.music.mp3downloader.model.PreferencesManager;
import com.almelix.freedownload.music.mp3downloader.util.Util;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import songapi.SongApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SongApiServer server;
    private MainActivity activity;
    private HomeFragment home;
    private RecyclerView results;

    @Before
    public void setUp() throws Exception {
        server = Host.songs(folder.getRoot(), "Blue Moon", "blue sky", "Red Rain");
        activity = Host.start().get();
        home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        results = activity.findViewById(R.id.search_recyclerView);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ConfigData config() {
        return PreferencesManager.getInstance(activity).getConfigData();
    }

    private void search(String query, int rows) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.search_editText)).setText(query);
        activity.findViewById(R.id.search_imageButton).performClick();
        // Waits on laid-out children rather than the adapter count, so row() can find view holders
        // afterwards. A wait for 0 rows holds at once.
        Host.idleUntil(() -> results.getChildCount() == rows);
    }

    private View row(int position, int id) {
        return results.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void searchShowsTheMatchingRowsAndCountsIt() throws Exception {
        // Surrounding spaces are trimmed and case is ignored: BLUE finds Blue Moon and blue sky
        // but not Red Rain.
        search(" BLUE ", 2);
        assertEquals("Blue Moon", ((TextView) row(0, R.id.title_textView)).getText().toString());
        assertEquals("blue sky", ((TextView) row(1, R.id.title_textView)).getText().toString());
        // Exactly one search is counted, and it was saved before the response arrived.
        assertEquals(1, config().getSearchCount());
    }

    @Test
    public void anEmptySearchSaysSoAndSendsNothing() throws Exception {
        search("   ", 0);
        assertEquals("Type a song name", ShadowToast.getTextOfLatestToast());
        // The empty query never reaches the counter.
        assertEquals(0, config().getSearchCount());
    }

    @Test
    public void aDownloadClickEndsInTheFinishedFileAndItsRow() throws Exception {
        search("red", 1);
        row(0, R.id.download_imageButton).performClick();
        // The saved file is named after the title, inside Util.DOWNLOAD_LOCATION.
        File file = new File(Util.DOWNLOAD_LOCATION, "Red Rain.mp3");
        // Waits for the first stored entry to reach status 4, the value this test treats as
        // finished.
        Host.idleUntil(() -> !config().getMyDownloadList().isEmpty() && config().getMyDownloadList().get(0).getStatus() == 4);
        // The downloaded bytes must equal the source file in the temporary folder.
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "Red Rain.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(1, activity.mFileAdapter.getItemCount());
        assertEquals(file.getPath(), config().getMyDownloadList().get(0).getFile());
    }

    @Test
    public void aTitleThatLeavesTheDownloadFolderIsRefused() {
        // A title of ../x would put the file outside the download folder, so startDownload refuses
        // it with a toast and adds no row.
        activity.startDownload("", server.getAddress() + "files/x.mp3", "", "../x");
        assertEquals("Invalid file name", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.mFileAdapter.getItemCount());
    }

    @Test
    public void aPlayClickOpensTheVideo() throws Exception {
        search("red", 1);
        row(0, R.id.playConstraintLayout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The server's row id Red+Rain reaches the intent unchanged, appended to Util.VIDEO_URL.
        assertEquals(Util.VIDEO_URL + "Red+Rain", intent.getDataString());
    }

    @Test
    public void playDownloadPlaysAFinishedDownloadAndTheButtonPausesIt() throws Exception {
        MyDownload download = Host.download(activity, server, "Blue Moon");
        // Without media info for this path, the shadow player cannot prepare the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(download.getFile()), new ShadowMediaPlayer.MediaInfo(60000, 0));

        home.playDownload(download.getId());
        // Read by reflection because the player field is private.
        MediaPlayer player = (MediaPlayer) Host.field(home, "mMediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals("Blue Moon", ((TextView) activity.findViewById(R.id.player_title_textView)).getText().toString());
        assertEquals(R.drawable.ic_pause, Host.drawableOf(activity.findViewById(R.id.player_playPause_imageButton)));
        // The panel slides open. settle steps its scroll until the state is EXPANDED, since no
        // frames are drawn.
        Host.settle(home, SlidingUpPanelLayout.PanelState.EXPANDED);

        // A tap on the panel button pauses playback and switches the icon back to play.
        activity.findViewById(R.id.player_playPause_imageButton).performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow, Host.drawableOf(activity.findViewById(R.id.player_playPause_imageButton)));
    }

    @Test
    public void theHowToShowsOnFirstStartAndNotAfterItsTap() throws Exception {
        View howTo = activity.findViewById(R.id.howTo_textView);
        // A fresh start has the one-time flag set, so the hint shows.
        assertTrue(howTo.isShown());
        howTo.performClick();
        assertFalse(howTo.isShown());
        // A new start reads preferences afresh, which proves the cleared flag was saved.
        assertFalse(Host.start().get().findViewById(R.id.howTo_textView).isShown());
    }
}
