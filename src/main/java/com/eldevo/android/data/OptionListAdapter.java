/*
 * Binds OptionItem rows for a list: each row is inflated from R.layout.option_item and filled by
 * the option itself, which also tags the row with the option.
 */
package com.eldevo.android.data;

import android.content.Context;
import android.view.View;

import com.eldevo.android.R;

import java.util.ArrayList;

public class OptionListAdapter extends ItemListAdapter<OptionItem> {
	public OptionListAdapter(Context context, ArrayList<OptionItem> options) {
		super(context, options, R.layout.option_item);
	}

	public void setOptions(ArrayList<OptionItem> options) {
		setItems(options);
	}

	@Override
	void fillItem(OptionItem option, View view) {
		option.fillItem(view);
	}
}
