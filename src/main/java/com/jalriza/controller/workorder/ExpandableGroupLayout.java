/*
 * Inflates a clickable header into itself. Clicking the header shows or hides every other child
 * and turns the indicator image's expanded state on or off to match. The starting state and label
 * text come from XML attributes. The expanded flag is reapplied on each layout pass and kept
 * across saves of instance state.
 */
package com.jalriza.controller.workorder;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.R;

public class ExpandableGroupLayout extends LinearLayout {
	private static final int[] STATE_EXPANDED = { android.R.attr.state_expanded };
	
	private static final String INSTANCE_STATE_SUPER = "instanceState";
	private static final String INSTANCE_STATE_EXPANDED = "stateExpanded";
		
	private View view;
	private ImageView groupIndicator;
	private TextView groupLabel;
	/**
	 * Starts expanded; the XML attribute and restored state can change it.
	 */
	private Boolean isExpanded = true;
	private View header;
	
	public ExpandableGroupLayout(Context context) {
		super(context);
		this.initView(context);
	}

	public ExpandableGroupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView(context);
		TypedArray attrsArray = context.obtainStyledAttributes(attrs,
				R.styleable.ExpandableGroupLayout);
		int attrsCount = attrsArray.getIndexCount();
		for (int i = 0; i < attrsCount; i++) {
			int attr = attrsArray.getIndex(i);
			switch(attr) {
				case R.styleable.ExpandableGroupLayout_title:
					String title = attrsArray.getString(attr);
					this.groupLabel.setText(title);
					break;
				case R.styleable.ExpandableGroupLayout_state_expanded:
					// An attribute that is not set never enters this loop, so the default stays
					// expanded.
					boolean expanded = attrsArray.getBoolean(attr, true);
					this.isExpanded = expanded;
					break;
			}
		}
	}

	private void initView(Context context) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this layout makes inflate return the layout itself, so view is this.
		this.view = li.inflate(R.layout.expandable_group_layout, this);
		this.groupIndicator = (ImageView) this.view.findViewById(R.id.expandableIcon);
		this.groupIndicator.setImageState(STATE_EXPANDED, false);
		this.groupLabel = (TextView) this.view.findViewById(R.id.groupLabel);
		this.header = this.view.findViewById(R.id.header);
		this.header.setOnClickListener(new HeaderClickListener());
	}

	public void headerClick(View view) {
		this.setExpanded(!this.isExpanded);
	}

	public void expand() {
		this.setExpanded(true);
	}

	public void collapse() {
		this.setExpanded(false);
	}

	public boolean isExpanded() {
		return this.isExpanded;
	}
	
	private class HeaderClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			ExpandableGroupLayout.this.headerClick(v);
		}
	}
	
	private void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
		int visibility = isExpanded ? View.VISIBLE : View.GONE;
		// Children are matched by id, so only the indicator, label and header stay visible; any
		// other child, including one with no id, follows the flag.
		for (int i = 0; i < this.getChildCount(); i++) {
			View child = this.getChildAt(i);
			if (child.getId() != this.groupIndicator.getId()
					&& child.getId() != this.groupLabel.getId()
					&& child.getId() != this.header.getId()) {
				this.getChildAt(i).setVisibility(visibility);
			}
		}

		if (isExpanded) {
			this.groupIndicator.setImageState(STATE_EXPANDED, false);
		} else {
			this.groupIndicator.setImageState(new int[] {}, false);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Reapplying the flag on each layout also covers children added after construction, such
		// as those nested in XML.
		this.setExpanded(this.isExpanded);
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		// Always false, so touches still reach the header and the children.
		return false;
	}
	
	@Override
	public boolean isInEditMode() {
		return super.isInEditMode();
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(INSTANCE_STATE_SUPER, super.onSaveInstanceState());
		bundle.putBoolean(INSTANCE_STATE_EXPANDED, this.isExpanded);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// A missing key restores as collapsed, unlike the expanded default of a new layout.
			this.setExpanded(bundle.getBoolean(INSTANCE_STATE_EXPANDED, false));
			super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE_SUPER));
			return;
		}
		// A state that is not a Bundle is passed to the superclass unchanged.
		super.onRestoreInstanceState(state);
	}
}
