package com.app.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.service.DownloadedActivity;
import com.app.service.ViewPagerActivity;
import com.app.utils.Utils;
import com.fb.photo.pro.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Image files collected under a folder, newest first. The files list is rebuilt by reload() at
 * construction and on every notifyDataSetChanged().
 */
public class PhotoGridAdapter extends BaseAdapter {
	private Context context;
	private File folder;
	ArrayList<File> files = new ArrayList<File>();

	public PhotoGridAdapter(Context context, File folder) {
		this.context = context;
		this.folder = folder;
		reload();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is not reused, which is why the
		// ViewHolder lint warning is suppressed.
		convertView = LayoutInflater.from(context).inflate(R.layout.grid, parent,
				false);
		ImageView view = (ImageView) convertView.findViewById(R.id.icon);
		convertView.findViewById(R.id.select).setVisibility(View.GONE);
		Picasso.with(context).load(files.get(position)).resize(180, 180).into(view);

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The viewer gets every path in the current sort order plus the tapped position,
				// so it opens on the same image.
				ArrayList<String> urls = new ArrayList<String>();
				for (int i = 0; i < files.size(); i++) {
					urls.add(files.get(i).getAbsolutePath());
				}
				Intent intent = new Intent(context, ViewPagerActivity.class);
				intent.putExtra("position", position);
				intent.putStringArrayListExtra("url", urls);
				context.startActivity(intent);
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showOptions(files.get(position).getAbsolutePath());
				// Consumed, so lifting the finger does not also open the viewer.
				return true;
			}
		});
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Looks up the MediaStore row whose DATA column equals the path, for its id and size. Any
	 * failure, such as no matching row, is swallowed and no dialog appears. The cursor is closed
	 * on every path.
	 */
	public void showOptions(final String path) {
		Cursor images = null;
		try {
			ContentResolver cr = context.getContentResolver();
			images = cr.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE },
					MediaStore.Images.ImageColumns.DATA + "=?",
					new String[] { path }, null);
			images.moveToFirst();

			int imagePK = images.getInt(images
					.getColumnIndex(MediaStore.Images.Media._ID));
			final int size = images.getInt(images
					.getColumnIndex(MediaStore.Images.Media.SIZE));
			// Content URI of this image's MediaStore entry, used to remove the entry after the
			// file is deleted.
			final Uri imageUri = Uri.withAppendedPath(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + imagePK);

			AlertDialog.Builder dialog = new AlertDialog.Builder(context,
					AlertDialog.THEME_HOLO_LIGHT);
			final CharSequence[] items = { getCapitalizedString(R.string.detail),
					getCapitalizedString(R.string.remove) };
			final int[] selected = { 0 };
			dialog.setTitle("")
					.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							selected[0] = which;
						}
					}).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Index 1 is "remove" in items. Any other choice, including the
							// preselected 0, shows the details.
							int index = ((AlertDialog) dialog).getListView()
									.getCheckedItemPosition();
							if (index == 1) {
								// The file and then its MediaStore row are removed; a file that
								// cannot be deleted keeps its row. notifyDataSetChanged() then
								// rescans the folder, so the grid lists only what is still there.
								if (new File(path).delete()) {
									context.getContentResolver().delete(imageUri, null, null);
								}
								notifyDataSetChanged();
							} else {
								showDetail(path, size);
							}
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dialog.create().show();
		} catch (Exception e) {
		} finally {
			if (images != null) {
				images.close();
			}
		}

	}

	/**
	 * Overridden so every refresh first rebuilds files from disk; calling super alone would redraw
	 * the old list.
	 */
	@Override
	public void notifyDataSetChanged() {
		reload();
		super.notifyDataSetChanged();
	}

	private void reload() {
		files.clear();
		Utils.collectFiles(folder, files);
		// Newest files first
		Collections.sort(files, new Comparator() {
			public int compare(Object o1, Object o2) {

				return compareFiles((File) o1, (File) o2);
			}

			public int compareFiles(File file1, File file2) {

				// The arguments are swapped so the larger lastModified sorts first: for times 200
				// and 100, the file with 200 comes first.
				Long date1 = file2.lastModified();
				Long date2 = file1.lastModified();
				return date1.compareTo(date2);
			}
		});
		// When hosted by DownloadedActivity, the title count is updated after each rescan.
		if (context instanceof DownloadedActivity && files != null) {
			((DownloadedActivity) context).setTitleCount(files.size());
		}
	}

	public void showDetail(String path, int size) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT);

		// Five label/value lines, filled in argument order: type, name, directory, resolution,
		// size.
		String stringFormat = "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font> <br />";
		stringFormat += "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font>   <br />";
		stringFormat += "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font> <br />";
		stringFormat += "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font> <br />";
		stringFormat += "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font> <br />";

		String langResolution = getCapitalizedString(R.string.resolution);
		String name = new File(path).getName();
		String directory = new File(path).getParent();
		String langSize = getCapitalizedString(R.string.size);
		String resolution = "";
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the bounds are read, so no bitmap is allocated. If decoding fails, both sizes
			// are -1 and the text reads "-1x-1".
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			resolution = options.outWidth + "x" + options.outHeight;
		} catch (Exception e) {
		}
		String type = "Photo";
		String message = String.format(stringFormat,
				getCapitalizedString(R.string.type), type,
				getCapitalizedString(R.string.name_file), name,
				getCapitalizedString(R.string.directory), directory, langResolution,
				resolution, langSize, Utils.formatFileSize(size));
		dialog.setTitle("Detail:").setMessage(Html.fromHtml(message));
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.create().show();
	}

	/**
	 * Lowercases everything and then uppercases the first character: "REMOVE" becomes "Remove" and
	 * "photo DETAIL" becomes "Photo detail". An empty string is returned unchanged.
	 */
	private String getCapitalizedString(int res) {
		String rs = context.getString(res);
		if (rs.length() > 0) {
			rs = rs.toLowerCase();
			rs = (rs.charAt(0) + "").toUpperCase() + rs.substring(1);
		}
		return rs;
	}

	/**
	 * Only stores the folder; the grid shows it after the next notifyDataSetChanged().
	 */
	public void setFolder(File folder) {
		this.folder = folder;
	}

}
