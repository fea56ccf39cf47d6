/*
 * Robolectric tests of how MainActivity starts. Built straight from the manifest, create throws a
 * NullPointerException. Started through Host.start() instead, the activity shows the home fragment
 * in frameLayout, a toolbar with the downloads action, and the drawer. It also begins with a
 * config that has no downloads and the Music folder as its download location.
 */
package com.almelix.freedownload.music.mp3downloader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import androidx.drawerlayout.widget.DrawerLayout;

import com.almelix.freedownload.music.mp3downloader.R;
import com.almelix.freedownload.music.mp3downloader.model.ConfigData;
import com.almelix.freedownload.music.mp3downloader.model.PreferencesManager;
import com.almelix.freedownload.music.mp3downloader.util.Util;
import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The start: MainActivity from the real manifest, which stops at its app-id check here. */
    @Test
    public void startStopsAtTheAppIdCheck() {
        assertThrows(NullPointerException.class, () -> Robolectric.buildActivity(MainActivity.class).create());
    }

    @Test
    public void behindTheCheckShowsHomeToolbarAndDrawerWithAFreshConfig() throws Exception {
        MainActivity activity = Host.start().get();

        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertTrue(home.getView().isShown());
        assertNotNull(((MaterialToolbar) activity.findViewById(R.id.topAppBar)).getMenu().findItem(R.id.download_folder));
        assertTrue(activity.findViewById(R.id.drawerLayout) instanceof DrawerLayout);

        ConfigData config = PreferencesManager.getInstance(activity).getConfigData();
        assertTrue(config.getMyDownloadList().isEmpty());
        // Starting is expected to create Music under Robolectric's external storage, put its
        // absolute path in Util.DOWNLOAD_LOCATION, and copy that path into the fresh config.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        assertTrue(music.isDirectory());
        assertEquals(music.getAbsolutePath(), Util.DOWNLOAD_LOCATION);
        assertEquals(Util.DOWNLOAD_LOCATION, config.getDownloadLocation());
    }
}
