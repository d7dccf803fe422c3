/*
 * Lets a checkbox preference's title wrap onto several lines: the constructors only forward to the
 * matching CheckBoxPreference constructors, and onBindViewHolder turns off single-line mode on the
 * title view after the superclass has bound it.
 */
package com.drametra.laguAremaFC.offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An extension of {@link CheckBoxPreference} that allows titles to span more than one line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		TextView title = (TextView) holder.findViewById(android.R.id.title);
		// A layout without a view whose id is android.R.id.title yields null here, and the title
		// is then left as the superclass set it.
		if (title != null)
		{
			title.setSingleLine(false);
		}
	}
}
