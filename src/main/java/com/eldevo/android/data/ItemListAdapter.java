/*
 * Base adapter for the app's lists, one row layout per list. Subclasses pass their layout id to
 * the constructor and implement fillItem, and getView calls fillItem once for each row it builds.
 * setItems swaps the backing list and asks the list view to redraw.
 */
package com.eldevo.android.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List rows of one item layout; each row is inflated anew and bound by fillItem.
 */
abstract class ItemListAdapter<T> extends BaseAdapter {
	private Context context;
	/**
	 * Holds the caller's list by reference, so later changes the caller makes to it show after the
	 * next redraw.
	 */
	private ArrayList<T> items;
	private int layoutId;

	ItemListAdapter(Context context, ArrayList<T> items, int layoutId) {
		this.context = context;
		this.items = items;
		this.layoutId = layoutId;
	}

	/**
	 * 替换列表项并重绘列表
	 */
	void setItems(ArrayList<T> items) {
		this.items = items;
		// Without this call the list view keeps showing the old rows and the old count.
		notifyDataSetChanged();
	}

	/**
	 * 把列表项填充到行视图
	 */
	abstract void fillItem(T item, View view);

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so an id changes when rows are inserted or removed before
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused and the row is never attached to parent (false), so every call
		// returns a fresh, unattached row.
		View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
		fillItem(items.get(position), view);
		return view;
	}
}
