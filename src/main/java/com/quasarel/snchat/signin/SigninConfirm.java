/*
 * Shows the terms-of-use and privacy texts, read from language-specific asset files, and records
 * the user's age choice. The under-14 button stores "is_under_14" as "1" in default shared
 * preferences and closes the screen; SigninFirstAgree.check_age reads that flag on resume. The
 * over-14 button passes only when both agreement boxes are ticked. Korean builds then open
 * SigninAuth with request code 500 and relay its RESULT_OK, while other languages return RESULT_OK
 * at once with the starting intent.
 */
package com.quasarel.snchat.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quasarel.snchat.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SigninConfirm extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin_confirm);
		setupWidgets();
	}
	
	private void setupWidgets() {
		TextView text1 = (TextView)findViewById(R.id.text1);
		TextView text2 = (TextView)findViewById(R.id.text2);
		
		// app_lang comes from a string resource, so the text pair follows the build's locale
		// resources; any value other than "ko" or "ja" falls back to the English files.
		String app_lang = getString(R.string.app_lang);
		if("ko".equalsIgnoreCase(app_lang)) {
			text1.setText(readTxt("agree_terms_ko.txt"));
			text2.setText(readTxt("agree_privacy_ko.txt"));
		} else if("ja".equalsIgnoreCase(app_lang)) {
			text1.setText(readTxt("agree_terms_ja.txt"));
			text2.setText(readTxt("agree_privacy_ja.txt"));
		} else {
			text1.setText(readTxt("agree_terms_en.txt"));
			text2.setText(readTxt("agree_privacy_en.txt"));
		}
		
		// Show more lines on taller screens
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Line cap for each scrolling text is 2 by default, 3 above 480 and 4 above 600 of the
        // height in dp. Example: heightPixels 800 at density 2.0 gives 400, so 2 lines.
        int nMaxLine = 2;
        final float scale = getResources().getDisplayMetrics().density;
        float fTotalH = dm.heightPixels / scale;
        if(fTotalH > 600)
        	nMaxLine = 4;
        else if(fTotalH > 480)
        	nMaxLine = 3;
		
        text1.setMaxLines(nMaxLine);
        text2.setMaxLines(nMaxLine);
		text1.setMovementMethod(new ScrollingMovementMethod());
		text2.setMovementMethod(new ScrollingMovementMethod());
		
		
		Button btn_under14 = (Button)findViewById(R.id.btn_under_14);
		Button btn_over14 = (Button)findViewById(R.id.btn_over_14);
		
		btn_under14.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SigninConfirm.this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("is_under_14", "1");
				// commit writes synchronously, so the flag is stored before finish and before the
				// next onResume that reads it. No result is set, so the caller sees the default
				// RESULT_CANCELED.
				editor.commit();
				finish();
			}
		});
		btn_over14.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				if(checkAllow()) {
					goNext();
				}
			}
		});
	}
	
	/**
	 * Returns true only when both boxes are checked; otherwise it lists the missing agreements and
	 * shows them in a dialog. Example: with neither box checked, the agreement_use text, ", " and
	 * the agreement_info text fill the placeholder of agreement_must.
	 */
	private boolean checkAllow() {
		CheckBox checkBox1 = (CheckBox)findViewById(R.id.checkBox1);
		CheckBox checkBox2 = (CheckBox)findViewById(R.id.checkBox2);
		boolean is_allow = true;
		
		if(checkBox1.isChecked() && checkBox2.isChecked()) {
			is_allow = true;
		} else {
			String must_agree = "";
			if(!checkBox1.isChecked()) {
				must_agree += getString(R.string.agreement_use);
			}
			if(!checkBox2.isChecked()) {
				// The separator is added only when the first item is already present, so a single
				// missing agreement gets no comma.
				if(!must_agree.equalsIgnoreCase(""))
					must_agree += ", ";
				must_agree += getString(R.string.agreement_info);				
			}
			if(!must_agree.equalsIgnoreCase("")) {
				is_allow = false;
				new AlertDialog.Builder(this)
				.setTitle("")
				.setMessage(String.format(getString(R.string.agreement_must), must_agree))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							dialog.cancel();
							dialog.dismiss();
						} catch (Exception e) {}
					}
				})
				.setCancelable(true)
				.create().show();
			}
		}
		return is_allow;
	}
	
	private void goNext() {
		String app_lang = getString(R.string.app_lang);
		if("ko".equalsIgnoreCase(app_lang)) {
			Intent intent = new Intent(SigninConfirm.this, SigninAuth.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 500);
		} else {
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
	
	
	/**
	 * Results other than RESULT_OK are ignored, which leaves the user on this screen to try again;
	 * a successful SigninAuth round trip (request 500) passes RESULT_OK and the original intent
	 * back to this screen's caller.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode != RESULT_OK) {
			return;
		}
		
		if(requestCode == 500) {
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
	
	/**
	 * Copies the asset byte by byte into memory and decodes it with the platform default charset.
	 * On an IOException the stack trace is printed and whatever bytes were read are returned, so a
	 * missing file gives an empty text.
	 */
	private String readTxt(String filename) {
		ByteArrayOutputStream aout = new ByteArrayOutputStream();
		try{
			InputStream is = this.getAssets().open(filename);
			int in = is.read();
			while(in!=-1) {
				aout.write(in);
				in = is.read();
			}
			is.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return aout.toString();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
	protected void onDestroy()
    {
    	super.onDestroy();
    }
}
