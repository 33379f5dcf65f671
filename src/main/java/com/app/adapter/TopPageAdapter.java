package com.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.model.User;
import com.app.service.AppController;
import com.app.service.MainActivity;
import com.app.service.TopPageActivity;
import com.fb.photo.pro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * items holds every page; filtered is the subset shown, and all positions refer to filtered.
 */
public class TopPageAdapter extends BaseAdapter {
	ArrayList<User> items = new ArrayList<User>();
	ArrayList<User> filtered = new ArrayList<User>();
	Context context;
	LayoutInflater inflater;
	TopPageActivity activity;

	public TopPageAdapter(Context context, ArrayList<User> items) {
		this.items = items;
		this.context = context;
		// The context must be a TopPageActivity, or this cast throws.
		this.activity = (TopPageActivity) this.context;
		this.inflater = LayoutInflater.from(this.context);
		// A shallow copy, so clearing filtered leaves items intact while both share the same User
		// objects.
		this.filtered = (ArrayList<User>) items.clone();
	}

	@Override
	public int getCount() {
		return filtered.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public User getItemAt(int position) {
		return filtered.get(position);
	}

	/**
	 * Keeps users whose sort contains sort (case-sensitive) and whose display name contains filter
	 * (case-insensitive). Filter "CAF" matches "My Cafe", and an empty filter matches every name.
	 */
	public void filterPages(String sort, String filter) {
		filter = filter.toLowerCase();
		filtered.clear();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getSort().contains(sort) && items.get(i)
					.getDisplayName().toLowerCase().contains(filter)) {
				filtered.add(items.get(i));
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.grid_for_top_page, parent, false);
			convertView.setTag(new TopPageViewHolder(convertView));
		}

		TopPageViewHolder holder = (TopPageViewHolder) convertView.getTag();
		final User user = filtered.get(position);
		user.setType(4);

		// The profile picture URL is built from the user's id, with ic_album passed alongside.
		String url = AppConfig.graphDomain + "/%s/picture?type=large";
		url = String.format(url, user.getId());

		Picasso.with(context).load(url).placeholder(R.drawable.ic_album)
				.into(holder.icon);

		holder.title.setText(user.getDisplayName());
		holder.category.setText(user.getCategory());

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The user is made the active account before MainActivity starts, so it is already
				// set when the activity launches.
				AppController.getInstance().setActiveAccount(user);
				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("type_of_cmd", 6);
				context.startActivity(intent);

			}
		});

		return convertView;
	}

	private class TopPageViewHolder {
		TextView title, category;
		ImageView icon;

		public TopPageViewHolder(View convertView) {
			this.title = (TextView) convertView.findViewById(R.id.title);
			this.category = (TextView) convertView.findViewById(R.id.category);
			this.icon = (ImageView) convertView.findViewById(R.id.icon);
		}
	}
}
