package com.norsavio.alidalfiiraqi;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app on Robolectric as its host. Each launcher entry's screen
 * is started, drawn to target/screens/NAME.png and what it shows is printed. Not part of the tests:
 * mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.serve();
		File dir = new File("target/screens");
		dir.mkdirs();
		for (ComponentName entry : host.launcherEntries()) {
			Activity screen = host.<Activity>launch(entry).get();
			View root = screen.getWindow().getDecorView();
			// The decor view has to be laid out already, because Bitmap.createBitmap throws when
			// the width or height is 0.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// A short class name such as ".Audio198048" loses its dots, which gives
			// "Audio198048.png". A nested ".a.B" would become "aB.png".
			File png = new File(dir, entry.getShortClassName().replace(".", "") + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== " + entry.getClassName() + " (" + png + ")");
			print(root, "");
		}
		host.close();
	}

	/** The texts and buttons on screen, in layout order. */
	private static void print(View view, String indent) {
		// A view that is invisible or gone hides its whole subtree too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println(indent + ((TextView)view).getText());
		} else if (view.getContentDescription() != null && view.isClickable()) {
			System.out.println(indent + "[" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// The indent only grows under groups with several children, so single-child
				// wrappers don't push their text to the right.
				print(group.getChildAt(i), indent + (group.getChildCount() > 1 ? "  " : ""));
			}
		}
	}
}
