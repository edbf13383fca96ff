package com.norsavio.alidalfiiraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What Android does for the app under Robolectric: starts the launcher entries, creates the
 * services the app starts or binds and hands them their intents, runs the loopers, and plays every
 * data source on the media stand-in for DURATION milliseconds. serve() puts the remote files on
 * loopback.
 */
final class AppHost {

	/**
	 * 95000 ms shows as 1:35.
	 */
	static final int DURATION = 95000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;
	private HttpServer server;

	AppHost() {
		// Every source reports DURATION and a preparation delay of 0, so it is ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// the screens bind the player service only
		Service player = service(new ComponentName(app, AudioService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
			player.onBind(new Intent(app, AudioService.class)));
	}

	/** The activities the manifest offers the launcher. */
	List<ComponentName> launcherEntries() {
		// setPackage limits the query to this app's activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ComponentName> entries = new ArrayList<>();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			entries.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		}
		return entries;
	}

	/** Starts the screen from its launcher entry and lets it settle. */
	@SuppressWarnings("unchecked")
	<T extends Activity> ActivityController<T> launch(ComponentName entry) throws ClassNotFoundException {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(entry);
		// setup() runs the screen through create, start, resume and visible.
		ActivityController<T> screen = Robolectric.buildActivity((Class<T>)Class.forName(entry.getClassName()), intent).setup();
		settle();
		return screen;
	}

	/** Serves, then starts the screen from the launcher entry the manifest must offer it. */
	<T extends Activity> T open(Class<T> type) throws IOException, InterruptedException, ClassNotFoundException {
		// The server must be up before the screen starts its first load.
		serve();
		ComponentName entry = new ComponentName(app, type);
		assertTrue(launcherEntries().contains(entry));
		return this.<T>launch(entry).get();
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T)service(new ComponentName(app, type));
	}

	private Service service(ComponentName name) {
		// Keyed by class name, so each service class is created once and shared by binds and
		// starts.
		ServiceController<? extends Service> controller = services.get(name.getClassName());
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name.getClassName(), controller);
		}
		return controller.get();
	}

	/** Hands the started services their intents and runs every looper until nothing is left. */
	void settle() {
		// Capped at 100 rounds, so a service that keeps starting others cannot loop forever; it
		// then returns without failing.
		for (int round = 0; round < 100; round++) {
			Intent started = shadowOf(app).getNextStartedService();
			// One start intent is delivered per round, before any looper runs.
			if (started != null) {
				deliver(started);
				continue;
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
			// Checked again because idling the loopers may have started more services.
			if (shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
	}

	/** An IntentService handles each intent on a new instance; any other service is created once. */
	private void deliver(Intent started) {
		try {
			Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
			if (IntentService.class.isAssignableFrom(type)) {
				// Each intent gets a fresh instance that is created, handles it and is destroyed.
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent().destroy();
			} else {
				// startId rises with every delivery.
				service(started.getComponent()).onStartCommand(started, 0, ++startId);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	void serve() throws IOException, InterruptedException {
		// Kept so close() can stop it.
		server = serve(app).getServer();
	}

	/** The machine's part: serves src/server on the loopback address the track arrays name; its root context. */
	static HttpContext serve(Context app) throws IOException, InterruptedException {
		URL url = new URL(app.getString(R.string.Audio198048_playlist_url));
		HttpServer server = null;
		// another run on this machine may hold the address for a while
		for (int attempt = 0; server == null; attempt++) {
			try {
				server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
			} catch (BindException e) {
				if (attempt == 300) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		HttpContext root = server.createContext("/", exchange -> {
			// Paths are resolved against src/server under the working directory.
			File file = new File("src/server" + exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// -1 sends no body: a missing file gives 404, and an empty file gives 200 with no
			// body.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return root;
	}

	void close() {
		if (server != null) {
			// stop(0) does not wait for open exchanges.
			server.stop(0);
			server = null;
		}
	}

	/** Lets time pass on the main looper, then settles. */
	void idleFor(long millis) {
		// Advances the main looper's clock and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		settle();
	}

	// What a user does on a playlist screen and what the screen shows

	static RecyclerView list(Activity screen) {
		return (RecyclerView)screen.findViewById(R.id.recycler);
	}

	static List<String> rows(Activity screen) {
		List<String> titles = new ArrayList<>();
		// Only rows laid out as children count, not the whole adapter.
		for (int i = 0; i < list(screen).getChildCount(); i++) {
			titles.add(((TextView)list(screen).getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	static View row(Activity screen, int position) {
		// findViewHolderForAdapterPosition returns null for a position that is not laid out.
		return list(screen).findViewHolderForAdapterPosition(position).itemView;
	}

	static String text(Activity screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	void play(Activity screen, int position) {
		row(screen, position).performClick();
		settle();
	}

	boolean menu(Activity screen, int id) {
		// False when the screen did not handle the item.
		boolean handled = shadowOf(screen).clickMenuItem(id);
		settle();
		return handled;
	}

	static Menu optionsMenu(Activity screen) {
		return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** Long-presses the row and picks the entry of its menu. */
	void longPress(Activity screen, int position, String entry) {
		pick(screen, position, entry);
		settle();
	}

	/** longPress() without letting the loopers run. */
	static void pick(Activity screen, int position, String entry) {
		row(screen, position).performLongClick();
		// The latest dialog must be the row's menu, so nothing may open another dialog in between.
		android.app.AlertDialog menu = (android.app.AlertDialog)ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			// Every entry with that title is clicked.
			if (entry.equals(((MenuItem)menu.getListView().getItemAtPosition(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
			}
		}
	}

	static final int[] INFO = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
		R.id.shoutcast_text, R.id.description_text};

	/** The info dialog's visible lines. */
	static List<String> lines(Dialog info) {
		List<String> shown = new ArrayList<>();
		for (int id : INFO) {
			TextView text = (TextView)info.findViewById(id);
			// Hidden lines are left out, so a tag the track lacks shows as a missing line.
			if (text.getVisibility() == View.VISIBLE) {
				shown.add(text.getText().toString());
			}
		}
		return shown;
	}

	/** Long-press -> Track info: the info dialog's lines once the lookup, on its own thread, has come back; then closes it. */
	List<String> trackInfo(Activity screen, int position) throws InterruptedException {
		longPress(screen, position, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		// The lookup runs on a real thread, so this sleeps in real time: up to 300 × 10 ms = 3 s.
		for (int i = 0; i < 300 && !(info instanceof android.support.v7.app.AlertDialog && info.isShowing()); i++) {
			Thread.sleep(10);
			settle();
			info = ShadowDialog.getLatestDialog();
		}
		assertTrue(info.isShowing());
		List<String> shown = lines(info);
		((android.support.v7.app.AlertDialog)info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it creates it, a device each time it shows
		screen.removeDialog(2);
		settle();
		return shown;
	}

	/** Whether the app may change system settings (the ringtone's first step). */
	void writeSettings(int mode) {
		// The mode is an AppOpsManager mode, such as MODE_ALLOWED or MODE_ERRORED.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
			app.getPackageName(), mode);
	}

	/** The text the screen handed to a share. */
	static String shared(Activity screen) {
		// Takes the started activity off the queue, so a second call sees the next one.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The screens' shuffle and repeat preferences. */
	static String pref(Activity screen, String key) {
		// Null when the key has not been stored.
		return screen.getSharedPreferences("com.norsavio.alidalfiiraqi.AudioActivity", 0).getString(key, null);
	}
}
