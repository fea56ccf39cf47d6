/*
 * Runs the search screen and the player panel. A typed query goes to the song API's search
 * endpoint through a Volley queue, and the returned items replace the list that SearchAdapter
 * shows. A result's download click asks the convert endpoint for a link and hands it to
 * MainActivity.startDownload. A finished download is looked up by id in the stored ConfigData and
 * played by one MediaPlayer, which is created on first use and reset for each later track. Every
 * request is tagged with this fragment, so onDestroy can cancel the pending ones before it
 * releases the player.
 */
package com.almelix.freedownload.music.mp3downloader.view;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.almelix.freedownload.music.mp3downloader.R;
import com.almelix.freedownload.music.mp3downloader.adapter.SearchAdapter;
import com.almelix.freedownload.music.mp3downloader.listener.VideoListener;
import com.almelix.freedownload.music.mp3downloader.model.ConfigData;
import com.almelix.freedownload.music.mp3downloader.model.MyDownload;
import com.almelix.freedownload.music.mp3downloader.model.PreferencesManager;
import com.almelix.freedownload.music.mp3downloader.model.Video;
import com.almelix.freedownload.music.mp3downloader.util.Util;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: searches songs through the song API, starts a result's MP3 download in
 * MainActivity, and plays finished downloads in the sliding player panel.
 */
public class HomeFragment extends Fragment implements VideoListener {

    /**
     * Unlike the other fields this one is not private. Host reads it to wait for the panel to
     * settle.
     */
    SlidingUpPanelLayout mSlidingUpPanelLayout;
    private EditText mSearchEditText;
    private TextView mHowToTextView;
    private TextView mPlayerTitleTextView;
    private ImageButton mPlayPauseImageButton;
    private PreferencesManager mPreferencesManager;
    private RequestQueue mQueue;
    /**
     * Null until the first playDownload and again after onDestroy. While it is null the play/pause
     * button does nothing.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * SearchAdapter holds this same list, so it is cleared and refilled in place rather than
     * replaced, and the adapter is notified after each refill.
     */
    private final List<Video> mVideoList = new ArrayList<>();
    private SearchAdapter mSearchAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mSlidingUpPanelLayout = view.findViewById(R.id.slidingUpPanelLayout);
        mSearchEditText = view.findViewById(R.id.search_editText);
        mHowToTextView = view.findViewById(R.id.howTo_textView);
        mPlayerTitleTextView = view.findViewById(R.id.player_title_textView);
        mPlayPauseImageButton = view.findViewById(R.id.player_playPause_imageButton);
        RecyclerView recyclerView = view.findViewById(R.id.search_recyclerView);
        mPreferencesManager = PreferencesManager.getInstance(getContext());
        // One queue serves the fragment's whole life. onDestroy cancels its requests by tag.
        mQueue = Volley.newRequestQueue(getContext());

        mSearchAdapter = new SearchAdapter(mVideoList, this, getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mSearchAdapter);

