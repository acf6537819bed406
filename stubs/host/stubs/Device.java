// Stand-in for the phone under Robolectric, where startService and startActivity only record the
// intent: it creates the services the app starts and lists them as running (destroying them on
// stopService, as ActivityManager does), opens the activities the app starts on a back stack, idles
// the main looper while the socket threads work, gives MediaPlayer media info and sends the log to
// stdout. The app reaches the chat server stand-in on this machine: chat.server is 127.0.0.1.
package stubs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Device {

	static {
		System.setProperty("chat.server", "127.0.0.1");
	}

	private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	public static void setUp() {
		ShadowLog.stream = System.out;
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		services.clear();
		stack.clear();
		listServices();
	}

	/** Opens an activity as the launcher does. */
	public static <T extends Activity> T launch(Class<T> cls) {
		open(new Intent(RuntimeEnvironment.getApplication(), cls));
		run(0);
		return cls.cast(current());
	}

	public static Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The running service of that class, or null. */
	public static Service service(Class<? extends Service> cls) {
		ServiceController<? extends Service> c = services.get(cls.getName());
		return c == null ? null : c.get();
	}

	/** Lets the phone run for ms milliseconds of real time. */
	public static void run(long ms) {
		until(() -> false, ms);
	}

	/** Lets the phone run until the condition holds or ms milliseconds have passed; returns the condition. */
	public static boolean until(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) open(next);
			while (!stack.isEmpty() && current().isFinishing()) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
			}
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return condition.getAsBoolean();
	}

	public static void tearDown() {
		if (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
		while (!stack.isEmpty()) stack.remove(stack.size() - 1).destroy();
		for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) c.destroy();
		services.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static void open(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty() && current().isFinishing()) stack.remove(stack.size() - 1).pause().stop().destroy();
			else if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
			stack.add(Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void listServices() {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (String name : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(RuntimeEnvironment.getApplication(), name);
			list.add(info);
		}
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(list);
	}

	/** startService and stopService as the phone handles them: listed at once, created and destroyed on the main thread. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class Services extends ShadowContextImpl {

		/**
		 * One counter serves every service and setUp never resets it, whereas Android numbers the
		 * start requests of each service on its own.
		 */
		private static int startId = 0;

		@Implementation
		@Override
		@SuppressWarnings("unchecked")
		protected ComponentName startService(Intent intent) {
			ComponentName name = super.startService(intent);
			String cls = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(cls);
			if (c == null) {
				try {
					c = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(cls, c);
				listServices();
				ServiceController<? extends Service> created = c;
				post(() -> created.create().startCommand(0, ++startId));
			} else {
				ServiceController<? extends Service> running = c;
				post(() -> running.get().onStartCommand(intent, 0, ++startId));
			}
			return name;
		}

		@Implementation
		@Override
		protected boolean stopService(Intent intent) {
			super.stopService(intent);
			ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
			if (c == null) return false;
			listServices();
			// The service is destroyed even while clients are bound to it, whereas Android keeps a
			// bound service until they unbind.
			post(c::destroy);
			return true;
		}

		private static void post(Runnable r) {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
