package com.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.ui.CenteredImageView;
import com.fb.photo.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Grid of smiley drawables. A position maps through keys to a shortcut and through the static map
 * to its drawable.
 */
public class EmoticonAdapter extends BaseAdapter {
    // Smiley shortcuts and their drawables
    public static HashMap<String, Integer> emoticons = new HashMap<>();

    static {
        emoticons.put(":)", R.drawable.e1);
        emoticons.put(":(", R.drawable.e2);
        emoticons.put(":P", R.drawable.e3);
        emoticons.put("=D", R.drawable.e4);
        emoticons.put(":o", R.drawable.e5);
        emoticons.put(";)", R.drawable.e6);
        emoticons.put("8-)", R.drawable.e7);
        emoticons.put("B|", R.drawable.e8);
        emoticons.put(">:(", R.drawable.e9);
        emoticons.put(":/", R.drawable.e10);
        emoticons.put(":'(", R.drawable.e11);
        emoticons.put("O:)", R.drawable.e12);
        emoticons.put(":*", R.drawable.e13);
        emoticons.put("^_^", R.drawable.e14);
        emoticons.put("-_-", R.drawable.e15);
        emoticons.put("o.O", R.drawable.e16);
        emoticons.put("O.o", R.drawable.e17);
        emoticons.put(":3", R.drawable.e18);
        emoticons.put(">:o", R.drawable.e19);
        emoticons.put(":v", R.drawable.e20);
        emoticons.put(":poop:", R.drawable.e21);
        emoticons.put(":|]", R.drawable.e22);
        emoticons.put("3:)", R.drawable.e23);
        emoticons.put("(y)", R.drawable.e24);
        emoticons.put("<3", R.drawable.e25);

    }

    private Context context;
    LayoutInflater inflater;
    List<String> keys;

    public EmoticonAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // A snapshot of the key set taken at construction. Its order is HashMap iteration order,
        // not the order of the put calls. getView and getKey read the same list, so a tapped icon
        // returns its own shortcut.
        keys = new ArrayList<String>(emoticons.keySet());
    }

    @Override
    public int getCount() {
        // The count comes from the map, so it matches keys only while the map is unchanged after
        // construction.
        return emoticons.size();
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
        // A new view is created on every call; convertView is not reused.
        ImageView imageView = new CenteredImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(emoticons.get(keys.get(position)));
        return imageView;
    }

    /**
     * Returns the shortcut text drawn at this grid position.
     */
    public String getKey(int position) {
        return keys.get(position);
    }
}
