/*
 * Checks ConfigData's download list on the plain JVM. Adding keeps one entry per id with the
 * newest first, updating copies only the status onto the stored entry, and removing drops an entry
 * but deletes its file only when asked. TemporaryFolder supplies real files to delete.
 */
package com.almelix.freedownload.music.mp3downloader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class ConfigDataTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void addKeepsIdsUniqueNewestFirstAndUpdateCopiesOnlyTheStatus() {
        ConfigData config = new ConfigData("/music");
        config.addMyDownloadList(new MyDownload(1, "u1", "/music/a.mp3", 0, 1, "t1", "a"));
        config.addMyDownloadList(new MyDownload(2, "u2", "/music/b.mp3", 0, 1, "t2", "b"));
        // A second add with id 1 is ignored. The size stays 2, and the first-added entry keeps url
        // u1.
        config.addMyDownloadList(new MyDownload(1, "other", "/music/c.mp3", 0, 1, "t3", "c"));
        assertEquals(2, config.getMyDownloadList().size());
        assertEquals(2, config.getMyDownloadList().get(0).getId());
        assertEquals("u1", config.getMyDownloadList().get(1).getUrl());

        // This update for id 1 carries progress 100 and a different file, but only status 4 lands.
        // The update for id 9 matches nothing and changes nothing.
        config.updateMyDownloadList(new MyDownload(1, "x", "/x.mp3", 100, 4, "x", "x"));
        config.updateMyDownloadList(new MyDownload(9, "x", "/x.mp3", 100, 4, "x", "x"));
        // Index 1 holds id 1, because id 2 was added later and sits first.
        MyDownload updated = config.getMyDownloadList().get(1);
        assertEquals(4, updated.getStatus());
        assertEquals(0, updated.getProgress());
        assertEquals("/music/a.mp3", updated.getFile());
        assertEquals(1, config.getMyDownloadList().get(0).getStatus());
    }

    @Test
    public void removeDropsTheEntryAndDeletesItsFileOnlyWhenAsked() throws Exception {
        File kept = folder.newFile("kept.mp3");
        File deleted = folder.newFile("deleted.mp3");
        ConfigData config = new ConfigData(folder.getRoot().getPath());
        config.addMyDownloadList(new MyDownload(1, "u", kept.getPath(), 100, 4, "t", "kept"));
        config.addMyDownloadList(new MyDownload(2, "u", deleted.getPath(), 100, 4, "t", "deleted"));

        // An id that is not in the list removes nothing, even with deletion requested.
        config.removeMyDownloadList(7, true);
        assertEquals(2, config.getMyDownloadList().size());
        config.removeMyDownloadList(1, false);
        assertTrue(kept.exists());
        config.removeMyDownloadList(2, true);
        assertFalse(deleted.exists());
        assertTrue(config.getMyDownloadList().isEmpty());
    }
}
