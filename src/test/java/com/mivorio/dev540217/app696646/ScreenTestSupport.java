package com.mivorio.dev540217.app696646;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the screen tests: opens screens from the launcher, binds them to one
 * AudioService, runs the services they start and delivers the broadcasts.
 */
final class ScreenTestSupport {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	private final Map<Class<?>, Service> services = new HashMap<>();

	ScreenTestSupport() {
		// Every data source prepares at once and plays for ten seconds.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The track-info loaders run in place; their results arrive on the next settle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audioService = Robolectric.buildService(AudioService.class).create().get();
		services.put(AudioService.class, audioService);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
	}

	/** Taps the launcher's row for the given screen and starts the activity it opens. */
	<T extends Activity> T openFromLauncher(Class<T> screen) {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.sections);
		String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
		// The launcher lists the sections after itself, the array's first entry.
		int position = java.util.Arrays.asList(classes).indexOf(screen.getName()) - 1;
		if (position < 0)
			throw new AssertionError(screen.getName() + " is not in the launcher");
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		if (!screen.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("The launcher opened " + intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		settle();
		return controller.get();
	}

	/** Runs every started service and delivers broadcasts until nothing is left to do. */
	void settle() {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			run(intent);
		}
	}

	@SuppressWarnings("unchecked")
	private void run(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Service service = services.get(type);
			if (service == null) {
				service = Robolectric.buildService(type, intent).create().get();
				services.put(type, service);
			}
			if (service instanceof IntentService) {
				// The worker thread's part runs here, after the main thread's onStartCommand
				// would have had its say for a cancel.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, 1);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static RecyclerView list(Activity screen) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler;
	}

	/** The row texts the list shows. */
	static String rowText(Activity screen, int position) {
		View row = list(screen).getLayoutManager().findViewByPosition(position);
		return ((android.widget.TextView) row.findViewById(R.id.row_title)).getText().toString();
	}

	void tapRow(Activity screen, int position) {
		list(screen).getLayoutManager().findViewByPosition(position).performClick();
		settle();
	}

	/** Opens a row's context menu as a long press would and picks the item of the given group. */
	boolean pickContextItem(Activity screen, int position, int groupId) {
		RoboMenu menu = new RoboMenu(screen);
		ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
					if (method.getName().startsWith("setHeader"))
						return proxy;
					return method.invoke(menu, args);
				});
		RecyclerView recycler = list(screen);
		View row = recycler.getLayoutManager().findViewByPosition(position);
		// The row's long-press listener, as View.showContextMenu would call it.
		((View.OnCreateContextMenuListener) recycler.getChildViewHolder(row)).onCreateContextMenu(contextMenu, row, null);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == groupId) {
				boolean handled = screen.onContextItemSelected(item);
				settle();
				return handled;
			}
		}
		throw new AssertionError("No context item of group " + groupId);
	}
}
