/*
 * Process-wide singleton that loads ConfigData from shared preferences as a Gson JSON string and
 * writes it back. The config stays null until stored JSON exists or createConfigData is called, so
 * on a first run callers must create it before using getConfigData. Changes made to the returned
 * object persist only after saveConfigData is called.
 */
package com.almelix.freedownload.music.mp3downloader.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

public class PreferencesManager {

    static private PreferencesManager instance = null;

    static private final String PRE_KEY = "PRE_KEY";
    static private final String PRE_CONFIG_DATA = "PRE_CONFIG_DATA";

    private ConfigData mConfigData = null;

    private final SharedPreferences mSharePreferences;


    private PreferencesManager(@NonNull final Context context) {

        mSharePreferences = context.getSharedPreferences(PRE_KEY, 0);
        String stringData = mSharePreferences.getString(PRE_CONFIG_DATA, "");

        mConfigData = !TextUtils
                .isEmpty(stringData) ? new Gson()
                .fromJson(stringData, ConfigData.class) : null;


    }

    public static PreferencesManager getInstance(@NonNull final Context context) {
        if (null == instance) {
            instance = new PreferencesManager(context);
        }

        return instance;
    }

    public void createConfigData(@NonNull String downloadLocation) {

        mConfigData = new ConfigData(downloadLocation);
    }

    public ConfigData getConfigData() {
        return mConfigData;
    }


    /**
     * Each call re-serializes the whole object, download list included, and apply() writes it
     * asynchronously.
     */
    public void saveConfigData() {
        mSharePreferences.edit().putString(PRE_CONFIG_DATA, new Gson().toJson(mConfigData)).apply();
    }
}
