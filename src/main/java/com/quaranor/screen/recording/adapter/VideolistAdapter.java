/*
 * Lists recorded videos from a list of VideoData entries; each row shows a frame taken from the
 * video file and the video's name. Tapping a row or its card opens the file in an external viewer
 * through a FileProvider content URI with read permission granted. The overflow popup offers
 * share, edit and delete. Edit sends a file URI to EditVideoActivity, started through the owning
 * VideoListActivity so that activity receives the result, and delete asks for confirmation, then
 * removes both the file and the list entry. The overflow button's tag holds the position from the
 * last bind, and the edit and card handlers read it back to find their entry.
 */
package com.quaranor.screen.recording.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaranor.screen.recording.R;
import com.quaranor.screen.recording.video.EditVideoActivity;
import com.quaranor.screen.recording.video.VideoListActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class VideolistAdapter extends RecyclerView.Adapter<VideolistAdapter.ItemViewHolder> {
    Context mcontext;
    /**
     * The constructor replaces this empty list with the caller's list, so deletions made here also
     * change the list held by VideoListActivity.
     */
    ArrayList<VideoData> list = new ArrayList<VideoData>();
    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd hh:mm aaa");
    /**
     * Edit is launched through this activity, not through mcontext, so that the result for request
     * code 1004 is delivered to VideoListActivity.
     */
    VideoListActivity videoListActivity;

    public VideolistAdapter(Context mcontext, ArrayList<VideoData> list, VideoListActivity videoListActivity) {
        this.mcontext = mcontext;
        this.list = list;
        this.videoListActivity = videoListActivity;
    }

    @Override
    @NonNull
    public VideolistAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list, parent, false);
        return new ItemViewHolder(view);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView fileName;
        ImageButton ic_overflow;
        RelativeLayout videoCard;
        View view;

        public ItemViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            thumbnail = itemView.findViewById(R.id.thumbnail);
            ic_overflow = itemView.findViewById(R.id.ic_overflow);
            fileName = itemView.findViewById(R.id.fileName);
            videoCard = itemView.findViewById(R.id.videoCard);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder itemViewHolder, final int position) {

        // Extracts a frame from the video file synchronously on every bind, at the platform's
        // MINI_KIND thumbnail size. The result is null if no frame can be read, and
        // setImageBitmap(null) then leaves the thumbnail empty.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(list.get(position).videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        itemViewHolder.thumbnail.setImageBitmap(thumb);
        // The same row view is reused for other positions, so its background is reset to
        // transparent on each bind.
        itemViewHolder.view.setBackgroundColor(Color.TRANSPARENT);
        itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at this bind; notifyItemRangeChanged after a delete
                // rebinds the shifted rows so this value stays current.
                CreateVideo(position);
            }
        });
        itemViewHolder.fileName.setText(list.get(position).getVideoName());

        // Both tags are rewritten as Integer positions on every bind. The edit and card handlers
        // turn the overflow tag back into an index with toString and parseInt instead of asking
        // for the adapter position.
        itemViewHolder.ic_overflow.setTag(position);
        itemViewHolder.videoCard.setTag(position);

        itemViewHolder.ic_overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // create instance of PopupMenu widget
                PopupMenu popup = new PopupMenu(mcontext, view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popupmenu, popup.getMenu());
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.share:
                                shareVideos(itemViewHolder.getAdapterPosition());
                                return true;
                            case R.id.edit:
                                // The toast shows the current adapter position, while the file
                                // path below comes from the overflow tag set at bind time.
                                Toast.makeText(mcontext, "Edit video for " + itemViewHolder.getAdapterPosition(), Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(mcontext, EditVideoActivity.class);
                                intent.putExtra("edit_video", "" + Uri.fromFile(new File(list.get(Integer.parseInt(itemViewHolder.ic_overflow.getTag().toString())).getVideoPath())));
                                Log.d("SCREENRECORDER_LOG", "Uri: "+Uri.fromFile(new File(list.get(Integer.parseInt(itemViewHolder.ic_overflow.getTag().toString())).getVideoPath())));
                                // VideoListActivity identifies this edit result by request code
                                // 1004.
                                videoListActivity.startActivityForResult(intent, 1004);
                                return true;
                            case R.id.delete:
                                confirmDelete(itemViewHolder.getAdapterPosition());
                                return true;
                            default:
                                return true;
                        }
                    }
                });
            }

        });

        itemViewHolder.videoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finds the entry through the bind-time tag stored on ic_overflow, not through
                // this card view's own tag.
                File file = new File(list.get(Integer.parseInt(itemViewHolder.ic_overflow.getTag().toString())).getVideoPath());
                Log.d("Videos List", "video position clicked: " + itemViewHolder.getAdapterPosition());
                // The authority, the package name plus ".provider", must match the FileProvider
                // declared for the app, or getUriForFile throws IllegalArgumentException.
                Uri myuri = FileProvider.getUriForFile(mcontext, mcontext.getPackageName() + ".provider", file);

                Intent viewIntent = new Intent();
                viewIntent.setAction(Intent.ACTION_VIEW)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .setDataAndType(myuri, mcontext.getContentResolver().getType(myuri));
                mcontext.startActivity(viewIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Opens the video at the given index in an external viewer by the same steps as the card
     * click, but with the index passed in.
     */
    public void CreateVideo(int position) {

        File file = new File(list.get(position).videoPath);
        Uri myuri = FileProvider.getUriForFile(mcontext, mcontext.getPackageName() + ".provider", file);
        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setDataAndType(myuri, mcontext.getContentResolver().getType(myuri));
        mcontext.startActivity(viewIntent);
    }

    /**
     * Sends the video as an EXTRA_STREAM content URI to a chooser, with the MIME type declared as
     * MP4.
     */
    private void shareVideos(int position) {
        File videoFile = new File(list.get(position).getVideoPath());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");
        Uri uri = FileProvider.getUriForFile(mcontext, mcontext.getApplicationContext().getPackageName() + ".provider", videoFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        mcontext.startActivity(Intent.createChooser(shareIntent, "Share Video"));
    }

    /**
     * The index is fixed when the dialog opens. Because it cannot be cancelled, the dialog closes
     * only through Yes, which deletes, or No, which does nothing.
     */
    private void confirmDelete(final int position) {
        new AlertDialog.Builder(mcontext)
                .setTitle("Delete Video?")
                .setMessage("Are you sure want to delete the video?")
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteVideo(position);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    private void deleteVideo(int position) {

        Log.d("Videos List", "delete position clicked: " + position);
        File file = new File(list.get(position).getVideoPath());

        // Nothing in the list or view changes unless the file is really deleted. Example: with 3
        // videos, deleting index 0 gives notifyItemRemoved(0) and notifyItemRangeChanged(0, 2),
        // which rebinds the two remaining rows so their tags and captured positions become 0 and
        // 1.
        if (file.delete()) {
            Toast.makeText(mcontext, "File deleted successfully", Toast.LENGTH_SHORT).show();
            list.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, list.size());
        }

    }

}
