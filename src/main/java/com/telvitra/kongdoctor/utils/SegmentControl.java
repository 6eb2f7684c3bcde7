/*
 * Builds one TextView segment per entry of the texts attribute and lays them out with equal weight
 * along the chosen direction. One segment is marked selected by repainting all of them. A tap
 * selects its segment, then calls the listener with its index; the initial select(0) notifies no
 * one. With no texts attribute there are no segments.
 */
package com.telvitra.kongdoctor.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitra.kongdoctor.R;

/**
 * A row (or column) of segments named by the texts attribute ("a|b"); tapping one selects it and
 * tells the listener its index. The first segment starts selected.
 */
public class SegmentControl extends LinearLayout {
	public interface OnSegmentControlClickListener {
		void onSegmentControlClick(int index);
	}

	private OnSegmentControlClickListener mListener;
	private final int mColor;
	private final float mCornerRadius;

	public SegmentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SegmentControl);
		// The default of 14sp is converted to pixels here, which is why setTextSize below is given
		// the pixel unit.
		float textSize = ta.getDimension(R.styleable.SegmentControl_android_textSize,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
		mColor = ta.getColor(R.styleable.SegmentControl_colors, 0xff45a2e8);
		mCornerRadius = ta.getDimension(R.styleable.SegmentControl_cornerRadius, 0);
		String texts = ta.getString(R.styleable.SegmentControl_texts);
		// direction 1 gives a vertical column; any other value gives a horizontal row.
		int direction = ta.getInt(R.styleable.SegmentControl_direction, 0);
		int gaps = ta.getDimensionPixelSize(R.styleable.SegmentControl_gaps, 0);
		int horizonGap = ta.getDimensionPixelSize(R.styleable.SegmentControl_horizonGap, 0);
		int verticalGap = ta.getDimensionPixelSize(R.styleable.SegmentControl_verticalGap, 0);
		ta.recycle();

		setOrientation(direction == 1 ? VERTICAL : HORIZONTAL);
		// The bar is escaped because split takes a regular expression, so "a|b|c" gives three
		// segments.
		String[] items = texts == null ? new String[0] : texts.split("\\|");
		for (int i = 0; i < items.length; i++) {
			TextView segment = new TextView(context);
			segment.setText(items[i]);
			segment.setGravity(Gravity.CENTER);
			segment.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			segment.setPadding(horizonGap, verticalGap, horizonGap, verticalGap);
			// A zero size along the main axis with weight 1 gives every segment an equal share of
			// the space.
			LayoutParams lp = direction == 1 ? new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1)
					: new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			// gaps only separates neighbours, so the first segment gets no margin.
			if (i > 0) {
				if (direction == 1) {
					lp.topMargin = gaps;
				} else {
					lp.leftMargin = gaps;
				}
			}
			final int index = i;
			segment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index);
					if (mListener != null) {
						mListener.onSegmentControlClick(index);
					}
				}
			});
			addView(segment, lp);
		}
		select(0);
	}

	private void select(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView segment = (TextView) getChildAt(i);
			// Each segment gets a new drawable: the selected one is filled with mColor and has
			// white text, the others are white with mColor text, and all have a 1px mColor border.
			GradientDrawable background = new GradientDrawable();
			background.setCornerRadius(mCornerRadius);
			background.setStroke(1, mColor);
			background.setColor(i == index ? mColor : Color.WHITE);
			segment.setBackground(background);
			segment.setTextColor(i == index ? Color.WHITE : mColor);
			segment.setSelected(i == index);
		}
	}

	public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
		mListener = listener;
	}
}
