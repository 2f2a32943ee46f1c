package com.normeria.mpokorahitz;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeHelper {

	/** The resource an attribute points at, or 0 when the theme does not set it. */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getPrimaryColor(Context context) {
		return resolveColor(context, R.attr.colorPrimary);
	}

	/** The colour of an icon that is off: the accent colour at half strength. */
	public static int getIconColor(Context context, int accentColor) {
		return (accentColor & 0x00FFFFFF) | 0x80000000;
	}

	/** The colour an attribute holds, or 0 when the theme does not set it. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}
}
