/*
 * Covers the profile, other-user profile and age-auth screens, acting as their web page through
 * Page. Each test logs in a fresh user, marks external storage as mounted and grants the camera
 * and image-reading permissions. Photo uploads follow one chain. profile.update opens a chooser,
 * and choose() picks camera or album. The test then returns an image, and Page.crop runs CropImage
 * for request code 21 or 22. Finally uploaded() waits for the page hook and fetches the stored
 * image from the service. Other tests check the dialog behind each profile.update type, and a
 * rewarded video raising stars by 50.
 */
package com.quasarel.snchat.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;

import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.TestHost;
import com.quasarel.snchat.cropimage.CropImageTest;
import com.quasarel.snchat.signin.SelectLike;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
	@Before
	public void login() throws Exception {
		TestHost.join("pf" + System.nanoTime());
		// The camera test places its photo under getExternalFilesDir, so storage is reported as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the button posted to the main looper before the page URL is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks item of the photo chooser that profile.update opened; returns what it started. */
	private static ShadowActivity.IntentForResult choose(Activity a, String type, int item) {
		// An empty value opens the photo chooser; in the tests below, item 0 is the camera and
		// item 1 is the album.
		Page.send(a, "profile.update?type=" + type + "&id=" + type + "&value=");
		shadowOf(dialog()).clickOnItem(item);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** Hands back an album pick of a 900x600 image. */
	private static void pickAlbum(Activity a, ShadowActivity.IntentForResult pick) throws Exception {
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The whole 900x600 area is green, so only the size of the result matters in the upload
		// check.
		Uri img = CropImageTest.image(new File(a.getFilesDir(), "pick.png"), 900, 600, 0, 0, 900, 600);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(img));
	}

	/** Waits for the page hook with the service's answer to the upload; returns the stored code. */
	private static String uploaded(Activity a, String hook, String type) throws Exception {
		// The wait ends only on the hook call whose JSON names the expected photo_type.
		TestHost.idleUntil(() -> Page.url(a).startsWith("javascript:" + hook + "('") && Page.url(a).contains("\"photo_type\":\"" + type));
		String u = Page.url(a);
		// The JSON is taken from the first { to the last }, e.g. only the braces part of
		// Profile.uploaded_photo('{...}') is parsed.
		String code = new JSONObject(u.substring(u.indexOf('{'), u.lastIndexOf('}') + 1)).getString("code");
		Bitmap b = BitmapFactory.decodeStream(new URL(SnConfig.IMG_URL + SnConfig.URL_IMG_VIEW + "?code=" + code).openStream());
		// Whether the source is the 600x800 camera file or the 900x600 album pick, the stored
		// image is 640x640.
		assertEquals("640x640", b.getWidth() + "x" + b.getHeight());
		return code;
	}

	@Test
	public void myProfilePhotosGoThroughCropToTheService() throws Exception {
		MenuProfile p = Robolectric.buildActivity(MenuProfile.class).setup().get();
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_PROFILE_MY, Page.url(p));

		ShadowActivity.IntentForResult cam = choose(p, "thumb", 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		// 13 is the camera request; the crop that follows it returns on 21, and an album crop
		// returns on 22.
		assertEquals(13, cam.requestCode);
		// No camera app runs, so the photo is written straight to SnConfig.TEMP_CAMERA in the
		// external files dir.
		CropImageTest.image(new File(p.getExternalFilesDir(null), SnConfig.TEMP_CAMERA), 600, 800, 0, 0, 600, 800);
		// The data is null because the screen reads the file rather than the result intent.
		shadowOf(p).receiveResult(cam.intent, Activity.RESULT_OK, null);
		Page.crop(p, 21);
		String thumb = uploaded(p, "Profile.uploaded_photo", "thumb");
		// The new code appears in the profile page served for this user.
		assertTrue(Page.service(SnConfig.URL_MENU_PROFILE_USER).contains(thumb));

		pickAlbum(p, choose(p, "album", 1));
		Page.crop(p, 22);
		uploaded(p, "Profile.uploaded_photo", "album");
	}

	@Test
	public void profileUpdateDialogs() throws Exception {
		MenuProfile p = Robolectric.buildActivity(MenuProfile.class).setup().get();

		Page.send(p, "profile.update?type=text&id=sn_name&title=Nickname&value=old");
		((EditText) shadowOf(dialog()).getView()).setText("Neo One");
		ok();
		// The page gets the name form-encoded and then Base64-encoded ("Neo One" becomes "Neo+One"
		// first), while prefs keep the plain text.
		String enc = Base64.encodeToString("Neo+One".getBytes(), Base64.DEFAULT).trim();
		assertEquals("javascript:Profile.info_callback(\"sn_name\", \"text\", \"" + enc + "\");", Page.url(p));
		assertEquals("Neo One", TestHost.prefs().getString("sn_name", ""));

		Page.send(p, "profile.update?type=select&id=opt_location&value=2");
		// A progress dialog shows while the choices load; the wait ends when a list dialog
		// replaces it.
		TestHost.idleUntil(() -> !(dialog() instanceof ProgressDialog) && shadowOf(dialog()).getItems() != null);
		shadowOf(dialog()).clickOnItem(java.util.Arrays.asList(shadowOf(dialog()).getItems()).indexOf("Korea"));
		shadowOf(Looper.getMainLooper()).idle();
		// Picking Korea sends code 114 and its name back to the page.
		assertEquals("javascript:Profile.info_callback(\"opt_location\", \"select\", \"114\", \"Korea\");", Page.url(p));

		// Gender, birth and age cannot be changed here: each shows its own message instead of a
		// chooser.
		String[] fixed = {"opt_gender", "opt_birth", "opt_age"};
		int[] msg = {R.string.cannot_gender, R.string.cannot_birth, R.string.cannot_age};
		for (int i = 0; i < 3; i++) {
			Page.send(p, "profile.update?type=select&id=" + fixed[i]);
			assertEquals(p.getString(msg[i]), shadowOf(dialog()).getMessage());
		}

		Page.send(p, "profile.update?type=photo_delete&id=photo&value=ab12");
		// Deleting asks first; OK passes the code to delete_photo.
		ok();
		assertEquals("javascript:Profile.delete_photo(\"ab12\");", Page.url(p));

		Page.send(p, "profile.update?type=photo_hide&id=photo&value=");
		// photo_hide shows photo_not_friend, and OK opens MenuSettingPurchase.
		assertEquals(p.getString(R.string.photo_not_friend), shadowOf(dialog()).getMessage());
		ok();
		assertEquals(MenuSettingPurchase.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

		Page.send(p, "profile.update?type=photo_view&id=photo&value=ab12");
		SnPhotoViewer v = Page.next(p, SnPhotoViewer.class);
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_VIEW_PHOTO, Page.url(v));
		assertTrue(Page.vals(v).contains("('code=ab12&user_id="));
		// view_photo from the viewer opens a second viewer on the multi-photo page, keeping the
		// index.
		Page.send(v, "profile.view_photo?code=ab12&code_index=2");
		SnPhotoViewer all = Page.next(v, SnPhotoViewer.class);
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_VIEW_PHOTOS, Page.url(all));
		assertTrue(Page.vals(all).contains("('code=ab12&code_index=2&"));
		Page.send(all, "profile.manual_finish");
		assertTrue(all.isFinishing());

		Page.send(p, "profile.update?type=interest&id=interest&value=1");
		ShadowActivity.IntentForResult like = shadowOf(p).getNextStartedActivityForResult();
		// Class and mode are compared as one string, so a failure shows both.
		assertEquals(SelectLike.class.getName() + " profile", like.intent.getComponent().getClassName() + " " + like.intent.getStringExtra("mode"));
		shadowOf(p).receiveResult(like.intent, Activity.RESULT_OK, new Intent().putExtra("like_code", "3,5").putExtra("like_word", "Food, Pets"));
		// The chosen words are form-encoded: the comma becomes %2C and the space becomes +.
		assertEquals("javascript:Profile.info_callback(\"interest\", \"interest\", \"3,5\", \"Food%2C+Pets\");", Page.url(p));
	}

	private static int stars() {
		try {
			String page = Page.service("/www/menu_profile/my.php");
			// Takes the number after "stars " and before the comma on the my-profile page; (?s)
			// lets .* span lines. A page without it leaves the text unparsed, and parseInt fails.
			return Integer.parseInt(page.replaceAll("(?s).*stars (\\d+),.*", "$1"));
		} catch (Exception e) {
			// Any failure is rethrown unchecked, so stars() can be called inside the waiting
			// condition below.
			throw new AssertionError(e);
		}
	}

	@Test
	public void otherProfileRewardedVideoRechargesStars() throws Exception {
		MainTabActivity.curActivity = null;
		// Without the tabs activity, the other-user profile finishes at once.
		assertTrue(Robolectric.buildActivity(MenuProfileUser.class).create().get().isFinishing());

		TestHost.tabs();
		TestHost.prefs().edit().putString("paid_view_photos", "1").commit();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MenuProfileUser.class).putExtra("user_id", "1").putExtra("referer", "search");
		ActivityController<MenuProfileUser> c = Robolectric.buildActivity(MenuProfileUser.class, i).setup();
		MenuProfileUser u = c.get();
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_PROFILE_USER, Page.url(u));
		// paid_view_photos, stored before opening, is passed on to the page.
		assertTrue(Page.vals(u).contains("('target_id=1&referer=search&paid_view_photos=1&"));

		int before = stars();
		Page.send(u, "setting.reward_video");
		// Waits until the screen flags the reward and the service shows 50 more stars.
		TestHost.idleUntil(() -> u.is_rewarded && stars() == before + 50);
		c.pause().resume();
		// The reward message is shown after the resume.
		assertEquals(u.getString(R.string.video_rewared), shadowOf(dialog()).getMessage());
	}

	@Test
	public void ageAuthUploadsItsPhoto() throws Exception {
		MenuSettingAgeAuth a = Robolectric.buildActivity(MenuSettingAgeAuth.class).setup().get();
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_PROFILE_AGE_AUTH, Page.url(a));
		pickAlbum(a, choose(a, "age_auth", 1));
		Page.crop(a, 22);
		uploaded(a, "AgeAuth.uploaded_photo", "age_auth");
	}
}
