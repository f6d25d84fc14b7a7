/*
 * Builds FileManActivity in Robolectric from the launcher intent, with two local sample files and
 * the bonded devices of StandInDevices in place. It lets the paused main looper run, then writes
 * PNG pictures of the local tab and of the device tab under target/start. Each @Test calls start
 * with its own screen qualifiers and file name; phone runs with the default configuration.
 */
package ru.dalbefen.reidmobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import ru.dalbefen.reidmobile.stubs.ShadowStandInBluetoothDevice;
import ru.dalbefen.reidmobile.stubs.StandInDevices;

/**
 * The app's start in its host here, Robolectric: FileManActivity is built from the launcher
 * intent with external storage mounted, two sample files in its folder and the three device
 * stand-ins bonded (stubs/), settles, and pictures
 * of its local and device tabs are saved under target/start. Not a test: run it with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowStandInBluetoothDevice.class)
public class AppStart {

	@Test
	public void phone() throws Exception {
		start("phone");
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land")
	public void land() throws Exception {
		start("land");
	}

	private void start(String name) throws Exception {
		// Storage must read as mounted before the files are written and the activity is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInDevices.install();
		// The folder that the local tab lists, named by an app string resource.
		File dir = new File(Environment.getExternalStorageDirectory(),
				RuntimeEnvironment.getApplication().getString(R.string.txt_FlashRootDir));
		Samples.writeJson(Samples.vop(2, "ukor", "TPP 10x2", "P-296"), dir, "ukor.ukor");
		Samples.writeJson(Samples.reflectogram(2, 4, "line", 2), dir, "line.puls");
		// The launcher intent starts the activity just as the home screen would.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<FileManActivity> controller = Robolectric.buildActivity(FileManActivity.class, launch)
				.setup();
		// idleFor moves the paused looper's clock 500 ms, so posted and delayed work runs before
		// the picture is taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		save(controller.get().getWindow().getDecorView(), name);
		((ViewPager) controller.get().findViewById(R.id.file_man_pager)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		save(controller.get().getWindow().getDecorView(), name + "-device");
	}

	private static void save(View decor, String name) throws Exception {
		// The decor must already be laid out; a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which is the project folder under Maven.
		File out = new File("target/start/" + name + ".png");
		out.getParentFile().mkdirs();
		// The stream is closed even when compress throws.
		try (FileOutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("start: " + out.getAbsolutePath());
	}
}
