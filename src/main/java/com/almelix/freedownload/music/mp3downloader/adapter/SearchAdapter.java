/*
 * Shows search results as rows with a thumbnail, a title, a loading spinner and a download button.
 * It forwards taps to a VideoListener by list position. The adapter keeps the list it was given as
 * its backing data, so changes made to that list must be followed by a notify call to appear. The
 * spinner is hidden only once Glide has an image ready for the row.
 */
package com.almelix.freedownload.music.mp3downloader.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.almelix.freedownload.music.mp3downloader.R;
import com.almelix.freedownload.music.mp3downloader.listener.VideoListener;
import com.almelix.freedownload.music.mp3downloader.model.Video;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.ybq.android.spinkit.SpinKitView;

import java.util.List;

public final class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    private final VideoListener videoListener;
    /**
     * The caller's list is held directly. getItemCount and binding read it live.
     */
    private List<Video> videoList;
    private Context mContext;

    public SearchAdapter(List<Video> items, VideoListener listener, Context context) {
        this.videoList = items;
        this.videoListener = listener;
        this.mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        final Video video = videoList.get(position);

        // Loads into the row's image view with center-crop, using the adapter's context for the
        // request.
        Glide.with(mContext)
                .load(video.getThumbnail())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure as usual. The spinner is
                        // not hidden here, so it stays visible when a thumbnail fails.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false below lets Glide still place the drawable into the image
                        // view after the spinner is hidden.
                        holder.mProgressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .centerCrop().into(holder.mFrameImageView);


        holder.mTitleTextView.setText(video.getTitle());

        // The bind-time position is what the listener receives, so the caller must look the video
        // up in the same list and order.
        holder.mDownloadImageButton.setOnClickListener(v -> videoListener.onDownloadClick(position));

        holder.mPlayConstraintLayout.setOnClickListener(v -> videoListener.onPlayClick(position));
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    /**
     * Both ids and view types are the position. Each row therefore gets its own view type, and
     * holders are reused only for the same position.
     */
    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mFrameImageView;
        private final TextView mTitleTextView;
        private final SpinKitView mProgressBar;
        private final ImageButton mDownloadImageButton;
        private final ConstraintLayout mPlayConstraintLayout;

        ViewHolder(View itemView) {
            super(itemView);
            mFrameImageView = itemView.findViewById(R.id.frame_imageView);
            mTitleTextView = itemView.findViewById(R.id.title_textView);
            // The spinner starts visible from the layout and is hidden only by the Glide ready
            // callback above.
            mProgressBar = itemView.findViewById(R.id.loading_spinKitView);
            mDownloadImageButton = itemView.findViewById(R.id.download_imageButton);
            mPlayConstraintLayout = itemView.findViewById(R.id.playConstraintLayout);
        }
    }

}
