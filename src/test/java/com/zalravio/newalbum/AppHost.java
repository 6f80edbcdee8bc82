/*
 * Stands in for Android's service handling under Robolectric. The constructor clears static state
 * left by earlier tests and registers a binder for each bindable service. service keeps one
 * instance per class name. runUntil feeds recorded startService intents to those instances and
 * idles the loopers, repeating until the work settles. listen collects local broadcasts. serve
 * publishes byte bodies on a loopback HTTP server, which close stops.
 */
package com.zalravio.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric, and no more: every service of the manifest
 * that the app starts or binds gets one real instance, created once, that is handed the app's
 * intents (an IntentService's own worker thread handles them), and a bind is answered by the
 * service's own binder. run and runUntil run the main looper until that work settles.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so starts and binds of one service reach the same instance until
	 * destroy removes it.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Counts up across all services, so each start gets a new start id.
	 */
	private int startId;
	private HttpServer server;
	/**
	 * Class names whose onBind returned a binder; only their action-less intents can be binds.
	 */
	private final Set<String> bindable = new HashSet<>();
	/**
	 * How many recorded bind intents have been passed over, compared with the number of bound
	 * connections, so each bind is passed over once.
	 */
	private int bindsPassedOver;

	AppHost() throws Exception {
		// Static state of the app and of the support library outlives a test in Robolectric.
		clear(LocalBroadcastManager.class, "mInstance");
		clear(AudioCacheService.class, "caches");
		clear(Audio537863_PlaylistManager.class, "currentPlaylist");
		clear(AudioService.class, "playlist");
		// Robolectric answers a bind with the binder registered beforehand, so each service that
		// can be bound (an IntentService can't) is created now, before the app binds it.
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			if (IntentService.class.isAssignableFrom(Class.forName(info.name)))
				continue;
			ComponentName component = new ComponentName(app, info.name);
			// onBind is called on the shared instance, so a bound client and later starts see the
			// same object.
			IBinder binder = service(info.name).onBind(new Intent().setComponent(component));
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
				bindable.add(info.name);
			}
		}
	}

	/**
	 * Sets a static field to null; it fails if the class has no field of that name.
	 */
	private static void clear(Class<?> owner, String staticField) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(staticField);
		field.setAccessible(true);
		field.set(null, null);
	}

	/**
	 * The one instance of a service, created when it is first needed.
	 */
	<T extends Service> T service(Class<T> serviceClass) {
		return serviceClass.cast(service(serviceClass.getName()));
	}

	private Service service(String className) {
		// Builds the service and calls create, so onCreate has run before the instance is first
		// handed out.
		return services.computeIfAbsent(className, name -> {
			try {
				return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
			}
			catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Stops a service as Android would; a later intent creates a new instance.
	 */
	void destroy(String className) {
		// After removal, the next service call builds and creates a new instance.
		Service service = services.remove(className);
		if (service != null)
			service.onDestroy();
	}

	/**
	 * Collects the app's local broadcasts of these actions.
	 */
	List<Intent> listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// The default category is needed to match the replies that Worker builds.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers run on the main looper, so the list fills while runUntil idles it.
		final List<Intent> heard = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	/**
	 * Serves body as type at path from this machine, with extra headers as name, value pairs, and
	 * returns its URL.
	 */
	String serve(String path, String type, byte[] body, String... headers) throws IOException {
		if (server == null) {
			// Port 0 lets the system pick a free port, and the server listens on loopback only.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.start();
		}
		// Each path can be served only once per host, because HttpServer refuses a second context
		// for the same path.
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// headers are read in pairs, so an odd count fails on the last name.
			for (int i = 0; i < headers.length; i += 2)
				exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
			// The body length is sent up front, so clients see a Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	void close() {
		if (server != null)
			server.stop(0);
	}

	/**
	 * Runs until nothing is left to do.
	 */
	void run() {
		// The result is ignored, so work that never settles just ends after 10 seconds.
		runUntil(null, 10000);
	}

	/**
	 * Runs until done says so, or, without one, until nothing has been left to do for a while.
	 * False when the time ran out first.
	 */
	boolean runUntil(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		for (int quietRounds = 0; System.currentTimeMillis() < end; ) {
			boolean busy = false;
			// Drains every intent recorded since the last round; having any at all makes the round
			// busy.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
				// Robolectric records each bind as a start too: its intent, with no action, is
				// passed over once for each bind.
				if (intent.getAction() == null && bindable.contains(intent.getComponent().getClassName()) && bindsPassedOver < shadowOf(app).getBoundServiceConnections().size()) {
					bindsPassedOver++;
					continue;
				}
				// Hands the intent to the single instance, creating it first if this is its first
				// start.
				service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
			}
			// Idles background loopers such as an IntentService's worker thread, skipping threads
			// that have ended.
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle();
			// Pending main-looper work also makes the round busy.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			quietRounds = busy ? 0 : quietRounds + 1;
			// With done given, the loop returns as soon as done holds, busy or not. Without it,
			// five quiet rounds in a row end the loop, with a 20 ms sleep between rounds.
			if (done != null ? done.getAsBoolean() : quietRounds >= 5)
				return true;
			try {
				// The pause gives real threads, such as HTTP requests, time to post their results.
				Thread.sleep(20);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}
}
