package com.quasarel.snchat.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image at the intent's data Uri to the centred largest aspectX:aspectY region, scales it
 * to outputX x outputY and writes it (outputFormat, JPEG by default) to extra "output", a file path
 * or a Uri. RESULT_OK when written, RESULT_CANCELED when the image can't be read or written.
 */
public class CropImage extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(crop() ? RESULT_OK : RESULT_CANCELED, new Intent());
		finish();
	}

	private boolean crop() {
		Bundle extras = getIntent().getExtras();
		Uri data = getIntent().getData();
		if (extras == null || data == null || extras.get("output") == null) return false;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			decode(data, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;

			int aspectX = extras.getInt("aspectX", bounds.outWidth);
			int aspectY = extras.getInt("aspectY", bounds.outHeight);
			int outputX = extras.getInt("outputX", 0);
			int outputY = extras.getInt("outputY", 0);

			// decode at the smallest power-of-two reduction that still covers the output size
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (bounds.outWidth / (options.inSampleSize * 2) >= Math.max(outputX, 1)
					&& bounds.outHeight / (options.inSampleSize * 2) >= Math.max(outputY, 1)) {
				options.inSampleSize *= 2;
			}
			Bitmap src = decode(data, options);
			if (src == null) return false;

			int w = src.getWidth(), h = src.getHeight();
			int cropW = w, cropH = h;
			if ((long) w * aspectY > (long) h * aspectX) cropW = (int) ((long) h * aspectX / aspectY);
			else cropH = (int) ((long) w * aspectY / aspectX);
			cropW = Math.max(cropW, 1);
			cropH = Math.max(cropH, 1);
			Bitmap out = Bitmap.createBitmap(src, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
			if (outputX > 0 && outputY > 0) out = Bitmap.createScaledBitmap(out, outputX, outputY, true);

			Object output = extras.get("output");
			OutputStream os = output instanceof Uri ? getContentResolver().openOutputStream((Uri) output)
					: new FileOutputStream(output.toString());
			try {
				String format = extras.getString("outputFormat");
				return out.compress(format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format), 90, os);
			} finally {
				os.close();
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null) throw new IOException("no stream for " + uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
