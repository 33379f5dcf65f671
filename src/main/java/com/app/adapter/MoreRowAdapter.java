package com.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.MediaIndex;
import com.fb.photo.pro.R;

import java.util.ArrayList;

/**
 * Rows of icon and label; row.iconId is a drawable resource id.
 */
public class MoreRowAdapter extends BaseAdapter {
	ArrayList<MediaIndex> rows = new ArrayList<MediaIndex>();
	Context context;
	
	public MoreRowAdapter(Context context, ArrayList<MediaIndex> rows) {
		this.context = context;
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows.size();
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
		// A new row is inflated on every call, so the check visibility never carries over from
		// another row.
		convertView = LayoutInflater.from(context).inflate(R.layout.row_more, parent, false);
		MediaIndex row = rows.get(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(row.iconId);
		// Labels containing "<b>" are rendered as HTML and hide the check mark. Plain labels show
		// as text with the check visible.
		if(row.label.contains("<b>")) {
			((TextView) convertView.findViewById(R.id.title)).setText(Html.fromHtml(row.label));
			convertView.findViewById(R.id.check).setVisibility(View.GONE);
		} else {
			((TextView) convertView.findViewById(R.id.title)).setText(row.label);
			convertView.findViewById(R.id.check).setVisibility(View.VISIBLE);
		}
		return convertView;
	}

}
