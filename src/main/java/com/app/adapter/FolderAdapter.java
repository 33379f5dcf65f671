package com.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.fb.photo.pro.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter {
	ArrayList<File> folders = new ArrayList<File>();
	Context context;
	LayoutInflater inflater;

	public FolderAdapter(Context context, ArrayList<File> folders) {
		this.context = context;
		this.folders = folders;
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return folders.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are recycled; the holder in the tag keeps the title and icon views.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_folder, parent, false);
			convertView.setTag(new FolderViewHolder(convertView));
		}

		FolderViewHolder holder = (FolderViewHolder) convertView.getTag();
		File file = folders.get(position);
		String name = file.getName();
		// Folder names carry a marker. For "Trip---fb_album---x" the title is "Trip" with a folder
		// icon. For "Name---fb_user---42" the title is "Name" and the picture for id 42 is loaded.
		// A name holding both markers is treated as an album, since that test comes first.
		if (name.contains("---fb_album---")) {
			holder.icon.setImageResource(R.drawable.ic_folder);
			holder.title.setText(name.split("---fb_album---")[0]);
		} else if (name.contains("---fb_user---")) {
			String picUrl = AppConfig.graphDomain + "/%s/picture?type=normal";
			// Something must follow the user marker, because split drops trailing empty strings
			// and [1] then throws.
			picUrl = String.format(picUrl, name.split("---fb_user---")[1]);
			Picasso.with(context).load(picUrl).placeholder(R.drawable.ic_album)
					.into(holder.icon);

			holder.title.setText(name.split("---fb_user---")[0]);

		} else {
			holder.icon.setImageResource(R.drawable.ic_folder);
			holder.title.setText(name);
		}
		return convertView;
	}

	private class FolderViewHolder {
		TextView title;
		ImageView icon;

		public FolderViewHolder(View convertView) {
			this.title = (TextView) convertView.findViewById(R.id.title);
			this.icon = (ImageView) convertView.findViewById(R.id.icon);
		}
	}
}
