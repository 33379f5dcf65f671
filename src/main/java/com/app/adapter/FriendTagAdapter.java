/*
 * Shows accounts with a selection mark and toggles that mark when a row is tapped. The selected
 * list belongs to the caller: the constructor keeps the passed reference, and taps add or remove
 * users in it directly before the listener hears of the change. The rows start as a copy of
 * AppController's accounts, and filter rebuilds them from those accounts with a case-insensitive
 * name match.
 */
package com.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.model.User;
import com.app.service.AppController;
import com.fb.photo.pro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FriendTagAdapter extends BaseAdapter {

    public interface FriendSelectListener {
        void onFriendToggled(User friend, boolean status);
    }

    private Context context;
    ArrayList<User> selected = new ArrayList<>();
    ArrayList<User> filtered = new ArrayList<>();
    FriendSelectListener listener;

    public FriendTagAdapter(Context context, ArrayList<User> selected, FriendSelectListener listener) {
        this.context = context;
        this.listener = listener;
        // The caller's list is shared, not copied, so toggles made here are visible to whoever
        // passed it in.
        this.selected = selected;
        this.filtered = (ArrayList<User>) AppController.getInstance().getAccounts().clone();
    }

    /**
     * An empty text matches every account because contains("") is true. A null text throws.
     */
    public void filter(String text) {
        filtered.clear();
        // The accounts are read from AppController on each pass, so the result reflects the list
        // as it stands at this call.
        for (int i = 0; i < AppController.getInstance().getAccounts().size(); i++) {
            if (AppController.getInstance().getAccounts().get(i).getDisplayName().toLowerCase().contains(text.toLowerCase())) {
                filtered.add(AppController.getInstance().getAccounts().get(i));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are reached through the filtered list, not through getItem.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_tag_friend, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final User user = filtered.get(position);

        // Membership uses equals, so any equal User in the selected list marks the row.
        if (selected.contains(user)) {
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }
        holder.nameView.setText(user.getDisplayName());
        String url = String.format(AppConfig.graphDomain + "/%s/picture?type=normal", user.getId());
        Picasso.with(context).load(url).placeholder(R.drawable.ic_album).into(holder.iconView);
        final ViewHolder clicked = holder;
        // A tap updates the icon directly on the captured holder without notifyDataSetChanged, and
        // only then tells the listener the new status.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected.contains(user)) {
                    selected.remove(user);
                    clicked.selectIcon.setVisibility(View.GONE);
                    listener.onFriendToggled(user, false);
                } else {
                    selected.add(user);
                    clicked.selectIcon.setVisibility(View.VISIBLE);
                    listener.onFriendToggled(user, true);
                }
            }
        });
        return convertView;
    }

    private class ViewHolder {
        ImageView selectIcon;
        ImageView iconView;
        TextView nameView;

        public ViewHolder(View v) {
            selectIcon = (ImageView) v.findViewById(R.id.select);
            iconView = (ImageView) v.findViewById(R.id.icon);
            nameView = (TextView) v.findViewById(R.id.name);
        }
    }
}
