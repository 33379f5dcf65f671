package com.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.Album;
import com.app.model.Category;
import com.app.service.AppController;
import com.fb.photo.pro.R;
import com.squareup.picasso.Picasso;

/**
 * Rows come straight from AppController's shared folder list, so the count and every row follow
 * that list on each redraw.
 */
public class AlbumAdapter extends BaseAdapter {
    AppController appController = AppController.getInstance();
    LayoutInflater inflater;
    Context context;
    AlbumListener listener;

    public interface AlbumListener {
        void onAlbumOpened(Album album);

        void onAlbumEdit(Album album);
    }

    public AlbumAdapter(Context context, AlbumListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return appController.getFolders().size();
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
        // Rows are inflated once and then recycled; the holder kept in the tag caches the child
        // views so rebinding skips the view lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_select_album, parent, false);
            convertView.setTag(new AlbumViewHolder(convertView));
        }

        final AlbumViewHolder holder = (AlbumViewHolder) convertView.getTag();

        final Album album = appController.getFolders().get(position);
        holder.title.setText(album.getName());
        // The privacy id is wrapped in a Category so indexOf can find the stored entry. Every
        // album's privacy id must have a match in getPrivacyChoices(), because an index of -1 makes get
        // throw.
        Category category = new Category(album.getPrivacyId());
        int index = appController.getPrivacyChoices().indexOf(category);
        category = appController.getPrivacyChoices().get(index);

        // The count is appended only when present, giving for example "Friends 12" or just
        // "Friends".
        holder.privacy.setText(category.getName() + (album.getCount() != null ? " " + album.getCount() : ""));

        if (album.getThumbUrl() != null && !album.getThumbUrl().isEmpty()) {
            Picasso.with(this.context).load(album.getThumbUrl()).into(holder.thumb);
        } else {
            holder.thumb.setImageResource(R.drawable.ic_album);
        }

        // Visibility is set both ways because a recycled row keeps whatever the previous album
        // left.
        if (album.isMobileUploadsAlbum()) {
            holder.edit.setVisibility(View.GONE);
        } else {
            holder.edit.setVisibility(View.VISIBLE);
        }
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAlbumEdit(album);
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAlbumOpened(album);
            }
        });
        // The row for the current folder gets a grey background. Every other row is reset to
        // transparent so a recycled view does not keep the highlight.
        if (appController.getCurrentFolder() != null && appController.getCurrentFolder().getAlbumId() == album.getAlbumId()) {
            convertView.setBackgroundColor(Color.parseColor("#dadada"));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    private class AlbumViewHolder {
        TextView title, privacy;
        ImageView edit, thumb;

        public AlbumViewHolder(View convertView) {
            this.title = (TextView) convertView.findViewById(R.id.title);
            this.privacy = (TextView) convertView.findViewById(R.id.privacy);
            this.edit = (ImageView) convertView.findViewById(R.id.edit);
            this.thumb = (ImageView) convertView.findViewById(R.id.thumb);
        }
    }
}
