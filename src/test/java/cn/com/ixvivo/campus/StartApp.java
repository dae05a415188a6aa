/*
 * Drives the app's launch inside Robolectric. It resolves the launcher activity through the app's
 * own package manager, then builds each activity in turn. TestServer.settle runs the pending work
 * of each one and returns the intent it started next, until none is left. The last activity's
 * decor view is sized to 480×800, drawn into an ARGB_8888 bitmap and written out as a PNG, and its
 * text from TestServer.texts is printed with each separator turned into a line break.
 */
package cn.com.ixvivo.campus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;


/**
 * The start command (README): the stub server up, the Application created, the launcher activity launched as Android
 * does, each screen it opens followed; prints the last screen's visible text and saves a PNG of it to target/start.png.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		System.out.println("campus.server = " + TestServer.url());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first launcher match and throws if the manifest declares none.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		// setClassName changes main itself and keeps its action and category, so the first screen
		// gets the intent a launcher would send.
		Intent next = main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity shown = null;
		while (next != null)
		{
			// setup() takes the activity through create, start and resume, so the screen has
			// already started its work before settle runs.
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// The loop ends when settle reports no further screen, which leaves the last one in
			// shown.
			next = TestServer.settle(shown);
			System.out.println("screen: " + shown.getClass().getName());
		}
		View root = shown.getWindow().getDecorView();
		System.out.println(TestServer.texts(root).replace('|', '\n'));
		// The view is not sized by a display here, so an exact measure and layout give it the
		// 480×800 size the bitmap needs before draw.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory of the test run.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + png.getAbsolutePath());
	}
}
