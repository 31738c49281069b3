/*
 * Records the canvas's maximum bitmap size into TextureLimits when drawn hardware-accelerated on
 * API 14 or later, then stops asking for onDraw.
 */
package com.mivorio.dev540217.app696646;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so drawing is turned on to get the canvas.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			TextureLimits.maxTextureWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxTextureHeight = canvas.getMaximumBitmapHeight();
		}
		
		// Turns drawing off again once the size has been read.
		setWillNotDraw(true);
	}
}
