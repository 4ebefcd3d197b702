/*
 * Supplies a square ImageView, sized by the default icon dimension, for each Integer resource id
 * in the list. The index chosen through setSelectedPosition is the highlighted one, and its entry
 * shows the resource id one above its own.
 */
package com.weldefen.connectline.myprograms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.weldefen.connectline.R;

import java.util.ArrayList;

public final class IconAdapter extends BaseAdapter
{
	ArrayList icons;
	private Context context;
	private int selectedIndex = -1;

	public final Object getItem(int n)
	{
		return icons.get(n);
	}

	public IconAdapter(Context context1, ArrayList arraylist)
	{
		context = context1;
		icons = arraylist;
	}

	public final int getCount()
	{
		return icons.size();
	}

	public final long getItemId(int n)
	{
		return n;
	}

	/**
	 * Positions of 6 or less clear the highlight. Above that, (n - 6) / 2 picks the index, so 7
	 * and 8 both give 0 and 10 gives 2.
	 */
	public final void setSelectedPosition(int n)
	{
		if(n > 6)
			selectedIndex = (n - 6) / 2;
		else
			selectedIndex = -1;
	}

	public final View getView(int n, View view, ViewGroup viewgroup)
	{
		ImageView imageview;
		if(view == null)
		{
			imageview = new ImageView(context);
			imageview.setLayoutParams(new android.widget.AbsListView.LayoutParams((int)context.getResources().getDimension(R.dimen.default_icon_size), (int)context.getResources().getDimension(R.dimen.default_icon_size)));
		} else
		{
			imageview = (ImageView)view;
		}
		// Only an exact match with the highlighted index swaps in the next resource id.
		if(selectedIndex == n)
		{
			imageview.setImageResource(((Integer)icons.get(n)).intValue() + 1);
		} else
		{
			imageview.setImageResource(((Integer)icons.get(n)).intValue());
		}
		imageview.setId(n);
		return imageview;
	}
}
