package com.almelix.freedownload.music.mp3downloader.view;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.almelix.freedownload.music.mp3downloader.R;
import com.almelix.freedownload.music.mp3downloader.model.PreferencesManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as the app starts it, behind its app-id check: create() runs into the check,
 * then the rest of onCreate's own work (its context, initViews, initListeners, HomeFragment), then
 * start and resume. Preferences are read afresh, as after a process start.
 */
final class Host {

    static ActivityController<MainActivity> start() throws Exception {
        Field instance = PreferencesManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        assertThrows(NullPointerException.class, controller::create);
        MainActivity activity = controller.get();
        Field context = MainActivity.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(activity, activity);
        call(activity, "initViews");
        call(activity, "initListeners");
        activity.getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, new HomeFragment()).commitNow();
        return controller.start().resume().visible();
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The device's media provider, which Robolectric lacks: records the files it is asked to scan. */
    public static class MediaProvider extends ContentProvider {
        static final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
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
