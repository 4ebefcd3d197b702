/*
 * Supplies carousel item views from a raw list of CarouselItem objects. Any position past the end
 * is folded back into the list with a modulo, so indexes cycle. getItem, getItemId and getView
 * share that wrapping and return null or 0 on an empty list; getView builds a fresh
 * CarouselItemView on every call instead of reusing convertView.
 */
package com.weldefen.connectline.carousel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public final class CarouselAdapter extends BaseAdapter {

    private List items;
    private Context context;
    int itemWidth;
    int itemHeight;

    public CarouselAdapter(Context applicationContext, List items, int itemWidth, int itemHeight) {

        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.items = items;
        this.context = applicationContext;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items.size() == 0)
            return null;

        if (position >= items.size()) {
            // With 5 items, position 7 becomes 7 % 5 = 2; negative positions are not wrapped.
            position = position % items.size();
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (items.size() == 0)
            return 0;

        if (position >= items.size()) {
            return position % items.size();
        } else {
            return position;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (items.size() == 0)
            return null;

        if (position >= items.size()) {
            position = position % items.size();
        }

        // imageResId is stored as text, so it is parsed here; a non-numeric value throws
        // NumberFormatException.
        return new CarouselItemView(this.context, Integer.parseInt(((CarouselItem)items.get(position)).imageResId), ((CarouselItem)items.get(position)).description, itemWidth, itemHeight);
    }
    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }


}
