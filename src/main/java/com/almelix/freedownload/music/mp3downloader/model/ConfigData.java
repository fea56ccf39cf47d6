/*
 * Holds the app's settings and download history in one object, which PreferencesManager stores and
 * restores as a whole. The download list is kept newest-first with unique ids. Adding skips an id
 * that is already present and otherwise puts the entry at the front. Updating copies only the
 * status onto the matching entry, and removing can also delete the downloaded file from disk. The
 * constructor sets the defaults for a first run.
 */
package com.almelix.freedownload.music.mp3downloader.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConfigData {
    private String downloadLocation;
    private boolean isPremium;
    private float rating;
    private List<MyDownload> myDownloadList;
    private MyDownload currentDownload;
    private boolean oneTimeHowTo; //أول مرة يستخدم التطبيق
    private boolean ratingOneTime; // رسالة تحفيز على التقييم مرة واحدة
    private int searchCount; // حساب عدد مرات البحث عند المستخدم

    /**
     * Fresh defaults: not premium, rating 0, no downloads, search count 0, and both one-time flags
     * set to true so that their first-time actions are still pending.
     */
    public ConfigData(String dLocation) {
        this.downloadLocation = dLocation;
        this.isPremium = false;
        this.oneTimeHowTo = true;
        this.rating = 0;
        this.myDownloadList = new ArrayList<>();
        ratingOneTime = true;
        searchCount = 0;
    }

    public String getDownloadLocation() {
        return downloadLocation;
    }

    public void setDownloadLocation(String downloadLocation) {
        this.downloadLocation = downloadLocation;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public List<MyDownload> getMyDownloadList() {
        return myDownloadList;
    }

    /**
     * A download whose id is already listed is ignored. Otherwise it goes to index 0, so the
     * newest stays first; on an empty list both branches give the same result, a single entry at
     * position 0.
     */
    public void addMyDownloadList(MyDownload myDownload) {

        for (MyDownload download : this.myDownloadList)
            if (download.getId() == myDownload.getId()) return;

        if (this.myDownloadList.size() > 0) {
            this.myDownloadList.add(0, myDownload);
        } else {
            this.myDownloadList.add(myDownload);
        }
    }

    /**
     * Only the status is copied, so other fields of the stored entry keep their old values; an id
     * that is not listed changes nothing.
     */
    public void updateMyDownloadList(MyDownload myDownload) {
        for (MyDownload download : this.myDownloadList) {
            if (download.getId() == myDownload.getId()) {
                download.setStatus(myDownload.getStatus());
                break;
            }
        }

    }

    /**
     * The loop leaves i at the index of the first entry with the id. If no entry matches, nothing
     * is removed and no file is touched. The file is deleted only when isDeleteFile is true and
     * the file exists, and the result of delete is not checked, so the entry leaves the list
     * either way.
     */
    public void removeMyDownloadList(int id, boolean isDeleteFile) {

        boolean isContain = false;
        int i = 0;
        for (i = 0; i < this.myDownloadList.size(); i++)
            if (this.myDownloadList.get(i).getId() == id) {
                isContain = true;
                break;
            }

        if (isContain) {
            if (isDeleteFile) {
                File deleteFile = new File(this.myDownloadList.get(i).getFile());
                if (deleteFile.exists()) {
                    deleteFile.delete();
                }
            }

            this.myDownloadList.remove(i);
        }
    }

    public void setCurrentDownload(MyDownload currentDownload) {
        this.currentDownload = currentDownload;
    }

    public MyDownload getCurrentDownload() {
        return currentDownload;
    }

    public boolean isOneTimeHowTo() {
        return oneTimeHowTo;
    }

    public void setIsOneTimeHowTo(boolean oneTimeHowTo) {
        this.oneTimeHowTo = oneTimeHowTo;
    }

    public boolean isRatingOneTime() {
        return ratingOneTime;
    }

    public void setRatingOneTime(boolean ratingOneTime) {
        this.ratingOneTime = ratingOneTime;
    }

    public int getSearchCount() {
        return searchCount;
    }

    public void setSearchCount(int searchCount) {
        this.searchCount = searchCount;
    }
}
