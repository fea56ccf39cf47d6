/*
 * Drives the downloads screen end to end under Robolectric. setUp starts MainActivity through
 * Host, with a local song API over a temporary folder. HalfwayServer supplies a half-finished
 * download: it sends 500 of 1000 bytes, then waits on its latch. Host.idleUntil runs the main
 * looper while downloads run on other threads, so assertions wait on stored ConfigData status and
 * on laid-out RecyclerView rows rather than on fixed delays.
 */
package com.almelix.freedownload.music.mp3downloader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almelix.freedownload.music.mp3downloader.R;
import com.almelix.freedownload.music.mp3downloader.model.ConfigData;
import com.almelix.freedownload.music.mp3downloader.model.MyDownload;
import com.almelix.freedownload.music.mp3downloader.model.PreferencesManager;
import com.almelix.freedownload.music.mp3downloader.util.Util;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tonyodev.fetch2.Status;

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

import songapi.SongApiServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SongApiServer server;
    /**
     * Built in the constructor. JUnit makes a new instance for each test, so every test gets its
     * own server on a free loopback port.
     */
    private final Host.HalfwayServer halfway;
    private MainActivity activity;

    public DownloadsTest() throws Exception {
        halfway = new Host.HalfwayServer();
    }

    @Before
    public void setUp() throws Exception {
        // Writes Blue Moon.mp3 and Red Rain.mp3 into the folder and points Util.mApiUrl at the
        // server before the activity starts.
        server = Host.songs(folder.getRoot(), "Blue Moon", "Red Rain");
        activity = Host.start().get();
    }

    @After
    public void tearDown() {
        // Counting down first lets a handler still blocked halfway finish, instead of leaving its
        // thread parked for up to ten seconds.
        halfway.release.countDown();
        halfway.server.stop(0);
        server.stop();
    }

    private ConfigData config() {
        return PreferencesManager.getInstance(activity).getConfigData();
    }

    /**
     * Only works for rows that are laid out. openDownloads waits until every adapter item has a
     * child view.
     */
    private static View view(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) view(list, position, id)).getText().toString();
    }

    @Test
    public void theListShowsThePlaceholderOrTheRows() throws Exception {
        Host.openDownloads(activity);
        // With no downloads stored, the placeholder layout is the one shown.
        assertTrue(activity.findViewById(R.id.noDownload_linearLayout).isShown());
        activity.onBackPressed();

        Host.download(activity, server, "Blue Moon");
        RecyclerView list = Host.openDownloads(activity);
        assertFalse(activity.findViewById(R.id.noDownload_linearLayout).isShown());
        assertEquals("Blue Moon", text(list, 0, R.id.title_textView));
    }

    @Test
    public void progressUpdatesTheRow() throws Exception {
        halfway.start(activity, "slow");
        RecyclerView list = Host.openDownloads(activity);
        // The server stalls after 500 of 1000 bytes, so the row reads 50% and the stored status
        // stays DOWNLOADING.
        assertEquals("50%", text(list, 0, R.id.progress_textView));
        assertEquals(Status.DOWNLOADING.getValue(), config().getMyDownloadList().get(0).getStatus());
        assertEquals(R.drawable.ic_pause, Host.drawableOf(view(list, 0, R.id.play_pause_imageButton)));

        // Releasing the second half lets the download finish. The row then hides its percentage
        // and its button switches to play.
        halfway.release.countDown();
        Host.idleUntil(() -> config().getMyDownloadList().get(0).getStatus() == Status.COMPLETED.getValue());
        Host.idleUntil(() -> !view(list, 0, R.id.progress_textView).isShown());
        assertEquals(R.drawable.ic_play_arrow, Host.drawableOf(view(list, 0, R.id.play_pause_imageButton)));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aFinishedRowsViewReusedForAnUnfinishedDownloadShowsItsProgress() throws Exception {
        Host.download(activity, server, "Blue Moon");
        halfway.start(activity, "slow");
        // Newest first: the running download is row 0 and the finished Blue Moon is row 1.
        RecyclerView.ViewHolder finished = Host.openDownloads(activity).findViewHolderForAdapterPosition(1);
        ((RecyclerView.Adapter) activity.mFileAdapter).bindViewHolder(finished, 0);
        assertEquals(View.VISIBLE, finished.itemView.findViewById(R.id.progress_textView).getVisibility());
    }

    @Test
    public void theRowButtonPausesAndResumes() throws Exception {
        halfway.start(activity, "slow");
        RecyclerView list = Host.openDownloads(activity);
        MyDownload download = config().getMyDownloadList().get(0);

        // The row button pauses a running download. Status and icon change asynchronously, hence
        // idleUntil.
        view(list, 0, R.id.play_pause_imageButton).performClick();
        Host.idleUntil(() -> download.getStatus() == Status.PAUSED.getValue());
        Host.idleUntil(() -> Host.drawableOf(view(list, 0, R.id.play_pause_imageButton)) == R.drawable.ic_play_arrow);

        view(list, 0, R.id.play_pause_imageButton).performClick();
        Host.idleUntil(() -> download.getStatus() == Status.DOWNLOADING.getValue());
        halfway.release.countDown();
        Host.idleUntil(() -> download.getStatus() == Status.COMPLETED.getValue());
        // After resuming, the whole body arrives, so 1000 bytes end up on disk.
        assertEquals(1000, new File(download.getFile()).length());
    }

    @Test
    public void completionIsStoredScannedAndAsksForARatingOnce() throws Exception {
        MyDownload download = Host.download(activity, server, "Blue Moon");
        assertEquals(Status.COMPLETED.getValue(), config().getMyDownloadList().get(0).getStatus());
        // MediaProvider records each scan call, so this shows the completed file's path was passed
        // for scanning.
        Host.idleUntil(() -> Host.MediaProvider.scanned.contains(download.getFile()));
        View rating = activity.findViewById(R.id.rating_relativeLayout);
        assertTrue(rating.isShown());

        // Once the rating prompt is closed, a second completed download must not show it again.
        activity.findViewById(R.id.ratingClose_button).performClick();
        Host.download(activity, server, "Red Rain");
        assertFalse(rating.isShown());
    }

    @Test
    public void aFinishedRowPlaysOnTheHomeScreenAndAnUnfinishedOneSaysSo() throws Exception {
        MyDownload download = Host.download(activity, server, "Blue Moon");
        // ShadowMediaPlayer needs media info for a data source before prepare succeeds. This gives
        // the file a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(download.getFile()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        halfway.start(activity, "slow");
        RecyclerView list = Host.openDownloads(activity);

        // Row 0 is the unfinished download, so tapping it only shows a toast.
        view(list, 0, R.id.download_constraintLayout).performClick();
        assertEquals("File Not Downloaded", ShadowToast.getTextOfLatestToast());

        // Row 1 is the finished download. Tapping it plays it in HomeFragment's panel.
        view(list, 1, R.id.download_constraintLayout).performClick();
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertEquals("Blue Moon", ((TextView) activity.findViewById(R.id.player_title_textView)).getText().toString());
        Host.settle(home, SlidingUpPanelLayout.PanelState.EXPANDED);

        // A start with started_from opens the downloads screen first. Playing from there must
        // still reach the home player.
        activity = Host.start(new Intent().putExtra(Util.STARTED_FROM, true)).get();
        view(Host.openDownloads(activity), 1, R.id.download_constraintLayout).performClick();
        assertEquals("Blue Moon", ((TextView) activity.findViewById(R.id.player_title_textView)).getText().toString());
    }

    @Test
    public void deleteDropsTheDownloadEverywhere() throws Exception {
        MyDownload download = Host.download(activity, server, "Blue Moon");
        RecyclerView list = Host.openDownloads(activity);

        view(list, 0, R.id.menu_imageButton).performClick();
        // Item 0 of the row menu deletes: the row, the stored entry and the file all go.
        Host.pickMenuItem(0);
        Host.idleUntil(() -> activity.mFileAdapter.getItemCount() == 0);
        assertTrue(config().getMyDownloadList().isEmpty());
        assertFalse(new File(download.getFile()).exists());
    }

    @Test
    public void shareSendsTheFinishedFileOnly() throws Exception {
        MyDownload download = Host.download(activity, server, "Blue Moon");
        halfway.start(activity, "slow");
        RecyclerView list = Host.openDownloads(activity);

        view(list, 0, R.id.menu_imageButton).performClick();
        // Item 1 shares. For an unfinished download it refuses with a toast.
        Host.pickMenuItem(1);
        assertEquals("File Not Downloaded", ShadowToast.getTextOfLatestToast());

        view(list, 1, R.id.menu_imageButton).performClick();
        Host.pickMenuItem(1);
        // The share goes through a chooser, so the actual send intent is the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's provider authority, with read permission
        // granted, and it opens to the full file length.
        assertEquals("com.almelix.freedownload.music.mp3downloader.provider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(new File(download.getFile()).length(), activity.getContentResolver().openInputStream(uri).available());
    }

    @Test
    public void aRunningDownloadsNotificationOpensMainActivityFromIt() throws Exception {
        halfway.start(activity, "slow");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The running download posts a notification titled with its file name: slow.mp3 for the
        // title slow.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("slow.mp3", shadowOf(notification).getContentTitle().toString());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Its content intent reopens MainActivity with started_from set, which opens the downloads
        // screen.
        assertTrue(intent.getBooleanExtra("started_from", false));
    }

    @Test
    public void historyComesBackAfterARestart() throws Exception {
        Host.download(activity, server, "Blue Moon");
        // A new start resets PreferencesManager, so this list is read back from storage.
        activity = Host.start().get();
        RecyclerView list = Host.openDownloads(activity);
        assertEquals("Blue Moon", text(list, 0, R.id.title_textView));
        assertEquals(Status.COMPLETED.getValue(), config().getMyDownloadList().get(0).getStatus());
    }
}
