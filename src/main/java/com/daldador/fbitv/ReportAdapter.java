/*
 * Feeds MainActivity.Report rows to a ListView, showing each report's name and update time;
 * MainActivity replaces the whole set through setList.
 */
package com.daldador.fbitv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ReportAdapter extends TBaseAdapter
{
    private Context context;
	private List<MainActivity.Report> list;

	public ReportAdapter(Context context)
	{
		this.context = context;
        list = new ArrayList<MainActivity.Report>();
	}

	/**
	 * Copies the items into the adapter's own list, so later changes to the caller's list don't
	 * show until the next call; null or empty clears all rows.
	 */
	public void setList(List<MainActivity.Report> l)
	{
		this.list.clear();
		if (l != null && l.size() > 0) {
			this.list.addAll(l);
		}
		notifyDataSetChanged();
	}


	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public MainActivity.Report getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	/**
	 * Inflates adapter_report_item only when no recycled view is given, and keeps the found
	 * TextViews in a ViewHolder tag so recycled rows skip findViewById.
	 */
	@Override  
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		View view = null;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
		if (convertView == null) {
			holder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.adapter_report_item, null, false);
            holder.name = view.findViewById(R.id.name);
            holder.date = view.findViewById(R.id.date);
            view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
        holder.name.setText(list.get(position).getName());
        holder.date.setText(list.get(position).getUpdate_time());
		return view;
	}
	
	private static class ViewHolder
    {
        TextView name , date;
	}
	
}
