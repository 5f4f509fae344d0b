/*
 * Base for the list adapters: each subclass supplies a row layout and a bind method. getView
 * inflates a row only when the ListView has none to recycle, and then always rebinds it. The list
 * is stored by reference, so changes to the caller's list appear after notifyDataSetChanged.
 */
package com.talretix.redpacket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** A list adapter over the caller's list, one row layout each, bound by bind. */
public abstract class ListAdapter<T> extends BaseAdapter {

    protected final Context context;
    private final List<T> items;
    private final int layout;

    protected ListAdapter(Context context, List<T> items, int layout) {
        this.context = context;
        this.items = items;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        // A recycled row still shows the previous item's values, so bind must set every view it
        // uses.
        bind(convertView, getItem(position), position);
        return convertView;
    }

    protected abstract void bind(View row, T item, int position);
}
