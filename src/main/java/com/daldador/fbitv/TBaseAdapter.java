/*
 * Base adapter storing an OnViewClickListener that subclasses may call for clicks inside rows.
 */
package com.daldador.fbitv;

import android.widget.BaseAdapter;

public abstract class TBaseAdapter extends BaseAdapter{
	protected OnViewClickListener onViewClickListener;
	public void setOnViewClickListener(OnViewClickListener listener)
	{
		this.onViewClickListener = listener;
	}
}
