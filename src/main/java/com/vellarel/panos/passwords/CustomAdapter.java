package com.vellarel.panos.passwords;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * MainMenu's list rows: the entry's name (key "txt") and its icon (key "img", a universal-image-loader
 * URI "drawable://<resource id>" or "file:///<path>").
 */
public class CustomAdapter extends ArrayAdapter<HashMap<String, String>> {

	public CustomAdapter(Context context, ArrayList<HashMap<String, String>> data) {
		super(context, R.layout.icon_list_item, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.icon_list_item, parent, false);

		HashMap<String, String> item = getItem(position);
		((TextView) row.findViewById(R.id.optionName)).setText(item.get("txt"));

		// MainMenu destroys the ImageLoader before restarting itself, so it is set up again here.
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
		imageLoader.displayImage(item.get("img"), (ImageView) row.findViewById(R.id.optionIcon));

		return row;
	}
}
