/*
 * Shows a grid of image thumbnails from one of two sources, chosen once in the constructor. In
 * downloaded mode the source is the files collected under a directory, sorted oldest first.
 * Otherwise it is a MediaStore query of external images, newest first, leaving out paths that
 * contain the app folder name. Taps toggle a path in selectedPaths, but the listener can refuse a
 * selection. A long press offers open, detail and remove through dialogs. getCount pushes an "N/M"
 * title to the listener on every call, and notifyDataSetChanged rescans the directory in
 * downloaded mode, so deletes and deselects refresh through it.
 */
package com.app.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.config.AppConfig;
import com.app.service.DownloadedActivity;
import com.app.service.ZoomActivity;
import com.app.utils.Utils;
import com.fb.photo.pro.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoGridAdapter2 extends BaseAdapter {
    private Context context;
    private Cursor cursor;
    private CursorLoader loader;
    private File directory;
    PhotoListener listener;
    /**
     * Fixed at construction and used to pick the data source in every method.
     */
    private boolean downloaded = false;
    /**
     * The value -1 marks column indices as not yet resolved. They are resolved from the first
     * cursor and reused, because the projection never changes.
     */
    int idColumn = -1;
    /**
     * Holds absolute file paths. Paths are unique because adding only happens after a contains
     * check.
     */
    ArrayList<String> selectedPaths = new ArrayList<>();
    ArrayList<File> downloadedFiles = new ArrayList<>();

    int dataColumn;

    public interface PhotoListener {
        boolean togglePhoto(String path, boolean status, boolean downloaded);

        void updateTitle(String newTitle, boolean downloaded);
    }

    public PhotoGridAdapter2(Context context, File directory, boolean downloaded, PhotoListener listener) {
        this.context = context;
        this.downloaded = downloaded;
        this.listener = listener;
        this.directory = directory;
        if (downloaded) {
            loadDownloaded();
        } else {
            loadMediaStore();
        }
    }

    private void loadDownloaded() {
        downloadedFiles.clear();
        Utils.collectFiles(directory, downloadedFiles);
        // Long.compareTo orders by lastModified without the overflow a subtraction could cause,
        // giving oldest first.
        Collections.sort(downloadedFiles, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareFiles((File) o1, (File) o2);
            }

            public int compareFiles(File item1, File item2) {
                return Long.valueOf(item1.lastModified()).compareTo(item2.lastModified());
            }
        });
        // Only a DownloadedActivity host receives the count of files found.
        if (context instanceof DownloadedActivity && downloadedFiles != null) {
            ((DownloadedActivity) context).setTitleCount(downloadedFiles.size());
        }
    }

    public void loadMediaStore() {
        String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                BaseColumns._ID,
                MediaStore.MediaColumns.SIZE,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
        };
        // images only, leaving out the app's own folder
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE '%" + AppConfig.appFolderName + "%'";
        Uri fileTable = MediaStore.Files.getContentUri("external");
        // date_added DESC puts the newest images first in the cursor.
        loader = new CursorLoader(context, fileTable, projection, selection, null, "date_added DESC");
        // loadInBackground runs the query on the calling thread. The previous cursor is closed.
        if (cursor != null) {
            cursor.close();
        }
        cursor = loader.loadInBackground();
        if (idColumn == -1) {
            idColumn = cursor.getColumnIndex(BaseColumns._ID);
            dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        }
    }

    @Override
    public int getCount() {
        if (downloaded) {
            // The title shows the current total, the same value that is returned.
            listener.updateTitle("Downloaded" + " (" + selectedPaths.size() + "/" + downloadedFiles.size() + ")", downloaded);
            return downloadedFiles.size();
        } else {
            // For example, 2 selected out of 10 rows gives the title "Others (2/10)". This runs
            // each time the list asks for the count.
            listener.updateTitle("Others" + " (" + selectedPaths.size() + "/" + cursor.getCount() + ")", downloaded);
            return cursor.getCount();
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_photo, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        if (!downloaded) {
            // The cursor is shared by all rows, so it must be moved to this position before any
            // column is read.
            cursor.moveToPosition(position);
        }
        final String path = downloaded ? downloadedFiles.get(position).getAbsolutePath() :
                cursor.getString(dataColumn);
        if (selectedPaths.contains(path)) {
            viewHolder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectIcon.setVisibility(View.GONE);
        }


        if (downloaded) {
            Picasso.with(context)
                    .load(downloadedFiles.get(position))
                    .resize(120, 120)
                    .into(viewHolder.iconView);
        } else {
            // MediaStore thumbnails load through the image content URI built from the row's id,
            // not from the file path.
            Picasso.with(context)
                    .load(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            String.valueOf(cursor.getInt(idColumn))))
                    .resize(120, 120)
                    .into(viewHolder.iconView);
        }
        final ViewHolder finalHolder = viewHolder;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File file = new File(path);

                // The existence check runs at tap time, because the file may have been removed
                // since the row was bound.
                if (file.exists())

                {
                    // A file that cannot be decoded is rejected before any change to the
                    // selection.
                    if (!isImageFile(file)) {
                        Utils.showToast(context, "This is not an image file!");
                    } else if (selectedPaths.contains(path)) {
                        selectedPaths.remove(path);
                        finalHolder.selectIcon.setVisibility(View.GONE);

                        listener.togglePhoto(path, false, downloaded);
                    } else if (listener.togglePhoto(path, true, downloaded)) {
                        selectedPaths.add(path);
                        finalHolder.selectIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    Utils.showToast(context, "This file is deleted!");

                    // Removes the stale MediaStore row for a file that is gone. MediaStore mode
                    // requeries, because notifyDataSetChanged alone does not reload the cursor;
                    // downloaded mode rescans in notifyDataSetChanged.
                    context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                    if (!downloaded) {
                        loadMediaStore();
                    }
                    notifyDataSetChanged();

                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                // The position in this array decides the action: 0 opens, 1 shows details and 2
                // removes.
                final CharSequence[] items = {"Open", context.getString(R.string.detail), context.getString(R.string.remove)};
                builder.setTitle("")
                        .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AlertDialog dialog = (AlertDialog) dialogInterface;
                                int selected = dialog.getListView().getCheckedItemPosition();
                                if (selected == 0) {
                                    Intent showImg = new Intent(context, ZoomActivity.class);
                                    showImg.putExtra("url", path);
                                    // The downloaded flag is always sent as true, whichever mode
                                    // the grid is in.
                                    showImg.putExtra(AppConfig.EXTRA_IS_DOWNLOADED, true);
                                    context.startActivity(showImg);
                                } else if(selected == 2){
                                   confirmDelete(path);
                                } else if (downloaded) {
                                    // no cursor is loaded for downloaded files
                                    showDetail(path, (int) new File(path).length());
                                }else {
                                    //Details
                                    cursor.moveToPosition(position);
                                    int dataColumnIndex =
                                            cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                                    int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                                    String pathSelected = cursor.getString(dataColumnIndex);
                                    // The size is read as an int, so it is passed to showDetail
                                    // the same way as the downloaded-mode length cast.
                                    int size = cursor.getInt(sizeColumn);
                                    showDetail(pathSelected, size);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                builder.create().show();
                // Consumed, so lifting the finger does not also run the click listener.
                return true;
            }
        });
        return view;
    }

    public void showDetail(String path, int size) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        String message = "";
        String textColor = "<font color='#0079ff'>";
        String endColor = "</font>";
        String label = "%s: ";
        String value = "<font color='#000000'>%s</font>";
        // Each line holds a label placeholder and a value placeholder, five pairs in all, filled
        // in order by the String.format below.
        message += textColor + label + endColor + value + " <br />"; //type
        message += textColor + label + endColor + value + "   <br />"; //name
        message += textColor + label + endColor + value + " <br />"; //directory
        message += textColor + label + endColor + value + " <br />"; //resolution
        message += textColor + label + endColor + value + " <br />"; //size
        String resolution = "";

        String typeStr = context.getString(R.string.type);
        String name_file = context.getString(R.string.name_file);
        String directory = context.getString(R.string.directory);
        String resolution_str = context.getString(R.string.resolution);
        String size_str = context.getString(R.string.size);
        File file = new File(path);
        String parent = file.getParent();
        String name = file.getName();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Only the bounds are decoded, so no bitmap is allocated. An undecodable file leaves
            // outWidth and outHeight at -1, giving "-1x-1", while a readable one gives for example
            // "1920x1080".
            BitmapFactory.decodeFile(path, options);
            resolution = options.outWidth + "x" + options.outHeight;
        }catch(Exception e){
        }
        // The arguments alternate label and value to match the five placeholder pairs above.
        String text =  String.format(message,
                typeStr,
                "Photo",
                name_file,
                name,
                directory,
                parent,
                resolution_str,
                resolution,
                size_str,
                Utils.formatFileSize(size));
        builder.setTitle("Detail:")
                .setMessage(Html.fromHtml(text));

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.create().show();
    }

    @Override
    public void notifyDataSetChanged() {
        if (downloaded) {
            // Downloaded mode rescans the directory here, so callers refresh the files by
            // notifying. MediaStore mode keeps its cursor unchanged.
            loadDownloaded();
        }
        super.notifyDataSetChanged();
    }

    public void setDirectory(File directory) {

        // The new directory is only read on the next rescan, which happens through
        // notifyDataSetChanged in downloaded mode.
        this.directory = directory;
    }

    private class ViewHolder {
        ImageView selectIcon;
        ImageView iconView;

        public ViewHolder(View v) {
            selectIcon = (ImageView) v.findViewById(R.id.select);
            iconView = (ImageView) v.findViewById(R.id.icon);
        }
    }

    /**
     * Removes a path and refreshes the grid, for example when it was deselected elsewhere. The
     * listener is not called.
     */
    public void deselect(String path) {
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
            notifyDataSetChanged();
        }
    }

    public void confirmDelete(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(context.getString(R.string.confirm_delete_photo))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The MediaStore row is removed before the file itself, and a selected
                        // photo is deselected through the listener. The cursor is then reloaded
                        // in both modes, and downloaded mode rescans through notifyDataSetChanged.
                        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                        // remove returns true only if the path was selected, so the listener hears
                        // only about deselections that really happened.
                        if (selectedPaths.remove(path)) {
                            listener.togglePhoto(path, false, downloaded);
                        }
                        loadMediaStore();
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        Dialog dialog = builder.create();
        // Touching outside dismisses the dialog without deleting anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public static boolean isImageFile(File file) {
        boolean result;
        if (file != null && file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            // BitmapFactory leaves -1 in these fields when it cannot decode the bounds.
            if (options.outWidth == -1 || options.outHeight == -1) {
                result = false;
            } else {
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }
}
