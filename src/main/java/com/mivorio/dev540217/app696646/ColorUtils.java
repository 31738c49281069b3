package com.mivorio.dev540217.app696646;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public final class ColorUtils {
	private ColorUtils() {
	}

	/**
	 * The text for a label id: the string itself, or the app's label when the id (-1 for none)
	 * names no string resource.
	 */
	public static String getLabel(Context context, int id) {
		try {
			if ("string".equals(context.getResources().getResourceTypeName(id)))
				return context.getString(id);
		} catch (Resources.NotFoundException ignored) {
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** The theme's primary colour. */
	public static int getColor(Context context) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		return value.data;
	}
}
