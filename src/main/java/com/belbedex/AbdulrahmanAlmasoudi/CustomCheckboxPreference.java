/*
 * A checkbox preference whose title can wrap onto several lines; all four constructors pass
 * straight to the superclass.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context,
			AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(final PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// Runs after the superclass has bound the row. The null check covers layouts that have no
		// view with the title id.
		final TextView heading = (TextView) holder.findViewById(android.R.id.title);
		if (heading != null) {
			heading.setSingleLine(false);
		}
	}

}
