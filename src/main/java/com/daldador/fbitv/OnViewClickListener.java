/*
 * Callback carrying a clicked view, its row position, view id and an object.
 */
package com.daldador.fbitv;

import android.view.View;

public interface OnViewClickListener 
{
	void onClick(View view, int position, int viewId, Object t);
}
