/*
 * Shows a list of Videos as cards with a shortened name, mm:ss duration, resolution and a
 * Glide-loaded thumbnail. Thumbnail taps go to the owner's OnVideoClickListener with the holder's
 * current adapter position. The overflow icon opens a popup menu whose listener keeps the position
 * from when the row was bound, and its info entry builds a dialog from that video's getters.
 * videosList is public and read on every bind and menu action, so anyone who changes it has to
 * notify the adapter.
 */
package com.evtara.virtualreality.vrvideo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class VideosListAdapter extends RecyclerView.Adapter<VideosListAdapter.MyViewHolder> {
    private Context mContext;
    public List<Videos> videosList;
    private OnVideoClickListener listener;

    public interface OnVideoClickListener {
        void onVideoClick(View view, int position);
    }

    /**
     * Caches the views of one video_item row. The thumbnail listener is attached once, when the
     * holder is created.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, duration, resolution;
        public ImageView thumbnail, overflow;

        public MyViewHolder(View view, final OnVideoClickListener clickListener) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            overflow = (ImageView) view.findViewById(R.id.overflow);
            duration = (TextView) view.findViewById(R.id.duration);
            resolution = (TextView) view.findViewById(R.id.resolution);

            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener may be null, in which case thumbnail taps do nothing.
                    if (clickListener != null) {
                        // Read at click time, so it reflects moves since binding. It is
                        // RecyclerView.NO_POSITION when the item has been removed and the layout
                        // has not caught up yet.
                        clickListener.onVideoClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }

    public VideosListAdapter(Context mContext, List<Videos> videosList, OnVideoClickListener listener) {
        this.mContext = mContext;
        this.videosList = videosList;
        this.listener = listener;
    }

    @Override
    @NonNull
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false);
        return new MyViewHolder(itemView, listener);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        Videos video = videosList.get(position);

        // Duration is in milliseconds. Seconds are total seconds minus whole minutes in seconds:
        // 125,000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as 02:05. Minutes don't wrap
        // into hours, so 3,725,000 ms shows 62:05.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(video.getDuration());
        long seconds = TimeUnit.MILLISECONDS.toSeconds(video.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(video.getDuration()));
        // Names of 22 characters or more are cut to their first 18 characters plus their last
        // four.
        holder.title.setText(video.getName(22));
        holder.duration.setText(String.format("%02d:%02d", minutes, seconds));
        // Both values are zero when no metadata was read, which shows as "0x0".
        holder.resolution.setText(video.getWidth() + "x" + video.getHeight());

        Glide.with(mContext)
                .load(video.getPath().toString())
                .into(holder.thumbnail);

        // Each bind sets a new listener that captures this bind's position, replacing the one left
        // from the row's previous item.
        holder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(holder.overflow, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videosList.size();
    }

    private void showPopupMenu(View view, int position) {
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_video, popup.getMenu());
        // Each popup gets its own listener holding the position it was opened for.
        popup.setOnMenuItemClickListener(new VideosListAdapter.MyMenuItemClickListener(position));
        popup.show();
    }

    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        int position;

        public MyMenuItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            switch (menuItem.getItemId()) {
                case R.id.action_delete:
                    return true;
                case R.id.action_moreinfo:
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    View dialogView = inflater.inflate(R.layout.info_dialog, null);
                    TextView file = (TextView) dialogView.findViewById(R.id.file);
                    TextView location = (TextView) dialogView.findViewById(R.id.location);
                    TextView size = (TextView) dialogView.findViewById(R.id.size);
                    TextView date = (TextView) dialogView.findViewById(R.id.date);

                    // position is the bind-time index, so it must still be valid in videosList
                    // when the menu item is chosen.
                    Videos video = videosList.get(position);
                    if (video != null) {
                        file.setText(video.getName(30));
                        location.setText(video.getPath().toString().substring(0, video.getPath().toString().lastIndexOf("/")));
                        // getSize is in kilobytes, so one more division by 1024 gives whole
                        // megabytes, rounded down: 5120 KB shows "5 MB" and 900 KB shows "0 MB".
                        size.setText(video.getSize() / 1024 + " MB");
                        date.setText(video.getDate());
                    }

                    // Built with mContext, which must be a context able to show a dialog, such as
                    // an activity.
                    AlertDialog infoDialog = new AlertDialog.Builder(mContext)
                            .setView(dialogView)
                            .setMessage(R.string.info_dialog_message)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // OK only closes the dialog; setCancelable also lets back or
                                    // an outside tap close it.
                                    dialogInterface.cancel();
                                }
                            })
                            .create();
                    infoDialog.setTitle(mContext.getString(R.string.info_dialog_title));
                    infoDialog.show();
                    return true;
                default:
            }

            // Unmatched items return false, so the click is reported as not handled.
            return false;
        }
    }
}
