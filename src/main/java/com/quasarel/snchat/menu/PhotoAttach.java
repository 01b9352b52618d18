/*
 * Runs the part of a photo attachment that follows the picker. After the album or camera returns,
 * it starts a square crop. After the crop, it reads the cropped file, uploads it base64-encoded
 * with the given photo type, and passes the service's reply to a JavaScript function in the page.
 * The owning activity must forward its onActivityResult calls here with its SnView. The progress
 * dialog is shared across uploads. The temporary crop and camera files are deleted after every
 * handled result that does not start a crop.
 */
package com.quasarel.snchat.menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnHttpRequest;
import com.quasarel.snchat.SnView;
import com.quasarel.snchat.Utils;
import com.quasarel.snchat.cropimage.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Photo attach of the pages that send profile.update with type "talk" or "age_auth", done as
 * MenuProfile does: album (12) or camera (14) -> CropImage (22) -> upload as photo_type -> the
 * service's answer goes to the page's js_hook.
 */
class PhotoAttach {
	private final Activity act;
	private final String photo_type;
	private final String js_hook;
	/**
	 * One dialog per owner, reused by each upload and cancelled by the answer handler.
	 */
	private final ProgressDialog dialog;

	PhotoAttach(Activity act, String photo_type, String js_hook) {
		this.act = act;
		this.photo_type = photo_type;
		this.js_hook = js_hook;
		dialog = new ProgressDialog(act);
	}

	void onActivityResult(int requestCode, int resultCode, Intent data, final SnView view) {
		File crop = new File(act.getExternalFilesDir(null), SnConfig.TEMP_CROP);
		File camera = new File(act.getExternalFilesDir(null), SnConfig.TEMP_CAMERA);
		// Results meant for other screens return before the temp files are touched, so they stay
		// in place.
		if (requestCode != 12 && requestCode != 14 && requestCode != 22) return;

		// A camera result counts only if the camera file exists; otherwise it falls through to the
		// cleanup at the end.
		if (resultCode == Activity.RESULT_OK && (requestCode == 12 || (requestCode == 14 && camera.exists()))) {
			Intent intent = new Intent(act, CropImage.class);
			// An album result carries its Uri in data; a camera result uses the file written to
			// external storage.
			intent.setData(requestCode == 12 ? data.getData() : Uri.fromFile(camera));
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			// The crop is fixed at 1:1 and scaled to 640 by 640, written to the temp crop path
			// that the request 22 branch reads back.
			intent.putExtra("outputX", 640);
			intent.putExtra("outputY", 640);
			intent.putExtra("output", crop.getPath());
			// Returning here skips the cleanup, so the camera file survives until the crop result
			// (22) deletes both files.
			act.startActivityForResult(intent, 22);
			return;
		}

		if (resultCode == Activity.RESULT_OK && requestCode == 22) {
			byte[] buf = null;
			try {
				buf = Utils.readFile(crop);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An empty or unreadable crop file uploads nothing and shows no dialog.
			if (buf != null && buf.length > 0) {
				dialog.setTitle("");
				dialog.setMessage(act.getString(R.string.uploading));
				dialog.show();

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				// Flag 0 is Base64.DEFAULT, which breaks long output into lines.
				pairs.add(new BasicNameValuePair("sn_photo", Base64.encodeToString(buf, 0)));
				pairs.add(new BasicNameValuePair("photo_type", photo_type));
				SnHttpRequest sn = new SnHttpRequest();
				sn.mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						try {
							// Any exception from cancelling the dialog is swallowed, so the answer
							// still reaches the page.
							dialog.cancel();
						} catch (Exception e) {}
						String ret = msg.obj.toString();
						// Only answers containing "code" reach the page. The raw answer is placed
						// inside single quotes as the hook's argument.
						if (ret.indexOf("code") >= 0) view.loadUrl("javascript:" + js_hook + "('" + ret + "');");
					}
				};
				sn.snRequest(act, "post", SnConfig.IMG_URL + SnConfig.URL_IMG_UPLOAD, pairs);
			}
		}
		// Reached for cancelled or unmatched results and right after an upload is started, so both
		// temp files are removed whenever the flow ends or is abandoned.
		crop.delete();
		camera.delete();
	}
}
