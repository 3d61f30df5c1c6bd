/*
 * Launches the home screen at the first service area and records it two ways: its title and
 * visible texts go to screen.txt and to standard output, and a drawing of the window goes to
 * screen.png. Native graphics mode makes that drawing hold real pixels.
 */
package com.bribero.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bribero.android.home.DHCHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start command (mvn test -Dtest=Launch): launches the launcher against the server stand-in,
 * picks the first service area offered, and writes what the screen shows under target/launch/.
 * An example run: it asserts nothing.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		View decor = home.getWindow().getDecorView();
		File dir = new File("target/launch");
		dir.mkdirs();
		try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
			out.println("[title] " + home.getActionBar().getTitle());
			System.out.println("[title] " + home.getActionBar().getTitle());
			for (String text : AppTestSupport.visibleTexts(decor)) {
				out.println(text);
				System.out.println(text);
			}
		}
		// The bitmap takes the decor view's laid-out size, so the launch must have laid it out; a
		// zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Wrote target/launch/screen.txt and target/launch/screen.png");
	}
}
