package de.galnetra.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric is the host that launches Main as a user's tap on the launcher icon does.
 * It prints what the screen shows and saves a picture of the window to target/main.png.
 * Run: mvn -B -q test -Dtest=StartMain -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

	@Test
	public void start() throws Exception {
		Main main = AppTest.startMain();

		ActionBar actionBar = main.getSupportActionBar();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			tabs.append(i == 0 ? "" : " | ").append(actionBar.getTabAt(i).getText());
		}
		ImageView radar = (ImageView) main.findViewById(R.id.imageViewRadar);
		System.out.println("Tabs: " + tabs);
		System.out.println("Selected tab: " + actionBar.getSelectedTab().getText());
		System.out.println("Radar image: " + radar.getBackground().getIntrinsicWidth() + " x "
				+ radar.getBackground().getIntrinsicHeight() + " in a view of " + radar.getWidth() + " x " + radar.getHeight());

		View window = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/main.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}
}
