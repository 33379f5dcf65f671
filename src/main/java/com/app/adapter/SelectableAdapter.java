package com.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.callback.PhotoCallback;
import com.app.model.Photo;
import com.app.service.MainActivity;
import com.fb.photo.pro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Photo grid with checkboxes. The context must be a MainActivity that also implements
 * PhotoCallback, since the constructor casts it to both.
 */
public class SelectableAdapter extends BaseAdapter {
    ArrayList<Photo> items = new ArrayList<Photo>();
    ArrayList<Photo> selected = new ArrayList<Photo>();
    Context context;
    LayoutInflater inflater;
    MainActivity activity;
    PhotoCallback listener;

    public SelectableAdapter(Context context, ArrayList<Photo> items) {
        this.items = items;
        this.context = context;
        this.activity = (MainActivity) this.context;
        listener = (PhotoCallback) context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public Photo getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setSelectedItems(ArrayList<Photo> items) {
        // Copied, so later changes to the caller's list do not alter the selection.
        this.selected = new ArrayList<Photo>(items);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid, parent, false);
            convertView.setTag(new SelectableViewHolder(convertView));
        }

        final SelectableViewHolder holder = (SelectableViewHolder) convertView.getTag();
        final Photo photo = items.get(position);
        // Membership uses Photo equality. The checkbox is set both ways because the row may be
        // recycled.
        if (selected.contains(photo)) {
            holder.selectView.setImageResource(R.drawable.checkboxed);
        } else {
            holder.selectView.setImageResource(R.drawable.uncheck);
        }
        if(photo.getThumbUrl() != null && !photo.getThumbUrl().isEmpty()) {
            Picasso.with(context).load(photo.getThumbUrl()).into(holder.iconView);
        } else {
            // A recycled cell drops the previous photo's thumbnail and any load still on its way.
            Picasso.with(context).cancelRequest(holder.iconView);
            holder.iconView.setImageDrawable(null);
        }

        holder.selectView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the selection and updates the icon in place without a full refresh. The
                // listener then receives the live selected list, not a copy.
                if (selected.contains(photo)) {
                    selected.remove(photo);
                    holder.selectView.setImageResource(R.drawable.uncheck);
                } else {
                    selected.add(photo);
                    holder.selectView.setImageResource(R.drawable.checkboxed);
                }
                listener.onSelectionChanged(selected);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the photo itself passes the whole list and the position, leaving the
                // selection unchanged.
                listener.onPhotoClicked(items, position);
            }
        });

        return convertView;
    }

    /**
     * Removes the photo from the selection only; items is left as it is.
     */
    public void deselect(Photo photo) {
        selected.remove(photo);
        notifyDataSetChanged();
    }

    private class SelectableViewHolder {
        ImageView selectView, iconView;

        public SelectableViewHolder(View convertView) {
            this.selectView = (ImageView) convertView.findViewById(R.id.select);
            this.iconView = (ImageView) convertView.findViewById(R.id.icon);
        }
    }

}
