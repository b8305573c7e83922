/*
 * Runs one start of the app through AppTest's start, then walks the window's decor view for its
 * visible texts and draws it into a bitmap that is written out as a PNG. Native graphics mode
 * makes the drawing hold real pixels, and the qualifiers fix the screen at 360 by 640 dp.
 */
package uk.vallevan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of a start, not a test: launches the app as its launcher does, waits on the
 * splash, opens the activity it starts, prints the texts the screen shows and saves a picture of
 * the screen of a common phone size. Run it as the README says.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AppTest {

	@Test
	public void run() throws Exception {
		start();
		View screen = main.getWindow().getDecorView();
		System.out.println("The screen shows: " + texts(screen));
		// createBitmap needs the decor view already laid out by start, because a zero width or
		// height throws; ARGB_8888 keeps full colour and alpha.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The system property start.picture picks the output path, and the default is resolved
		// against the working directory; the absolute form is what gets printed.
		File file = new File(System.getProperty("start.picture", "target/start.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 is ignored.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: " + file);
	}
}
