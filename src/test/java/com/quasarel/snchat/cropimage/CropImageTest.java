/*
 * Exercises the CropImage activity under Robolectric with native graphics. image() paints a red
 * PNG with a green rectangle. crop() launches the activity with aspect, output size and output
 * path extras. assertGreenJpeg() decodes the JPEG the activity wrote. The green rectangle sits
 * exactly where a centred crop of the requested aspect should land, so green corners show that the
 * crop took the middle, and red would show that it strayed. Input that cannot be read, or is
 * missing, must end in RESULT_CANCELED with no output file.
 */
package com.quasarel.snchat.cropimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {
	/** Writes a w x h PNG to file: red, with the rectangle [l,t,r,b) green. */
	public static Uri image(File file, int w, int h, int l, int t, int r, int b) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		// Red fills everything first, so any pixel outside the green rectangle reads as red in the
		// corner check.
		c.drawColor(Color.RED);
		Paint p = new Paint();
		p.setColor(Color.GREEN);
		c.drawRect(l, t, r, b, p);
		try (OutputStream os = new FileOutputStream(file)) {
			// PNG is lossless, so the colour edges stay exact; the quality argument has no effect
			// for PNG.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return Uri.fromFile(file);
	}

	/**
	 * Every crop in this class writes to this one path, which assertGreenJpeg reads and the cancel
	 * test checks is absent.
	 */
	private File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out.jpg");

	private ShadowActivity crop(Uri in, int aspectX, int aspectY, int outputX, int outputY) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CropImage.class).setData(in).putExtra("aspectX", aspectX)
				.putExtra("aspectY", aspectY).putExtra("outputX", outputX).putExtra("outputY", outputY).putExtra("output", out.getPath());
		// Only create() is run, so the result code read here is whatever CropImage set during
		// creation.
		return shadowOf(Robolectric.buildActivity(CropImage.class, i).create().get());
	}

	/** The JPEG written: its size, and green at its four corners (the centred crop holds no red). */
	private void assertGreenJpeg(int w, int h) throws Exception {
		byte[] jpeg = Files.readAllBytes(out.toPath());
		// 0xFFD8 is the JPEG start-of-image marker, checked from the first two bytes before
		// decoding.
		assertEquals(0xffd8, ((jpeg[0] & 0xff) << 8) | (jpeg[1] & 0xff));
		Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
		// Samples one pixel in from each corner, e.g. (1,1) and (62,62) for 64x64, to stay clear
		// of blending at the edges.
		for (int[] xy : new int[][]{{1, 1}, {w - 2, 1}, {1, h - 2}, {w - 2, h - 2}}) {
			int c = b.getPixel(xy[0], xy[1]);
			// JPEG is lossy, so thresholds are tested rather than exact colours; the pixel in hex
			// is the failure message.
			assertTrue(Integer.toHexString(c), Color.green(c) > 200 && Color.red(c) < 60);
		}
	}

	@Test
	public void cropsTheCentreToTheAspectAndScalesIt() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// wide: 1:1 takes the middle 200x200 of 300x200
		ShadowActivity s = crop(image(new File(dir, "wide.png"), 300, 200, 50, 0, 250, 200), 1, 1, 64, 64);
		assertEquals(Activity.RESULT_OK, s.getResultCode());
		assertGreenJpeg(64, 64);
		// tall: 2:1 takes the middle 100x50 of 100x300
		s = crop(image(new File(dir, "tall.png"), 100, 300, 0, 125, 100, 175), 2, 1, 80, 40);
		assertEquals(Activity.RESULT_OK, s.getResultCode());
		assertGreenJpeg(80, 40);
	}

	@Test
	public void anImageItCannotReadCancels() throws Exception {
		File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.txt");
		try (OutputStream os = new FileOutputStream(text)) {
			os.write("no image".getBytes());
		}
		// Both a file that is not an image and a path that does not exist must cancel.
		for (Uri in : new Uri[]{Uri.fromFile(text), Uri.fromFile(new File(text.getParent(), "missing.png"))}) {
			assertEquals(Activity.RESULT_CANCELED, crop(in, 1, 1, 64, 64).getResultCode());
			// Neither cancel case may leave out.jpg behind.
			assertTrue(!out.exists());
		}
	}
}
