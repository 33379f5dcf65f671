/*
 * Lists search results as rows showing a name, a picture, an icon for the result's type and a
 * category. Each distinct user gets one row. Taps go to the hosting context, which must implement
 * PhotoCallback. The constructor and setItems both drop duplicates by equals without filtering,
 * and setItems refreshes the view.
 */
package com.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.callback.PhotoCallback;
import com.app.config.AppConfig;
import com.app.model.User;
import com.fb.photo.pro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
    ArrayList<User> items = new ArrayList<>();
    Context context;
    PhotoCallback listener;

    LayoutInflater inflater;

    @Override
    public Object getItem(int i) {
        return itemAt(i);
    }

    public SearchAdapter(Context context, ArrayList<User> users) {
        items.clear();
        // contains compares with equals, so only the first of equal users is kept.
        ArrayList<User> tmp = (ArrayList<User>) users.clone();
        for (int i = 0; i < tmp.size(); i++) {
            if (!items.contains(tmp.get(i))) {
                items.add(tmp.get(i));
            }
        }
        this.context = context;
        // This cast throws ClassCastException if the context does not implement PhotoCallback.
        listener = (PhotoCallback) context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public User itemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Rebuilds the shown items from the new list, also when it has the same length.
     */
    public void setItems(ArrayList<User> users) {
        items.clear();
        ArrayList<User> tmp = (ArrayList<User>) users.clone();
        for (int i = 0; i < tmp.size(); i++) {
            if (!items.contains(tmp.get(i))) {
                items.add(tmp.get(i));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Get the data item for this position
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder;
        if (v == null) {
             v = inflater.inflate(R.layout.adapter_search, parent, false);

            viewHolder = new ViewHolder(v);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        final User user = items.get(position);
        viewHolder.nameView.setText(user.getDisplayName());
        // Types 0, 1 and 4 load the graph picture URL, for example "/42/picture?type=normal"
        // appended to AppConfig.graphDomain for id "42". Other types get no picture.
        if (user.getType() == 0 || user.getType() == 1 || user.getType() == 4) {
            String url = String.format(AppConfig.graphDomain + "/%s/picture?type=normal", user.getId());
            Picasso.with(context).load(url).into(viewHolder.iconView);
        } else {
            // A recycled row drops the previous user's picture and any load still on its way.
            Picasso.with(context).cancelRequest(viewHolder.iconView);
            viewHolder.iconView.setImageDrawable(null);
        }

        // The type icon follows the same three types. Any other type clears the icon, so a
        // recycled row does not keep the previous icon.
        if (user.getType() == 0) {
            viewHolder.typeIconView.setImageResource(R.drawable.ic_type_user);
        } else if (user.getType() == 1) {
            viewHolder.typeIconView.setImageResource(R.drawable.ic_type_group);
        } else if (user.getType() == 4) {
            viewHolder.typeIconView.setImageResource(R.drawable.ic_type_page);
        } else {
            viewHolder.typeIconView.setImageDrawable(null);
        }
        if(user.getCategory() != null) {
            viewHolder.categoryView.setText(user.getCategory());
        }else{
            // An empty string is set so that a recycled row does not show the previous user's
            // category.
            viewHolder.categoryView.setText("");
        }
        // Return the completed view to render on screen
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                listener.onUserSelected(user);
            }
        });
        return v;
    }

    private class ViewHolder {
        TextView nameView;
        TextView categoryView;
        ImageView iconView;
        ImageView typeIconView;

        public ViewHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.name);
            categoryView = (TextView) v.findViewById(R.id.category);
            iconView = (ImageView) v.findViewById(R.id.icon);
            typeIconView = (ImageView) v.findViewById(R.id.ic_type);
        }
    }
}
