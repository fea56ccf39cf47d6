package com.almelix.freedownload.music.mp3downloader.view;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.almelix.freedownload.music.mp3downloader.R;
import com.almelix.freedownload.music.mp3downloader.model.MyDownload;
import com.almelix.freedownload.music.mp3downloader.model.PreferencesManager;
import com.almelix.freedownload.music.mp3downloader.util.Util;
import com.google.android.material.appbar.MaterialToolbar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;
import com.tonyodev.fetch2.Status;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import songapi.SongApiServer;

/**
 * Starts MainActivity as the app starts it, behind its app-id check: create() runs into the check,
 * then the rest of onCreate's own work (its context, initViews, initListeners, HomeFragment), then
 * start and resume. Preferences are read afresh, as after a process start.
 */
final class Host {

    static ActivityController<MainActivity> start() throws Exception {
        return start(new Intent());
    }

    /** As start(), from intent: started_from opens the downloads screen in place of the home screen, as onCreate does. */
    static ActivityController<MainActivity> start(Intent intent) throws Exception {
        // Clearing the singleton makes getInstance read preferences afresh, as a new process
        // would.
        Field instance = PreferencesManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Registered under the "media" authority so that media scans have a provider to reach.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Android creates the manifest's providers at process start; Robolectric only on first use.
        Robolectric.setupContentProvider(PicassoProvider.class);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // After create() throws, controller.get() still returns the activity object, so the
        // remaining setup can go on.
        assertThrows(NullPointerException.class, controller::create);
        MainActivity activity = controller.get();
        Field context = MainActivity.class.getDeclaredField("mContext");
        context.setAccessible(true);
        // mContext is set before initViews, just as onCreate does past its check.
        context.set(activity, activity);
        call(activity, "initViews");
        call(activity, "initListeners");
        if (intent.getBooleanExtra(Util.STARTED_FROM, false))
            call(activity, "changeFragment", new DownloadFragment());
        else
            activity.getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, new HomeFragment()).commitNow();
        // visible() attaches the window, so isShown() and layout work in the tests.
        return controller.start().resume().visible();
    }

    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Takes the first declared method with this name and parameter count. Argument types are not
     * compared, and inherited methods are not searched.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The song API stand-in over folder, holding a made-up .mp3 file for each name; Util.mApiUrl points at it. */
    static SongApiServer songs(File folder, String... names) throws IOException {
        for (String name : names) {
            // Each file holds "ID3" plus the name, repeated 500 times. For example, "Red Rain"
            // gives 11 bytes × 500 = 5500 bytes.
            Files.write(new File(folder, name + ".mp3").toPath(), ("ID3" + name).repeat(500).getBytes());
        }
        SongApiServer server = new SongApiServer(folder);
        // mApiUrl is static, so every later request goes to this server until the next call.
        Util.mApiUrl = server.getAddress();
        return server;
    }

    /** Downloads name from the song API through MainActivity.startDownload, until it is finished. */
    static MyDownload download(MainActivity activity, SongApiServer server, String name) throws InterruptedException {
        // The thumbnails are empty. Uri.encode turns "Blue Moon.mp3" into "Blue%20Moon.mp3".
        activity.startDownload("", server.getAddress() + "files/" + Uri.encode(name + ".mp3"), "", name);
        List<MyDownload> list = PreferencesManager.getInstance(activity).getConfigData().getMyDownloadList();
        // The newest entry comes first, so its title and status show when this download is done.
        idleUntil(() -> !list.isEmpty() && list.get(0).getTitle().equals(name) && list.get(0).getStatus() == Status.COMPLETED.getValue());
        return list.get(0);
    }

    static int drawableOf(View imageButton) {
        return shadowOf(((ImageButton) imageButton).getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds, each of 10 ms of looper time plus a 10 ms real sleep. The sleep lets the
        // download and server threads make progress.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Serves a download of 1000 bytes that stops halfway until release is counted down (or ten seconds). */
    static final class HalfwayServer {
        final CountDownLatch release = new CountDownLatch(1);
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

        HalfwayServer() throws IOException {
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                // The response announces 1000 bytes but sends only 500 at first, so the client
                // sees 50.
                exchange.sendResponseHeaders(200, 1000);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[500]);
                out.flush();
                try {
                    // The wait is capped at ten seconds, so a test that never releases still ends.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                out.write(new byte[500]);
                out.close();
            });
            server.start();
        }

        /** Starts the download titled name through MainActivity.startDownload and waits for its halfway row. */
        void start(MainActivity activity, String name) throws InterruptedException {
            // Uses the loopback address with the port the server was bound to; port 0 asked for
            // any free port.
            activity.startDownload("", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + name, "", name);
            // 50 is the progress after the first 500 of 1000 bytes.
            idleUntil(() -> activity.mFileAdapter.getItemCount() > 0 && PreferencesManager.getInstance(activity).getConfigData().getMyDownloadList().get(0).getProgress() == 50);
        }
    }

    /** Opens the downloads screen from the toolbar and returns its list, laid out. */
    static RecyclerView openDownloads(MainActivity activity) throws InterruptedException {
        ((MaterialToolbar) activity.findViewById(R.id.topAppBar)).getMenu().performIdentifierAction(R.id.download_folder, 0);
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof DownloadFragment);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Waits until every row is laid out, so findViewHolderForAdapterPosition finds them.
        idleUntil(() -> list.getChildCount() == activity.mFileAdapter.getItemCount());
        return list;
    }

    /** Picks item index of the popup menu that the last click opened. */
    static void pickMenuItem(int index) {
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, index, 0);
    }

    /** Waits for a sliding view's animation to reach done; the host draws no frames, so this runs the view's own frame step. */
    static void settle(View view, BooleanSupplier done) throws InterruptedException {
        idleUntil(() -> {
            // computeScroll advances the view's scroller one step, as a drawn frame would.
            view.computeScroll();
            return done.getAsBoolean();
        });
    }

    static void settle(HomeFragment home, SlidingUpPanelLayout.PanelState state) throws InterruptedException {
        settle(home.mSlidingUpPanelLayout, () -> home.mSlidingUpPanelLayout.getPanelState() == state);
    }

    /** The device's media provider, which Robolectric lacks: records the files it is asked to scan. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The list is thread-safe because it is read on the test thread while calls may come from
         * others.
         */
        static final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg is the path to be scanned.
            scanned.add(arg);
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
