/*
 * Shows the download list by reusing the host MainActivity's file adapter, shows an empty-state
 * layout when that adapter has no items, and fills a native ad template. initViews runs from
 * onCreateView, so the host must already be a MainActivity with mFileAdapter set. The ad loads
 * asynchronously and is discarded if the fragment has left its activity before the ad arrives.
 */
package com.almelix.freedownload.music.mp3downloader.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.almelix.freedownload.music.mp3downloader.R;
import com.almelix.freedownload.music.mp3downloader.model.PreferencesManager;
import com.almelix.freedownload.music.mp3downloader.util.Util;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class DownloadFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private LinearLayout mNoDownloadLinearLayout;
    private MainActivity mMainActivity;
    private PreferencesManager mPreferencesManager;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        mMainActivity = (MainActivity) getActivity();
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mNoDownloadLinearLayout = view.findViewById(R.id.noDownload_linearLayout);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mPreferencesManager = PreferencesManager.getInstance(getContext());
        mRecyclerView.setAdapter(null);

        // The count is checked only once, when the view is built. If items arrive later, the
        // empty-state layout stays visible, and in the empty case the list never gets a layout
        // manager.
        if ( mMainActivity.mFileAdapter.getItemCount() == 0 ) {
            mNoDownloadLinearLayout.setVisibility( View.VISIBLE );
        } else {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.setAdapter( mMainActivity.mFileAdapter );
        }

        // The loader is built with the activity rather than the fragment, so its callback can fire
        // after the fragment is detached or removed; the two checks below handle that.
        AdLoader adLoader = new AdLoader.Builder(mMainActivity, Util.NATIVE_AD_ID)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {

                        // Discard the ad if the fragment is already detached.
                        if (isDetached()) {
                            nativeAd.destroy();
                            return;
                        }

                        // Discard the ad as well if the fragment is no longer added.
                        if (mMainActivity == null || !isAdded()) {
                            nativeAd.destroy();
                            return;
                        }

                        // Show the ad.

                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().withMainBackgroundColor(new
                                ColorDrawable(getResources().getColor(R.color.gnt_white))).build();
                        // view is the layout inflated in onCreateView and passed into initViews,
                        // so the template is looked up in this fragment's own layout.
                        TemplateView template = view.findViewById(R.id.my_banner_template);
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);
                    }
                }).build();

        // Sends a default request with no extra options; the result arrives in the listener above.
        adLoader.loadAd(new AdRequest.Builder().build());

    }
}
