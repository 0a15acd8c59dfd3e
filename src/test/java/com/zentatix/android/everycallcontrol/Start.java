package com.zentatix.android.everycallcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltavio.cca.core.configuration.Preferences;
import com.zentatix.android.everycallcontrol.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The README's start command: starts the server stand-in on loopback, launches the launcher activity as
 * the system does, follows the activity it opens, and leaves the app on that screen; prints the resumed
 * activity and the texts on screen and writes a picture of the window to target/start.png.
 * Run with: mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer(0);
		int port = server.start();
		try {
			Preferences.Option.INTERNAL_SERVER_URL.set("http://127.0.0.1:" + port + "/api/");
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity activity = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
			// Each activity that the one on screen starts is launched in turn, as the system would.
			for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
				// A system screen (the permission request) shows over the app, which stays on screen.
				if (next.getComponent() == null) {
					continue;
				}
				Class<? extends Activity> target = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(target, next).setup().get();
			}
			shadowOf(Looper.getMainLooper()).idle();

			System.out.println("Resumed activity: " + activity.getClass().getName());
			System.out.println("Texts on screen:");
			for (String text : texts(activity.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture of the window: target/start.png");
		} finally {
			server.stop();
		}
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
