package com.mivorio.dev540217.app696646;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the content view through the setContentView() hook, sets
 * up the action bar (Up to the parent) and reports that no toolbar swatch is known.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Tells whether Up navigation to the parent screen is available. */
	public static class ActivityHelper {
		/**
		 * True when the activity has a parent (the first of its parent class names) and its
		 * theme is the named one: "material" means an AppCompat theme, whose
		 * action bar draws the Up arrow.
		 */
		public boolean isReachable(Activity activity, String themeName) {
			String parent = ((MivorioActivity) activity).getParentClassName();
			TypedValue value = new TypedValue();
			return parent != null && "material".equals(themeName)
					&& activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		}
	}

	/** Called when the content view should be set, while the activity is being initialized. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** Returns true if the activity has a detail view. */
	protected abstract boolean isDetailActivity();

	/** Returns true if the activity allows navigation up to its parent. */
	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** Returns the array of parent activity class names; the first is the Up target. */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Called once the toolbar colours are known. -1 means none: the screen keeps its theme
	 * colours.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled())
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			else
				actionBar.hide();
		}
		onToolbarSwatchReady(-1, -1);
	}

	/** Sets the activity's toolbar's title. */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Finishes the menu the subclass has inflated; returns the final result. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String parent = getParentClassName();
		if (item.getItemId() == android.R.id.home && parent != null) {
			// Up returns to the parent screen, reusing it when it is already in the task.
			Intent intent = new Intent().setClassName(this, parent);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The screens' receivers take this app's own broadcasts only (see registerAppReceiver). */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return registerAppReceiver(this, receiver, filter);
	}

	/**
	 * From TIRAMISU on, RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. Older versions lack
	 * that overload, so there the sender must hold a signature permission that only this app has.
	 */
	static Intent registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		return context.registerReceiver(receiver, filter, "com.mivorio.dev540217.app696646.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	String getParentClassName() {
		String[] names = getParentClassNamesArray();
		return names.length > 0 ? names[0] : null;
	}
}