        view.findViewById(R.id.search_imageButton).setOnClickListener(v -> search());
        // Only the keyboard's search action starts a search. Returning false for any other action
        // leaves it to the default handling.
        mSearchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            search();
            return true;
        });

        //----------------------One time how-to----------------------
        if (mPreferencesManager.getConfigData().isOneTimeHowTo())
            mHowToTextView.setVisibility(View.VISIBLE);
        // Tapping the hint hides it and saves the flag as off, so later starts do not show it.
        mHowToTextView.setOnClickListener(v -> {
            mHowToTextView.setVisibility(View.GONE);
            mPreferencesManager.getConfigData().setIsOneTimeHowTo(false);
            mPreferencesManager.saveConfigData();
        });

        mPlayPauseImageButton.setOnClickListener(v -> {
            if (mMediaPlayer == null) return;
            // The icon shows what the next tap will do: a pause icon while playing, a play arrow
            // while paused.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mPlayPauseImageButton.setImageResource(R.drawable.ic_play_arrow);
            } else {
                mMediaPlayer.start();
                mPlayPauseImageButton.setImageResource(R.drawable.ic_pause);
            }
        });
    }

    /**
     * Sends the trimmed query, escaped by Uri.encode so spaces and symbols survive in the q
     * parameter, and replaces the results with the answer.
     */
    private void search() {
        // Trimming comes before the empty check, so a query of only spaces is refused. For example
        // " BLUE " is sent as BLUE.
        String query = mSearchEditText.getText().toString().trim();
        if (query.isEmpty()) {
            Toast.makeText(getContext(), "Type a song name", Toast.LENGTH_SHORT).show();
            return;
        }
        // The counter is raised and saved before the request goes out, so a search that later
        // fails still counts. An empty query never reaches this point.
        ConfigData configData = mPreferencesManager.getConfigData();
        configData.setSearchCount(configData.getSearchCount() + 1);
        mPreferencesManager.saveConfigData();

        get(Util.mApiUrl + "search?q=" + Uri.encode(query), "Search failed", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // If there is no items array this throws before the list is cleared, so the
                    // failure toast shows and the old results stay.
                    JSONArray items = response.getJSONArray("items");
                    mVideoList.clear();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        // getString throws for a missing key, which jumps to the toast before
                        // notifyDataSetChanged runs.
                        mVideoList.add(new Video(item.getString("id"), item.getString("title"), item.getString("thumbnail")));
                    }
                    mSearchAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Toast.makeText(getContext(), "Search failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** A GET whose answer is dropped once this fragment is destroyed; a failure shows failureText. */
    private void get(String url, final String failureText, Response.Listener<JSONObject> listener) {
        // Volley calls both listeners on the main thread. The error listener only shows
        // failureText.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, listener, error ->
                Toast.makeText(getContext(), failureText, Toast.LENGTH_SHORT).show());
        // The tag lets onDestroy's cancelAll(this) drop every request still queued or in flight,
        // so their listeners, which touch views and getActivity(), do not run after destruction.
        request.setTag(this);
        mQueue.add(request);
    }

    @Override
    public void onDownloadClick(int position) {
        // The Video is captured now, so the answer uses this row's data even if a new search
        // refills the list before it arrives.
        final Video video = mVideoList.get(position);
        get(Util.mApiUrl + "convert?url=" + Uri.encode(Util.VIDEO_URL + video.getId()), "Download failed", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The convert answer must carry a link. Without one the toast shows and no
                // download starts.
                try {
                    ((MainActivity) getActivity()).startDownload(video.getThumbnail(), response.getString("link"), video.getThumbnail(), video.getTitle());
                } catch (JSONException e) {
                    Toast.makeText(getContext(), "Download failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onPlayClick(int position) {
        // Opens the row's video page with whichever app handles ACTION_VIEW. For example, id
        // Red+Rain gives Util.VIDEO_URL + "Red+Rain".
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Util.VIDEO_URL + mVideoList.get(position).getId())));
    }

    /** Plays the finished download with this id in the player panel. */
    public void playDownload(int id) {
        // A linear search over the stored downloads. An unknown id does nothing, and the return
        // after the first match ends the loop.
        for (MyDownload download : mPreferencesManager.getConfigData().getMyDownloadList()) {
            if (download.getId() != id) continue;
            mPlayerTitleTextView.setText(download.getTitle());
            try {
                // The player is created once and reset for later tracks, because setDataSource is
                // only allowed in the idle state that a new or reset player is in.
                if (mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();
                    // On completion only the icon goes back to play. The player keeps its data
                    // source, so the button's start() plays the track again.
                    mMediaPlayer.setOnCompletionListener(mp -> mPlayPauseImageButton.setImageResource(R.drawable.ic_play_arrow));
                } else {
                    mMediaPlayer.reset();
                }
                mMediaPlayer.setDataSource(download.getFile());
                // prepare() is synchronous, so start() can follow it at once.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                mPlayPauseImageButton.setImageResource(R.drawable.ic_pause);
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            } catch (IOException e) {
                Toast.makeText(getContext(), "Cannot play this file", Toast.LENGTH_SHORT).show();
            }
            return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mQueue.cancelAll(this);
        if (mMediaPlayer != null) {
            // Frees the native player. Setting the field to null makes a later button tap a no-op.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
