/*
 * A TextView subclass whose three constructors each forward to the matching TextView constructor
 * and then call setType with the context.
 */
package com.peldavo.touchclass.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TCTextView extends TextView
{

	public TCTextView(Context context)
	{
		super(context);
		setType(context);
	}
	
	public TCTextView(Context context, AttributeSet attr)
	{
		super(context, attr);
		setType(context);
	}
	
	public TCTextView(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
		setType(context);
	}
	
	private void setType(Context context)
	{
	}

}
