package com.mivorio.dev540217.app696646;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors for the music controls from the activity theme and from the toolbar theme that
 * the attribute toolbar_theme names.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id an attribute refers to, or 0 when the theme does not set it. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	/** The context styled with the given theme. */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text color, used for controls drawn over the toolbar color. */
	public static int getForegroundColor(Context themedContext) {
		return getColor(themedContext, android.R.attr.textColorPrimary, 0xFF000000);
	}

	/** The theme's secondary text color, or fallback when the theme has none. */
	public static int getSecondaryColor(Context themedContext, int fallback) {
		return getColor(themedContext, android.R.attr.textColorSecondary, fallback);
	}

	/** The color an attribute of the activity theme holds, such as colorPrimary. */
	public static int getAttrColor(Context context, int attr) {
		return getColor(context, attr, 0xFF000000);
	}

	private static int getColor(Context context, int attr, int fallback) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try {
			return array.getColor(0, fallback);
		} finally {
			array.recycle();
		}
	}
}
