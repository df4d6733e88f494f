/*
 * Logs in through the shared support class, then records what the user would see. The window's
 * decor view is drawn into an ARGB_8888 bitmap of the same width and height; NATIVE graphics mode
 * is what makes that drawing produce real pixels. The PNG and the status log, written as UTF-8, go
 * to target/start under the working directory, and both paths and the log are printed.
 */
package cn.velvevik.remote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app as the README says (mvn -B test -Dtest=StartApp): the stand-in on 127.0.0.1,
 * the "Remote" preferences pointing at it, MainActivity launched and logged in, then a
 * screenshot and the status log written to target/start/. Not a test: its name keeps it out of
 * Surefire's default includes, so it runs only when named, in its own JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

	@Test
	public void start() throws Exception {
		login();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/start").getAbsoluteFile();
		// mkdirs keeps the writes from failing when target/start does not exist yet, and leaves an
		// existing directory as it is.
		dir.mkdirs();
		File png = new File(dir, "main.png"), logFile = new File(dir, "status-log.txt");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Files.write(logFile.toPath(), log().getBytes(StandardCharsets.UTF_8));
		System.out.println("Screenshot: " + png + "\nStatus log: " + logFile + "\n" + log());
	}
}
