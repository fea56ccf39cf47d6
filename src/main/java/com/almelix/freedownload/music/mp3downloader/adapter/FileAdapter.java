/*
 * Shows a list of downloads, each row with a thumbnail, a name taken from the file path, circular
 * progress and a play/pause button, and sends user actions out through an ActionListener. Rows are
 * held as DownloadData wrappers in one list. addPreviousDownloadedItems appends stored entries,
 * addDownload puts new ones at the top or refreshes an existing one, and update applies live
 * status and progress changes. Rows are matched by integer download id. Taps on a row, its
 * play/pause button or its overflow menu read the wrapped download's current status, then call the
 * listener to play, pause, resume, delete or share.
 */
package com.almelix.freedownload.music.mp3downloader.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.almelix.freedownload.music.mp3downloader.R;
import com.almelix.freedownload.music.mp3downloader.listener.ActionListener;
import com.almelix.freedownload.music.mp3downloader.model.MyDownload;
import com.bumptech.glide.Glide;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

    private final ActionListener actionListener;
    /**
     * Newest downloads sit at index 0, because addDownload inserts at the front. Earlier downloads
     * are appended in the order they were given.
     */
    private final List<DownloadData> downloads = new ArrayList<>();
    /**
     * Used for Glide loads, toasts, the FileProvider lookup and starting the share chooser, so it
     * must stay able to start activities.
     */
    private Context mContext;

    public FileAdapter(ActionListener actionListener, Context context) {
        this.actionListener = actionListener;
        this.mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The play/pause listener below refreshes this bind-time position, so after inserts or
        // removals an older row can refresh a stale index until it is rebound.
        final DownloadData downloadData = downloads.get(position);

        Glide.with(mContext).load(downloadData.download.getThumbnail()).centerCrop().into(holder.mFrameImageView);

        // Only a completed row hides the progress views; any other row shows them again, as a
        // recycled view may come from a completed one.
        if (Status.valueOf(downloadData.download.getStatus()) == Status.COMPLETED) {
            holder.mProgressBar.setVisibility(View.GONE);
            holder.mProgressTextView.setVisibility(View.GONE);
        } else {
            holder.mProgressBar.setVisibility(View.VISIBLE);
            holder.mProgressTextView.setVisibility(View.VISIBLE);
        }

        // COMPLETED falls through into PAUSED, so both show the play icon. Statuses not listed
        // keep whatever icon the view already had.
        switch (Status.valueOf(downloadData.download.getStatus())) {
            case COMPLETED:
                holder.mPlayPauseImageButton.setImageResource(R.drawable.ic_play_arrow);
            case PAUSED:
                holder.mPlayPauseImageButton.setImageResource(R.drawable.ic_play_arrow);
                break;
            case DOWNLOADING:
                holder.mPlayPauseImageButton.setImageResource(R.drawable.ic_pause);
                break;
        }

        final Context context = holder.itemView.getContext();
        int progress = downloadData.download.getProgress();
        if (progress == -1) { // Download progress is undetermined at the moment.
            progress = 0;
        }

        String filePath = downloadData.download.getFile();
        String[] sourceSplit = filePath.split("/");
        // For "/music/my.song.mp3" the last path segment is "my.song.mp3", and splitting on the
        // dot keeps "my". A name with no dot is kept whole.
        String name = sourceSplit[sourceSplit.length - 1].split("\\.")[0];

        holder.mTitleTextView.setText(name);
        holder.mProgressBar.setProgress(progress);
        // The same clamped value drives both the bar and the percent text, so an undetermined
        // download shows 0%.
        holder.mProgressTextView.setText(context.getString(R.string.percent_progress, progress));

        holder.mDownloadConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the status when tapped rather than at bind time, so a download that
                // completes after binding can be played without a rebind.
                if (downloadData.download.getStatus() == Status.COMPLETED.getValue()) {
                    actionListener.onPlayDownload(downloadData.download.getId());
                } else {
                    Toast.makeText(mContext,"File Not Downloaded",Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The listener gets the action for the download's current status. The row is then redrawn
        // right away, but its icon only changes once update records the new status.
        holder.mPlayPauseImageButton.setOnClickListener(v -> {

            switch (Status.valueOf(downloadData.download.getStatus())) {
                case COMPLETED:
                    actionListener.onPlayDownload(downloadData.download.getId());
                    notifyItemChanged(position);
                    break;
                case DOWNLOADING:
                    actionListener.onPauseDownload(downloadData.download.getId());
                    notifyItemChanged(position);
                    break;
                case PAUSED:
                    actionListener.onResumeDownload(downloadData.download.getId());
                    notifyItemChanged(position);
                    break;
            }

        });

        holder.mMenuImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A fresh menu is built on every tap, and force-show-icon lets the menu items
                // display their icons.
                MenuBuilder menuBuilder = new MenuBuilder(v.getContext());
                MenuInflater inflater = new MenuInflater(v.getContext());
                inflater.inflate(R.menu.list_item_menu, menuBuilder);
                MenuPopupHelper optionsMenu = new MenuPopupHelper(v.getContext(), menuBuilder, v);
                optionsMenu.setForceShowIcon(true);

                // Set Item Click Listener
                menuBuilder.setCallback(new MenuBuilder.Callback() {
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == R.id.delete) {
                            actionListener.onDeleteDownload(downloadData.download.getId());
                            return true;
                        } else if (itemId == R.id.share) {
                            // Share is gated on progress reaching 100 rather than on status. The
                            // URI authority is the package name plus ".provider", which must match
                            // a provider the app declares.
                            if (downloadData.download.getProgress() == 100) {
                                Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                                intentShareFile.setType("audio/*");
                                Uri uri = FileProvider.getUriForFile(
                                        mContext,
                                        mContext.getApplicationContext().getPackageName() + ".provider",
                                        new File(downloadData.download.getFile()));
                                intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);

                                // Without the read grant, the chosen app could not open the
                                // content URI.
                                intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                mContext.startActivity(Intent.createChooser(intentShareFile, "Share Audio"));
                            } else {
                                Toast.makeText(mContext,"File Not Downloaded",Toast.LENGTH_SHORT).show();
                            }

                            return true;
                        }
                        // Any other item is left unhandled, so the menu may process it further.
                        return false;
                    }

                    public void onMenuModeChange(MenuBuilder menu) {
                    }
                });

                optionsMenu.show();
            }
        });
    }

    /**
     * Appends each entry with its own insert notification. It does not check for ids already in
     * the list, so calling it twice duplicates rows.
     */
    public void addPreviousDownloadedItems(List<MyDownload> list) {
        for (MyDownload download : list) {
            DownloadData data = new DownloadData();
            data.id = download.getId();
            data.download = download;
            downloads.add(data);
            notifyItemInserted(downloads.size() - 1);
        }
    }

    /**
     * Looks for an existing row whose id equals myDownload's id. If one is found, its download is
     * replaced and only that row is redrawn. Otherwise a new row is created and given download's
     * id.
     */
    public void addDownload(@NonNull final Download download, MyDownload myDownload) {
        boolean found = false;
        DownloadData downloadData = null;
        int position = -1;

        for (int i = 0; i < downloads.size(); i++) {
            final DownloadData data = downloads.get(i);
            if (data.id == myDownload.getId()) {
                downloadData = data;
                found = true;
                position = i;
                break;
            }
        }

        if (!found) {
            downloadData = new DownloadData();
            downloadData.id = download.getId();
            downloadData.download = myDownload;
            // Both branches leave the new row at index 0, which matches the notifyItemInserted(0)
            // below.
            if (downloads.size() > 0) {
                downloads.add(0, downloadData);
            } else {
                downloads.add(downloadData);
            }
            notifyItemInserted(0);
        } else {
            downloadData.download = myDownload;
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    /**
     * Ids and view types are simply the position. Each position is therefore its own view type, so
     * a holder is reused only for the same position.
     */
    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Applies a live event to the first row with the same id and ignores ids not in the list.
     * Removed or deleted downloads drop their row. Every other status copies progress, status, eta
     * and speed into the row and redraws it.
     */
    public void update(@NonNull final Download download, long eta, long downloadedBytesPerSecond) {
        for (int i = 0; i < downloads.size(); i++) {
            final DownloadData data = downloads.get(i);
            if (data.id == download.getId()) {
                switch (download.getStatus()) {
                    case REMOVED:
                    case DELETED: {
                        downloads.remove(i);
                        notifyItemRemoved(i);
                        break;
                    }
                    // Completion is stored before the listener is called, so the listener sees
                    // COMPLETED. It then falls into default so the final progress is recorded too.
                    case COMPLETED: {
                        data.download.setStatus(download.getStatus().getValue());
                        actionListener.onCompleteDownload(data.download);
                    }
                    default: {
                        data.download.setProgress(download.getProgress());
                        data.download.setStatus(download.getStatus().getValue());
                        data.eta = eta;
                        data.downloadedBytesPerSecond = downloadedBytesPerSecond;
                        notifyItemChanged(i);
                    }
                }
                // Returning after the first match also keeps the loop from going on with shifted
                // indices after a removal.
                return;
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mFrameImageView;
        private final TextView mTitleTextView;
        private final CircularProgressBar mProgressBar;
        private final TextView mProgressTextView;
        private final ImageButton mMenuImageButton;
        private final ImageButton mPlayPauseImageButton;
        private final ConstraintLayout mDownloadConstraintLayout;

        ViewHolder(View itemView) {
            super(itemView);
            mFrameImageView = itemView.findViewById(R.id.frame_imageView);
            mTitleTextView = itemView.findViewById(R.id.title_textView);
            mProgressBar = itemView.findViewById(R.id.progressBar);
            mProgressTextView = itemView.findViewById(R.id.progress_textView);
            mMenuImageButton = itemView.findViewById(R.id.menu_imageButton);
            mPlayPauseImageButton = itemView.findViewById(R.id.play_pause_imageButton);
            mDownloadConstraintLayout = itemView.findViewById(R.id.download_constraintLayout);
        }
    }

    /**
     * Pairs a download with the id used for matching and with the latest eta and speed from
     * update. Those two keep their defaults, -1 and 0, until the first update arrives.
     */
    public static class DownloadData {
        public MyDownload download;
        public int id = 0;
        long eta = -1;
        long downloadedBytesPerSecond = 0;

        /**
         * Equality and hash depend only on id, so two wrappers around different download objects
         * with the same id count as equal.
         */
        @Override
        public int hashCode() {
            return id;
        }

        @NonNull
        @Override
        public String toString() {
            return download == null ? "" : download.toString();
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || obj instanceof DownloadData && ((DownloadData) obj).id == id;
        }
    }

}
