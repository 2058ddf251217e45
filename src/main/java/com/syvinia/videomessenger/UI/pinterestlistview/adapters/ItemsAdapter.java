/*
 * Binds an array of thumbnail file paths to the rows of one list. getView reuses a recycled row
 * when the list offers one, and otherwise inflates the given layout. It then hands the path and
 * the row's image view to the single ImageLoader this adapter creates.
 */
package com.syvinia.videomessenger.UI.pinterestlistview.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.syvinia.videomessenger.BitmapUtils.ImageLoader;
import com.syvinia.videomessenger.R;

/**
 * Adapter for one gallery column: each item is a thumbnail file path, shown in the item layout's
 * thumbnail image, loaded off the main thread at half the screen width.
 */
public class ItemsAdapter extends ArrayAdapter<String>
{
	private final int layout;
	private final ImageLoader imageLoader;

	public ItemsAdapter(Context context, int layout, String[] thumbnails)
	{
		super(context, layout, thumbnails);
		this.layout = layout;
		imageLoader = new ImageLoader(context, context.getResources().getDisplayMetrics().widthPixels / 2);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// attachToRoot is false because the list adds the row itself. The layout must contain
		// R.id.thumbnail_image.
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
		imageLoader.loadImage(getItem(position), (ImageView)view.findViewById(R.id.thumbnail_image));
		return view;
	}
}
