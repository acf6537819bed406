// The start: runs the app on the device stand-in against the chat server stand-in on this machine.
// It launches MainActivity as the launcher does, lets the app run a few seconds (-Dstart.seconds, 3),
// then prints the screen it shows (its visible texts and controls) and the packets the server got;
// the server's log and the app's log (ShadowLog) show the rest as they happen.
//   mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.raldatro.chat.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ChatServer server = new ChatServer().start();
		Device.setUp();
		try {
			Device.launch(MainActivity.class);
		} catch (ClassCastException routed) {
			// MainActivity sent the user on to another screen
		}
		Device.run(Long.getLong("start.seconds", 3) * 1000);
		Activity screen = Device.current();
		System.out.println("\n=== screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
		print(screen.getWindow().getDecorView(), "");
		System.out.println("=== packets the server got from the app:");
		synchronized (server.received) {
			for (JSONObject p : server.received) System.out.println(p);
		}
		Device.tearDown();
		server.stop();
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String line = null;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			line = t.getText().length() > 0 ? "\"" + t.getText() + "\"" : t.getHint() == null ? null : "(hint) \"" + t.getHint() + "\"";
			if (v.isClickable() || t.getHint() != null) line = v.getClass().getSimpleName() + " " + line;
		} else if (v.getContentDescription() != null) {
			line = v.getClass().getSimpleName() + " \"" + v.getContentDescription() + "\"";
		} else if (v instanceof AdapterView) {
			line = v.getClass().getSimpleName() + " with " + ((AdapterView<?>) v).getCount() + " rows";
		}
		if (line != null) System.out.println(indent + line + (v.isEnabled() ? "" : " (disabled)"));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
