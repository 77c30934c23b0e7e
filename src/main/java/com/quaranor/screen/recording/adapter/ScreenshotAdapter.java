/*
 * Shows image files, given as a list of path strings, as rows that each decode their file into a
 * thumbnail. Tapping a thumbnail stores that row's path in the static AppHelper.saved_image_path
 * and then starts ViewActivity, so the path has to be written before the activity is launched.
 * Each row's overflow button opens a popup menu for sharing the file through a FileProvider URI or
 * deleting it after a confirmation dialog. The adapter keeps the caller's list object itself, so a
 * successful delete removes the entry from that shared list as well as the file from disk.
 */
package com.quaranor.screen.recording.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quaranor.screen.recording.AppHelper;
import com.quaranor.screen.recording.R;
import com.quaranor.screen.recording.ViewActivity;

import java.io.File;
import java.util.ArrayList;

public class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotAdapter.ItemViewHolder> {

    Context context;
    /**
     * One file path per row. The constructor replaces this empty list with the caller's list, so
     * removals made here are also seen by the caller.
     */
    ArrayList<String> array_mywork = new ArrayList<String>();

    public ScreenshotAdapter(ArrayList<String> arrayList, Context context) {
        this.array_mywork = arrayList;
        this.context = context;
    }

    @Override
    @NonNull
    public ScreenshotAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.screenshot_list, parent, false);
        return new ItemViewHolder(view);
    }


    public class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView fileName;
        ImageButton ic_over;
        RelativeLayout screenshotCard;

        public ItemViewHolder(View itemView) {
            super(itemView);
            screenshotCard = itemView.findViewById(R.id.screenshotCard);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            ic_over = itemView.findViewById(R.id.ic_over);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder itemViewHolder, final int position) {

        // Decodes the whole file into a Bitmap on each bind before Glide places it in the
        // thumbnail view; decodeFile returns null when the file cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(array_mywork.get(position));
        Glide.with(context).load(bitmap).into(itemViewHolder.thumbnail);

        itemViewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent built by SavedImageScreen carries no extras, so this static field is
                // the only way the chosen path is handed on, and it must be set before the
                // activity starts.
                AppHelper.saved_image_path = array_mywork.get(position);
                SavedImageScreen();
            }
        });

        itemViewHolder.ic_over.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popup = new PopupMenu(context, view);
                popup.inflate(R.menu.imagepopupmenu);
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.share:
                                // getAdapterPosition is read when the menu item is clicked, so it
                                // gives the row's current index even after earlier deletions have
                                // shifted the rows, unlike the position captured at bind time.
                                shareImage(itemViewHolder.getAdapterPosition());
                                return true;
                            case R.id.delete:
                                confirmDelete(itemViewHolder.getAdapterPosition());
                                return true;
                            default:
                                // Unknown menu items are still reported as handled.
                                return true;
                        }
                    }
                });

            }
        });
    }

    /**
     * The position is fixed when the dialog opens. Because the dialog cannot be cancelled, it
     * closes only through Yes, which deletes, or No, which does nothing.
     */
    private void confirmDelete(final int position) {
        new AlertDialog.Builder(context)
                .setTitle("Delete Image?")
                .setMessage("Are you sure want to delete the Image?")
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteImage(position);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    private void deleteImage(int position) {

        Log.d("Videos List", "delete position clicked: " + position);
        File file = new File(array_mywork.get(position));

        // The list and the view change only when the file is really removed; if delete returns
        // false, no toast is shown and the row stays.
        if (file.delete()) {
            Toast.makeText(context, "File deleted successfully", Toast.LENGTH_SHORT).show();
            array_mywork.remove(position);
            // Example: with 5 paths, deleting index 2 leaves 4. notifyItemRemoved(2) animates the
            // removal, and notifyItemRangeChanged(2, 4) rebinds the rows that moved up, so their
            // click listeners capture their new indices.
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, array_mywork.size());
        }

    }

    @Override
    public int getItemCount() {
        return array_mywork.size();
    }

    /**
     * Starts ViewActivity with a bare intent. The image to show comes from
     * AppHelper.saved_image_path, which the thumbnail click sets first.
     */
    public void SavedImageScreen() {
        Intent intent = new Intent(context, ViewActivity.class);
        context.startActivity(intent);
    }

    private void shareImage(int position) {
        File imageFile = new File(array_mywork.get(position));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The MIME type is declared as PNG whatever the file's actual format.
        shareIntent.setType("image/png");

        // The authority is the package name plus ".provider" and must match the FileProvider
        // declared for the app. getUriForFile throws IllegalArgumentException if the file lies
        // outside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", imageFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        context.startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }
}
