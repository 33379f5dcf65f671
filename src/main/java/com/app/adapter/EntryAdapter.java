/*
 * Backs a list of accounts with one row per distinct user, where each row shows a name, an icon,
 * an optional category and an optional photo count. The list can be narrowed by a case-insensitive
 * name filter, and a tapped row is reported to the hosting context. The constructor keeps every
 * distinct user without filtering. Later, setFilter stores the lowercased text and rebuilds the
 * rows from AppController's accounts through setItems, which drops duplicates, applies the filter
 * and refreshes the view. Rows are recycled through a ViewHolder kept in each view's tag.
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
import com.app.service.AppController;
import com.fb.photo.pro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class EntryAdapter extends BaseAdapter {
    /**
     * Deduplicated by equals and, after setItems, narrowed to names containing filterText.
     */
    ArrayList<User> items = new ArrayList<>();
    Context context;

    LayoutInflater inflater;

    @Override
    public Object getItem(int i) {
        return itemAt(i);
    }

    PhotoCallback listener;
    boolean filterEnabled = true;
    /**
     * Kept lowercased and matched with contains, so the initial empty string lets every name
     * through.
     */
    String filterText = "";

    public EntryAdapter(Context context, ArrayList<User> users) {
        items.clear();
        // Duplicates are found with ArrayList.contains, so a user equal to an earlier one is
        // skipped and the first occurrence keeps its position.
        ArrayList<User> tmp = (ArrayList<User>) users.clone();
        for (int i = 0; i < tmp.size(); i++) {
            if (!items.contains(tmp.get(i))) {
                items.add(tmp.get(i));
            }
        }
        this.context = context;
        // The context must implement PhotoCallback, or this cast throws ClassCastException when
        // the adapter is built.
        listener = (PhotoCallback) context;
        inflater = LayoutInflater.from(this.context);
    }

    public void setFilter(String filterText) {
        // A null argument throws here. Lowercasing once lets setItems compare against lowercased
        // display names.
        this.filterText = filterText.toLowerCase();
        setItems(AppController.getInstance().getAccounts());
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
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    public synchronized void setItems(ArrayList<User> users) {
        // The copy is taken before items is cleared, so passing this adapter's own list still
        // works instead of yielding an empty result.
        ArrayList<User> tmp = (ArrayList<User>) users.clone();
        items.clear();
        for (int i = 0; i < tmp.size(); i++) {
            User u = tmp.get(i);
            if (!items.contains(u)) {
                // For example, with filterText "an", "Anna" becomes "anna" and is kept, while
                // "Bob" is dropped.
                if (u.getDisplayName().toLowerCase().contains(filterText))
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
        // The layout is chosen from the first item only when a row is first inflated, so recycled
        // views keep whatever layout they were created with.
        if (v == null) {
            // album lists (type 3) use their own layout
            if(items.get(0).getType() == 3){
                v = inflater.inflate(R.layout.adapter_album, parent, false);
            }else {
                v = inflater.inflate(R.layout.adapter_user, parent, false);
            }

            viewHolder = new ViewHolder(v);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        final User user = items.get(position);
        viewHolder.nameView.setText(user.getDisplayName());
        // The chain is ordered. Fixed ids get bundled drawables first, and a non-null avatar comes
        // next, so the later fixed ids only get their drawable when they have no avatar. After
        // that, types 0 and 4 use the graph picture URL, type 1 gets a group icon, and everything
        // else falls back to the avatar or the album drawable.
        if (user.getId().equals("1122")) {
            viewHolder.iconView.setImageResource(R.drawable.ic_top);
        } else if (user.getId().equals("1123")) {
            viewHolder.iconView.setImageResource(R.drawable.my_albums);
        } else if (user.getId().equals("1121")) {
            viewHolder.iconView.setImageResource(R.drawable.ic_upload);
        } else if (user.getAvatar() != null) {
            Picasso.with(context).load(user.getAvatar()).placeholder(R.drawable.ic_album).into(viewHolder.iconView);
        } else if (user.getId().equals("1120")) {
            viewHolder.iconView.setImageResource(R.drawable.bug);
        } else if (user.getId().equals("1118")) {
            viewHolder.iconView.setImageResource(R.drawable.ic_downloaded);
        } else if (user.getId().equals("1115")) {
            viewHolder.iconView.setImageResource(R.drawable.ic_page_1);
        } else if (user.getId().equals("1117")) {
            viewHolder.iconView.setImageResource(R.drawable.ic_seach_1);
        } else if (user.getId().equals("1113")) {
            viewHolder.iconView.setImageResource(R.drawable.ic_friend_1);
        } else if (user.getId().equals("1114")) {
            viewHolder.iconView.setImageResource(R.drawable.ic_groups_1);
        } else if (user.getId().equals("1124")) {
            viewHolder.iconView.setImageResource(R.drawable.ic_pro);
        } else if (user.getType() == 0 || user.getType() == 4) {
            // For example, id "42" yields AppConfig.graphDomain + "/42/picture?type=normal".
            String url = String.format(AppConfig.graphDomain + "/%s/picture?type=normal", user.getId());
            Picasso.with(context).load(url).placeholder(R.drawable.ic_album).into(viewHolder.iconView);
        }else if(user.getType() == 1){
            viewHolder.iconView.setImageResource(R.drawable.ic_groups_1);
        } else {
            if (user.getAvatar() != null) {
                Picasso.with(context).load(user.getAvatar()).placeholder(R.drawable.ic_album).into(viewHolder.iconView);
            } else {
                viewHolder.iconView.setImageResource(R.drawable.ic_album);
            }
        }
        if (user.getCategory() != null && !user.getCategory().isEmpty()) {
            viewHolder.categoryView.setText(user.getCategory());
            viewHolder.categoryView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the category's space in the row, while the count below uses GONE and
            // collapses.
            viewHolder.categoryView.setVisibility(View.INVISIBLE);
        }
        // countView is null when the inflated layout has no view with id count.
        if (viewHolder.countView != null) {
            if (user.getCountPhoto() != null) {
                viewHolder.countView.setText(user.getCountPhoto());
                viewHolder.countView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.countView.setVisibility(View.GONE);
            }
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
        TextView countView;

        public ViewHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.name);
            categoryView = (TextView) v.findViewById(R.id.category);
            iconView = (ImageView) v.findViewById(R.id.icon);
            countView = (TextView) v.findViewById(R.id.count);
        }
    }
}
