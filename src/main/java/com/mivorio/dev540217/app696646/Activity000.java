/*
 * Shows a list of the sections named in the activity_000_classes string array, leaving out this
 * class, and starts the one tapped. onCreate fills classNames and the adapter's labels in the same
 * order, so a row position indexes both. onItemClick then loads that name with Class.forName and
 * either starts it as an activity or hands off to Market150004.runIntent.
 */
package com.mivorio.dev540217.app696646;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the sections that R.array.activity_000_classes names after itself and
 * opens the one tapped.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
	private final List<String> classNames = new ArrayList<String>();

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Activity000_activity_title);
		List<String> labels = new ArrayList<String>();
		for (String name : getParentClassNamesArray()) {
			if (name.equals(getClass().getName()))
				continue;
			classNames.add(name);
			// For example, "com.mivorio.dev540217.app696646.Audio218265" gives "Audio218265",
			// whose label is the string resource "Audio218265_activity_title".
			labels.add(getLabel(name.substring(name.lastIndexOf('.') + 1)));
		}
		ListView list = (ListView) findViewById(R.id.sections);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);
	}

	/** The section's "<Name>_activity_title" string. */
	private String getLabel(String simpleName) {
		// The id is resolved by name at run time, so every listed class needs a matching string
		// resource.
		return getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Class<?> section;
		try {
			section = Class.forName(classNames.get(position));
		} catch (ClassNotFoundException e) {
			// A name that does not resolve to a class is ignored, and the tap does nothing.
			return;
		}
		// Only Activity subclasses are started with an explicit Intent. Any other class goes to
		// runIntent instead.
		if (Activity.class.isAssignableFrom(section))
			startActivity(new Intent(this, section));
		else
			new Market150004().runIntent(this);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Launcher";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Activity000_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
