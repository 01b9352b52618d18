package com.quasarel.snchat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasarel.snchat.menu.MenuChatting;
import com.quasarel.snchat.menu.MenuChattingRoom;
import com.quasarel.snchat.menu.MenuFriends;
import com.quasarel.snchat.menu.MenuProfileUser;
import com.quasarel.snchat.menu.MenuSearchList;
import com.quasarel.snchat.menu.MenuSearchListTag;
import com.quasarel.snchat.menu.MenuSearchOption;
import com.quasarel.snchat.menu.MenuSettingAgeAuth;
import com.quasarel.snchat.menu.MenuSettingPurchase;
import com.quasarel.snchat.menu.MenuTalk;
import com.quasarel.snchat.menu.MenuTalkDetail;
import com.quasarel.snchat.menu.MenuTalkLike;
import com.quasarel.snchat.menu.MenuTalkReplyGroup;
import com.quasarel.snchat.menu.MenuTalkWrite;
import com.quasarel.snchat.menu.SnPhotoViewer;
import com.quasarel.snchat.signin.SelectLike;
import com.quasarel.snchat.signin.SigninAuth;
import com.quasarel.snchat.signin.SigninFirstAgree;
import com.quasarel.snchat.signin.SigninFirstAgree14;
import com.quasarel.snchat.signin.SigninFirstAgreeDetail;
import com.quasarel.snchat.signin.SigninPhoneAuth;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

/**
 * A WebView subclass whose behaviour comes almost entirely from the clients installed in
 * loadWebView. The Activity passed in serves as the Context and as the target of startActivity,
 * startActivityForResult and finish.
 */
public class SnView extends WebView{
	/**
	 * Used to launch screens, request results, read preferences and strings, and for the
	 * class-name checks that decide whether a command may cast the host to a particular screen.
	 */
	private Activity context;
	/**
	 * One Toast is reused by each toast-showing command, so a new message replaces the text of the
	 * same toast instead of creating another one.
	 */
	private Toast toast;
	/**
	 * Set true in onPageStarted and false in onPageFinished; this class only writes it, so it is
	 * there for the hosting screens to read.
	 */
	public boolean 		is_loading = true;
	/**
	 * When false, onPageStarted shows no loading indicator. The chatting.list "noti" command
	 * clears it, and nothing in this class sets it back to true, so later loads in this view stay
	 * silent as well.
	 */
	public boolean 		do_loading = true;
	/**
	 * Set by onReceivedError. Besides the constructor, nothing in this class resets it, so it
	 * stays true for the life of the view unless a caller clears it.
	 */
	public boolean 		is_fail = false;
	/**
	 * Read only in loadWebView, so changing it after that call has no effect; true turns on the
	 * built-in zoom controls.
	 */
	public boolean 		is_zoom = false;
	/**
	 * Also read only in loadWebView: true enables both scrollbars and false disables both.
	 */
	public boolean 		show_scrollbar = false;
	/**
	 * When non-null, the swipe-refresh spinner takes the place of main_dialog for page starts and
	 * for the dialog.open, dialog.close and talk.manual_finish commands.
	 */
	public SwipeRefreshLayout swipeLayout;
	/**
	 * One progress dialog is shared by all of those uses. dialog.open overwrites its title and
	 * message, and each page start resets them to the loading text.
	 */
	private ProgressDialog main_dialog;
	/**
	 * Extra name/value pairs supplied by the hosting screen; app.get_val places them ahead of the
	 * app's own values in its reply to the page.
	 */
	public List<NameValuePair> query;
	public static Cookie cookie = null;
	
	/**
	 * The constructor only prepares state and configures nothing on the WebView itself; the three
	 * flags are set to the same values as their initializers.
	 */
	public SnView(Activity context) {
		super(context);
		this.context = context;
		this.is_loading = true;
		this.is_fail = false;
		do_loading = true;
		query = new ArrayList<NameValuePair>();
		toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		
		// The dialog is built once here, so each later show, cancel and dismiss acts on this same
		// instance.
		main_dialog = new ProgressDialog(context);
		main_dialog.setTitle("");
		main_dialog.setMessage( context.getString(R.string.loading) );
	}
	
	public void loadWebView()
	{
		WebSettings settings = getSettings();
		// Wide viewport combined with overview mode lets a page that declares a viewport width lay
		// out at that width, and zooms other pages out to fit the screen.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		
		// Zoom is only ever switched on here and never off, so the WebView default stays in effect
		// when is_zoom is false.
		if( this.is_zoom ) settings.setBuiltInZoomControls(true);
    	
		if( this.show_scrollbar )
		{
			setHorizontalScrollBarEnabled(true);
			setVerticalScrollBarEnabled(true);
		}
		else
		{
			setHorizontalScrollBarEnabled(false);
			setVerticalScrollBarEnabled(false);
		}
		
		// Overlay scrollbars are drawn over the content instead of taking width from it; this
		// applies whether or not they were enabled above.
		setHorizontalScrollbarOverlay(true);
		setVerticalScrollbarOverlay(true);
		
		setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// quasarel:// links are native calls made from the page's JavaScript
				if( url.indexOf("quasarel://") == 0 )
				{					
					// The replacement runs on the raw text before decoding, so a page has to send
					// a literal plus sign as %2B: msg=1+1 shows "1 1", while msg=1%2B1 shows
					// "1+1".
					Uri uri = Uri.parse( url.replace("+", " ") ); // "+" has to become a space before parsing
					String command = uri.getHost();

					if( command.equalsIgnoreCase( "notification.toast" ) )
					{
						String msg = uri.getQueryParameter("msg");
						toast.setText( msg );
						// Any exception from show is swallowed, so a display that fails just ends
						// the command without effect; the other dialog commands follow the same
						// pattern.
						try
						{
							toast.show();
						} catch( Exception e ) {}
					}
					else if( command.equalsIgnoreCase( "notification.alert" ) )
					{
						String title = uri.getQueryParameter("title");
						String msg = uri.getQueryParameter("msg");

						// A single OK button that only closes the dialog; because the dialog is
						// cancelable, back or a touch outside also closes it.
						AlertDialog.Builder alert = new AlertDialog.Builder(getContext()).
						setTitle(title).
						setMessage(msg).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								return;
							}
						})
						.setCancelable(true);

						try
						{
							alert.create().show();
						} catch( Exception e ) {}
					}
					else if( command.equalsIgnoreCase( "notification.confirm" ) ) // title, msg, action url
					{
						String title = uri.getQueryParameter("title");
						String msg = uri.getQueryParameter("msg");
						// action is a URL the view loads when OK is pressed; an empty string skips
						// the load and only closes the dialog.
						final String action = uri.getQueryParameter("action");

						AlertDialog.Builder alert = new AlertDialog.Builder(getContext()).
						setTitle(title).
						setMessage(msg).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try
								{
									if( ! "".equalsIgnoreCase(action) )
									{
										loadUrl( action );
									}								
									dialog.cancel();
									dialog.dismiss();
								} catch( Exception e ) {};
							}
						}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								try
								{
									dialog.cancel();
									dialog.dismiss();
								} catch( Exception e ) {}
							}
						})
						.setCancelable(true);

						try
						{
							alert.create().show();
						} catch( Exception e ) {}
					}
					else if( command.equalsIgnoreCase( "notification.confirm_detail" ) )
					{
						String title = uri.getQueryParameter("title");
						String msg = uri.getQueryParameter("msg");
						final String action = uri.getQueryParameter("action");
						// Same as notification.confirm, except the page supplies both button
						// labels and also a URL for the negative button; an empty URL on either
						// side only closes the dialog.
						final String cancel = uri.getQueryParameter("cancel");

						String btn_ok = uri.getQueryParameter("btn_ok");
						String btn_cancel = uri.getQueryParameter("btn_cancel");

						AlertDialog.Builder alert = new AlertDialog.Builder(getContext()).
						setTitle(title).
						setMessage(msg).
						setPositiveButton(btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try
								{
									if( ! "".equalsIgnoreCase(action) )
									{
										loadUrl( action );
									}								
									dialog.cancel();
									dialog.dismiss();
								} catch( Exception e ) {}
							}
						})
						.setNegativeButton(btn_cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								if( ! "".equalsIgnoreCase(cancel) )
								{
									loadUrl( cancel );
								}

								try
								{
									dialog.cancel();
									dialog.dismiss();
								} catch( Exception e ) {}
							}
						})
						.setCancelable(true);

						try
						{
							alert.create().show();
						} catch( Exception e ) {}
					}
					else if( command.equalsIgnoreCase( "notification.confirm_3" ) )
					{
						String title = uri.getQueryParameter("title");
						String msg = uri.getQueryParameter("msg");
						final String action = uri.getQueryParameter("action");
						// Adds a neutral middle button with its own label and URL to the
						// confirm_detail layout; each of the three URLs is skipped when it is
						// empty.
						final String middle = uri.getQueryParameter("middle");
						final String cancel = uri.getQueryParameter("cancel");

						String btn_ok = uri.getQueryParameter("btn_ok");
						String btn_middle = uri.getQueryParameter("btn_middle");
						String btn_cancel = uri.getQueryParameter("btn_cancel");

						AlertDialog.Builder alert = new AlertDialog.Builder(getContext()).
						setTitle(title).
						setMessage(msg).
						setPositiveButton(btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try
								{
									if( ! "".equalsIgnoreCase(action) )
									{
										loadUrl( action );
									}								
									dialog.cancel();
									dialog.dismiss();
								} catch( Exception e ) {}
							}
						})
						.setNeutralButton(btn_middle, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								try
								{
									if( ! "".equalsIgnoreCase(middle) )
									{
										loadUrl( middle );
									}								
									dialog.cancel();
									dialog.dismiss();
								} catch( Exception e ) {}
							}
						})
						.setNegativeButton(btn_cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								if( ! "".equalsIgnoreCase(cancel) )
								{
									loadUrl( cancel );
								}

								try
								{
									dialog.cancel();
									dialog.dismiss();
								} catch( Exception e ) {}
							}
						})
						.setCancelable(true);

						try
						{
							alert.create().show();
						} catch( Exception e ) {}
					}
					else if(command.equalsIgnoreCase("dialog.open"))
					{
						if( swipeLayout != null )
						{
							// The spinner is started through post, so setRefreshing runs from the
							// layout's message queue. With a swipe layout attached, the page's
							// title and msg are ignored.
							swipeLayout.post(new Runnable() {
								@Override
								public void run() {
									swipeLayout.setRefreshing(true);
								}
							});
						}
						else
						{
							String title = uri.getQueryParameter("title");
							String msg = uri.getQueryParameter("msg");
							main_dialog.setTitle( title );
							main_dialog.setMessage( msg );
							try
							{
								main_dialog.show();
							} catch( Exception e ) {}
						}

					}
					else if(command.equalsIgnoreCase("dialog.close"))
					{
						if( swipeLayout != null )
						{
							// Picks the indicator with the same swipeLayout test as dialog.open,
							// so the pair only matches if swipeLayout does not change between the
							// two commands.
							swipeLayout.setRefreshing(false);
						}
						else
						{
							try
							{
								main_dialog.cancel();
								main_dialog.dismiss();
							} catch( Exception e ) {}
						}
					}
					else if( command.equalsIgnoreCase( "alert.dialog" ) ) // title, menu, action
					{
						String title = uri.getQueryParameter("title");
						String menu = uri.getQueryParameter("menu");
						String action = uri.getQueryParameter("action");

						// menu and action are parallel lists joined by the separator "!~@", and
						// the item tapped at position n loads the action at position n. With
						// menu=Edit!~@Delete and action=u1!~@u2, tapping Delete loads u2.
						String menu_array[] = menu.split("!~@");
						String action_array[] = action.split("!~@");

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(title);
						builder.setItems(menu_array, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try
								{
									// An item whose action is empty only closes the list.
									if( ! "".equalsIgnoreCase(action_array[which]) )
									{
										loadUrl( action_array[which] );
									}
									dialog.cancel();
									dialog.dismiss();
								} catch( Exception e ) {}
							}
						});

						builder.setNegativeButton(R.string.btn_cancel,	new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								try
								{
									dialog.cancel();
									dialog.dismiss();
								} catch( Exception e ) {}
							}
						});

						try
						{
							builder.create().show();
						} catch( Exception e ) {}
					}
					else if(command.equalsIgnoreCase("signin.go_phone_auth"))
					{
						Intent intent = new Intent(context, SigninPhoneAuth.class);
						// CLEAR_TOP combined with SINGLE_TOP brings an existing copy of the screen
						// in the task forward, finishing the screens above it, instead of stacking
						// a second copy; several commands below use the same pair.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(intent);
					}
					else if(command.equalsIgnoreCase("signin.go_next"))
					{
						// Does nothing unless a sign-in auth screen is registered in
						// SigninAuth.curActivity.
						if( SigninAuth.curActivity != null ) SigninAuth.curActivity.goNext();
					}
					else if(command.equalsIgnoreCase("signin.first_agree_go"))
					{
						// under-14 check
						String is_under_14_tmp = uri.getQueryParameter("is_under_14");
						// Only the value "1" counts as under 14. commit writes the flag
						// synchronously, so it is already stored when check_age runs.
						if("1".equalsIgnoreCase(is_under_14_tmp))
						{
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("is_under_14", "1");
							editor.commit();
							SigninFirstAgree.curActivity.check_age();
						}
						else
						{
							SigninFirstAgree.curActivity.clickNext();
						}
					}
					else if(command.equalsIgnoreCase("signin.first_agree_go_14"))
					{
						// The cast is attempted only when the host activity's simple class name
						// matches SigninFirstAgree14's, ignoring case; otherwise the command is
						// ignored. Several later commands guard their casts the same way.
						if(context.getClass().getSimpleName().equalsIgnoreCase(SigninFirstAgree14.class.getSimpleName()))
						{
							((SigninFirstAgree14)context).clickNext();
						}
					}
					else if(command.equalsIgnoreCase("signin.first_agree_detail"))
					{
						String mode = uri.getQueryParameter("mode");
						Intent intent = new Intent(context, SigninFirstAgreeDetail.class);
						intent.putExtra("mode", mode);
						context.startActivity(intent);
					}
					else if(command.equalsIgnoreCase("people.view_profile"))
					{
						String user_id = uri.getQueryParameter("user_id");
						String referer = "";
						if( url.indexOf("referer") >= 0 ) 
						{	
							referer = uri.getQueryParameter("referer");
						}
						
						Intent intent = new Intent(context, MenuProfileUser.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("user_id", user_id);
						intent.putExtra("referer", referer);
						context.startActivity(intent);
					}
					else if(command.equalsIgnoreCase("people.click_request"))
					{
						// The ad layout is detached only on API 10 or lower, and only when the
						// main tab screen and its ad view both exist.
						if(Build.VERSION.SDK_INT <= 10 && MainTabActivity.curActivity != null && MainTabActivity.curActivity.adView != null)
						{
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
							String paid_no_ad = pref.getString("paid_no_ad", "0");

							LinearLayout main_layout = MainTabActivity.curActivity.adView.main_layout;

							// The layout stays in place when paid_no_ad is "1" or the agent type
							// is "12". Otherwise it is removed from whichever parent holds it, and
							// a layout without a parent is left alone.
							if( !(paid_no_ad.equalsIgnoreCase("1") || SnConfig.AGENT_TYPE.equalsIgnoreCase("12")))
							{
								// detach the ad layout from its parent
								try
								{
									ViewGroup src = (ViewGroup) main_layout.getParent();
									if( src != null ) 
									{
										src.removeView(main_layout);
									}
								} 
								catch( Exception e )
								{

								}
							}							
						}
					}
					else if(command.equalsIgnoreCase("talk.list"))
					{
						if(MenuTalk.curActivity != null)
						{
							String menu_type = uri.getQueryParameter("menu_type");
							String max_id = uri.getQueryParameter("max_id");
							// With max_id=120, setupWidgets runs and then loadWeb(menu_type,
							// "120"); max_id "" or "0" skips setupWidgets. A missing max_id is
							// null, which matches neither string, so it also runs setupWidgets.
							if( "".equalsIgnoreCase( max_id ) == false && "0".equalsIgnoreCase( max_id ) == false ) MenuTalk.curActivity.setupWidgets();
							MenuTalk.curActivity.loadWeb(menu_type, max_id);
						}
					}
					else if(command.equalsIgnoreCase("talk.detail"))
					{
						String talk_id = uri.getQueryParameter("talk_id");
						String load_type = uri.getQueryParameter("load_type");
						String referer = "";
						// referer and only_reply use the same substring test as
						// people.view_profile, and each stays "" when its name is absent from the
						// URL.
						if( url.indexOf("referer") >= 0 ) referer = uri.getQueryParameter("referer");
						String only_reply = "";
						if( url.indexOf("only_reply") >= 0 ) only_reply = uri.getQueryParameter("only_reply");
						
						// load_type "new" opens a detail screen, and "refresh" reloads the
						// registered one using the same max_id rule as talk.list; any other value
						// does nothing.
						if( "new".equalsIgnoreCase( load_type ) )
						{
							Intent intent = new Intent(context, MenuTalkDetail.class);
							intent.putExtra("talk_id", talk_id);
							intent.putExtra("referer", referer);
							intent.putExtra("only_reply", only_reply);
							context.startActivity(intent);
						}
						else if( "refresh".equalsIgnoreCase( load_type ) )
						{
							if( MenuTalkDetail.curActivity != null )
							{
								String max_id = uri.getQueryParameter("max_id");
								
								if( "".equalsIgnoreCase( max_id ) == false && "0".equalsIgnoreCase( max_id ) == false )
								{
									MenuTalkDetail.curActivity.setupWidgets();
								}
								
								MenuTalkDetail.curActivity.loadWeb(max_id);
							}
						}
					}
					else if(command.equalsIgnoreCase("talk.reply_group"))
					{
						String talk_id = uri.getQueryParameter("talk_id");
						String reply_group = uri.getQueryParameter("reply_group");
						String reply_id = uri.getQueryParameter("reply_id");
						String load_type = uri.getQueryParameter("load_type");
						String referer = "";
						if( url.indexOf("referer") >= 0 ) referer = uri.getQueryParameter("referer");

						// In the "new" case max_id is always sent as an empty string; only
						// "refresh" reads max_id from the URL.
						if( "new".equalsIgnoreCase( load_type ) )
						{
							Intent intent = new Intent(context, MenuTalkReplyGroup.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("talk_id", talk_id);
							intent.putExtra("reply_group", reply_group);
							intent.putExtra("reply_id", reply_id);
							intent.putExtra("max_id", "");
							intent.putExtra("referer", referer);
							context.startActivity(intent);
						}
						else if( "refresh".equalsIgnoreCase( load_type ) )
						{
							if(MenuTalkReplyGroup.curActivity != null)
							{
								String max_id = uri.getQueryParameter("max_id");
								if( "".equalsIgnoreCase( max_id ) == false && "0".equalsIgnoreCase( max_id ) == false ) MenuTalkReplyGroup.curActivity.setupWidgets();
								MenuTalkReplyGroup.curActivity.loadWeb(max_id);
							}
						}
					}
					else if(command.equalsIgnoreCase("talk.like"))
					{
						String talk_id = uri.getQueryParameter("talk_id");
						String max_id = uri.getQueryParameter("max_id");
						String load_type = uri.getQueryParameter("load_type");

						// Unlike talk.reply_group, this command passes the page's max_id along
						// when it opens a new screen.
						if( "new".equalsIgnoreCase( load_type ) )
						{
							Intent intent = new Intent(context, MenuTalkLike.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("talk_id", talk_id);
							intent.putExtra("max_id", max_id);
							context.startActivity(intent);
						}
						else if( "refresh".equalsIgnoreCase( load_type ) )
						{
							if(MenuTalkLike.curActivity != null)
							{
								if( "".equalsIgnoreCase( max_id ) == false && "0".equalsIgnoreCase( max_id ) == false ) MenuTalkLike.curActivity.setupWidgets();
								MenuTalkLike.curActivity.loadWeb(max_id);
							}
						}
					}
					else if(command.equalsIgnoreCase("talk.write"))
					{
						String talk_id = uri.getQueryParameter("talk_id");
						String load_mode = uri.getQueryParameter("load_mode");
						
						Intent intent = new Intent(context, MenuTalkWrite.class);
						intent.putExtra("talk_id", talk_id);
						intent.putExtra("load_mode", load_mode);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(intent);
					}
					else if(command.equalsIgnoreCase("talk.write_cookie")) // talk default settings
					{
						String default_allow_view = uri.getQueryParameter("default_allow_view");
						String default_allow_reply = uri.getQueryParameter("default_allow_reply");
						
						// Both defaults are stored as received, and afterwards the talk list, if
						// it is open, is given the "my_refresh" flag.
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("default_allow_view", default_allow_view );
						editor.putString("default_allow_reply", default_allow_reply );
						editor.commit();
						
						if( MenuTalk.curActivity != null ) MenuTalk.curActivity.set_delete_flag( "my_refresh" );
					}
					else if(command.equalsIgnoreCase("talk.manual_finish"))
					{
						// Closes the indicator the same way dialog.close does, then calls
						// manualFinish only when the host is the MenuTalkWrite screen.
						if( swipeLayout != null )
						{
							swipeLayout.setRefreshing(false);
						}
						else
						{
							try
							{
								main_dialog.cancel();
								main_dialog.dismiss();
							} catch( Exception e ) {}
						}
						
						if( context.getClass().getSimpleName().equalsIgnoreCase( MenuTalkWrite.class.getSimpleName() ) )
						{
							((MenuTalkWrite)context).manualFinish();
						}
					}
					else if(command.equalsIgnoreCase("talk.delete_talk_id"))
					{
						if(MenuTalk.curActivity != null)
						{
							String delete_talk_id = uri.getQueryParameter("delete_talk_id");
							MenuTalk.curActivity.set_delete_flag( delete_talk_id );
						}
					}
					else if( command.equalsIgnoreCase("util.fill_height") )
					{
						//do nothing					
					}
					else if( command.equalsIgnoreCase("util.finish") )
					{
						try
						{
							if( context != null )
							{
								// The flag is cleared before finish, so it is already false when
								// the activity's pause and stop callbacks run.
								CheckBackground.willBackground = false;
								context.finish();
							}
						} catch( Exception e ) {}
					}
					else if( command.equalsIgnoreCase("util.view_visible") )
					{
						// Only makes the view visible; nothing in this class hides it.
						setVisibility( View.VISIBLE );
					}
					else if( command.equalsIgnoreCase("util.show_ad") )
					{
						if( MainTabActivity.curActivity != null )
						{
							// The interstitial goes through the main tab screen's ad view,
							// whichever screen hosts this view.
							MainTabActivity tabAct = MainTabActivity.curActivity;
							if( tabAct != null )
							{
								SnAdView adview = tabAct.adView;
								if( adview != null )
								{
									adview.showInterstitial();
								}
							}
						}
					}
					else if( command.equalsIgnoreCase("util.move_age_auth") )
					{
						// Uses the same flag pair as the phone-auth launch.
						Intent intent = new Intent(context, MenuSettingAgeAuth.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(intent);
					}
					else if( command.equalsIgnoreCase("search.option") )
					{
						// started for a result so the list can be refreshed afterwards
						Intent intent = new Intent(context, MenuSearchOption.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivityForResult(intent, 11);
					}
					else if(command.equalsIgnoreCase("search.list"))
					{
						String like_id = uri.getQueryParameter("like_id");
						String max_id = uri.getQueryParameter("max_id");
						String load_type = uri.getQueryParameter("load_type");
						String menu_type = uri.getQueryParameter("menu_type");
						// "new" opens a tag list screen seeded with like_id and max_id. "refresh"
						// with menu_type "tag" reloads the host only if it is a MenuSearchListTag;
						// any other menu_type reloads the registered MenuSearchList. Both refresh
						// paths skip setupWidgets for max_id "" or "0".
						if( "new".equalsIgnoreCase( load_type ) )
						{
							Intent intent = new Intent(context, MenuSearchListTag.class);
							intent.putExtra("like_id", like_id);
							intent.putExtra("max_id", max_id);
							context.startActivity(intent); 
						}
						else if( "refresh".equalsIgnoreCase( load_type ) )
						{
							if( "tag".equalsIgnoreCase( menu_type ) )
							{
								if( context.getClass().getSimpleName().equalsIgnoreCase( MenuSearchListTag.class.getSimpleName() ) )
								{
									MenuSearchListTag curActivity_tmp = (MenuSearchListTag) context;

									if( "".equalsIgnoreCase( max_id ) == false && "0".equalsIgnoreCase( max_id ) == false ) curActivity_tmp.setupWidgets();
									curActivity_tmp.loadWeb(max_id);
								}
							}
							else
							{
								if(MenuSearchList.curActivity != null)
								{
									if( "".equalsIgnoreCase( max_id ) == false && "0".equalsIgnoreCase( max_id ) == false ) MenuSearchList.curActivity.setupWidgets();
									MenuSearchList.curActivity.loadWeb(max_id);
								}
							}
						}
					}
					else if(command.equalsIgnoreCase("chatting.list"))
					{
						String max_id = uri.getQueryParameter("max_id");
						String refresh_type = uri.getQueryParameter("refresh_type");

						// "full" rebuilds the widgets with true and then reloads, "noti" reloads
						// without an indicator, and any other refresh_type does nothing.
						if( "full".equalsIgnoreCase(refresh_type) )
						{
							MenuChatting.curActivity.setupWidgets(true);
							MenuChatting.curActivity.loadWeb(max_id);
						}
						else if( "noti".equalsIgnoreCase(refresh_type) )
						{
							// reload without the loading indicator
							do_loading = false;
							MenuChatting.curActivity.loadWeb(max_id);
						}
					}
					else if(command.equalsIgnoreCase("search.delete_id"))
					{
						String refresh_type = uri.getQueryParameter("refresh_type");
						String refresh_id = uri.getQueryParameter("refresh_id");

						// The talk list's chatting flag is set only for refresh_type "chatting",
						// while the tag search list, if registered, receives any refresh_type
						// together with its id.
						if( MenuTalk.curActivity != null )
						{
							if( "chatting".equalsIgnoreCase( refresh_type ) ) MenuTalk.curActivity.set_chatting_flag( refresh_id );
						}
						if( MenuSearchListTag.curActivity != null ) MenuSearchListTag.curActivity.set_delete_flag( refresh_type, refresh_id );
					}
					else if(command.equalsIgnoreCase("chatting.room"))
					{
						String room_id = uri.getQueryParameter("room_id");
						String other_sn_name = uri.getQueryParameter("other_sn_name");
						String other_user_id = uri.getQueryParameter("other_user_id");
						String code = uri.getQueryParameter("code");
						String matches = uri.getQueryParameter("matches");

						// Unlike chatting.request, this command forwards the partner's id and
						// name, code and matches along with the room id.
						Intent intent = new Intent(context, MenuChattingRoom.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("room_id", room_id);
						intent.putExtra("other_user_id", other_user_id);
						intent.putExtra("other_sn_name", other_sn_name);
						intent.putExtra("code", code);
						intent.putExtra("matches", matches);
						context.startActivity(intent);
					}
					else if(command.equalsIgnoreCase("chatting.receive"))
					{
						// The send control is reset only when the host is a chat room screen; the
						// list update below runs either way.
						if( context.getClass().getSimpleName().equalsIgnoreCase( MenuChattingRoom.class.getSimpleName() ) )
						{
							MenuChattingRoom curActivity_tmp = (MenuChattingRoom) context;
							curActivity_tmp.changeSend( "default" );
						}

						String room_id = "";
						String last_msg = "";
						try
						{
							room_id = uri.getQueryParameter( "room_id" );
							last_msg = uri.getQueryParameter("last_msg");
						} catch( Exception e ) {}

						// The chat list's last message changes only when both values are present
						// and non-empty, so room_id=5 with an empty last_msg changes nothing.
						if( MenuChatting.curActivity != null
								&& room_id != null && last_msg != null && room_id.equalsIgnoreCase("") == false && last_msg.equalsIgnoreCase("") == false )
						{
							MenuChatting.curActivity.setLastMsg(room_id, last_msg);
						}
					}
					else if(command.equalsIgnoreCase("setting.purchase"))
					{
						Intent intent = new Intent(context, MenuSettingPurchase.class);
						context.startActivity(intent);
					}
					else if(command.equalsIgnoreCase("setting.reward_video"))
					{
						if( MainTabActivity.curActivity != null )
						{
							// The reward video starts only when the main tabs exist and the host
							// is the profile screen; setupVideo runs before loadRewardedVideoAd.
							if( context.getClass().getSimpleName().equalsIgnoreCase( MenuProfileUser.class.getSimpleName() ) )
							{
								MenuProfileUser user = (MenuProfileUser)context;
								user.setupVideo();
								user.loadRewardedVideoAd();
							}
						}
					}
					else if(command.equalsIgnoreCase("chatting.request"))
					{
						if( MainTabActivity.curActivity != null )
						{
							// Only the room id is forwarded, and nothing opens while the main tab
							// screen is absent.
							String room_id = uri.getQueryParameter("room_id");
							Intent intent = new Intent(context, MenuChattingRoom.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("room_id", room_id);
							context.startActivity(intent);
						}
					}
					else if(command.equalsIgnoreCase("chatting.fail"))
					{
						//do nothing
					}
					else if(command.equalsIgnoreCase("noti.talk"))
					{
						// Each noti.* command passes its count string, which is null when the
						// parameter is missing, to setCount of the matching tab: talk to menutab1,
						// friends to menutab2 and chatting to menutab3.
						String noti_talk = uri.getQueryParameter("noti_talk");
						if( MainTabActivity.curActivity != null )
						{
							MainTabActivity.curActivity.menutab1.setCount( noti_talk );
						}
					}
					else if(command.equalsIgnoreCase("noti.friends"))
					{
						String noti_friends = uri.getQueryParameter("noti_friends");
						if( MainTabActivity.curActivity != null )
						{
							MainTabActivity.curActivity.menutab2.setCount( noti_friends );
						}
					}
					else if(command.equalsIgnoreCase("noti.chatting"))
					{
						String noti_chatting = uri.getQueryParameter("noti_chatting");
						if( MainTabActivity.curActivity != null )
						{
							MainTabActivity.curActivity.menutab3.setCount( noti_chatting );
						}
					}
					else if(command.equalsIgnoreCase("reload.friends"))
					{
						if( MenuFriends.curActivity != null )
						{
							MenuFriends.curActivity.list_refresh( );
						}
					}
					else if(command.equalsIgnoreCase("reload.chatting"))
					{
						if( MenuChatting.curActivity != null )
						{
							MenuChatting.curActivity.list_refresh( );
						}
					}
					else if(command.equalsIgnoreCase("chatting.added"))
					{
						// reload.chatting and chatting.added have the same effect.
						if( MenuChatting.curActivity != null )
						{
							MenuChatting.curActivity.list_refresh( );
						}
					}
					else if(command.equalsIgnoreCase("phone.auth"))
					{
						String confirm_kind = uri.getQueryParameter("confirm_kind");
						String confirm_token = uri.getQueryParameter("confirm_token");
						String phone_code = uri.getQueryParameter("phone_code");
						String phone_number = uri.getQueryParameter("phone_number");

						// The four values are handed unchanged to the phone auth screen, and only
						// if one is registered.
						if( SigninPhoneAuth.curActivity != null )
						{
							SigninPhoneAuth.curActivity.goNext(confirm_kind, confirm_token, phone_code, phone_number);
						}
					}
					// the user's id and token go only to the app's own pages and its service's
					else if(command.equalsIgnoreCase("app.get_val") && view.getUrl() != null
							&& (view.getUrl().startsWith(SnConfig.FILE_URL + "/") || view.getUrl().startsWith(SnConfig.API_URL + "/")))
					{
						// a view that has not been laid out yet gets a full-size layout
						if(getHeight() == 0 )
						{
							LinearLayout.LayoutParams wv_view_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							setLayoutParams(wv_view_params);
						}

						// Each stored value falls back to a default when absent: "" for user_id
						// and token, and "100" for font_size.
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
						String user_id = pref.getString("user_id", "");
						String token = pref.getString("token", "");
						String font_size = pref.getString("font_size", "100");
						String app_type = "android";
						String location = Locale.getDefault().getCountry();
						String lang = context.getString( R.string.app_lang );
						String app_ver = CommonFunc.getVersion( context );
						int os_ver = Build.VERSION.SDK_INT;

						// the screen's query stays as it is, so a page that asks again gets each value once
						List<NameValuePair> vals = new ArrayList<NameValuePair>(query);
						vals.add(new BasicNameValuePair("user_id", user_id));
						vals.add(new BasicNameValuePair("token", token));
						vals.add(new BasicNameValuePair("location", location));
						vals.add(new BasicNameValuePair("lang", lang));
						vals.add(new BasicNameValuePair("app_type", app_type));
						vals.add(new BasicNameValuePair("app_ver", app_ver));
						vals.add(new BasicNameValuePair("font_size", font_size));
						vals.add(new BasicNameValuePair("os_ver", String.valueOf(os_ver)));

						// With an empty query, user_id 42 and token abc, the page runs
						// get_app_val('user_id=42&token=abc&location=US&...&font_size=100&os_ver=33').
						// The values are form-encoded, so a space arrives as "+".
						String var = "javascript:get_app_val" + "('" + URLEncodedUtils.format(vals, "utf-8") + "');";
						view.loadUrl(var);
					}
					else if( command.equalsIgnoreCase("profile.copy_id") )
					{
						String site = uri.getQueryParameter("site");
						String id = uri.getQueryParameter("id");

						// This is the older android.text ClipboardManager, whose setText stores
						// plain text; the toast then names the site through the format string.
						ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText( id );

						String msg = String.format(context.getString( R.string.profile_copy_id ), site);
						toast.setText( msg );
						try
						{
							toast.show();
						} catch( Exception e ) {}
					}
					else if( command.equalsIgnoreCase("profile.view_photo") )
					{
						String code = uri.getQueryParameter("code");
						String code_index = uri.getQueryParameter("code_index");
						Intent intent = new Intent(context, SnPhotoViewer.class);
						intent.putExtra("code", code);
						intent.putExtra("code_index", code_index);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(intent);
					}
					else if(command.equalsIgnoreCase("profile.manual_finish"))
					{
						if( context.getClass().getSimpleName().equalsIgnoreCase( SnPhotoViewer.class.getSimpleName() ) )
						{
							((SnPhotoViewer)context).manualFinish();
						}
					}
					else if( command.equalsIgnoreCase("chatting.copy_msg") )
					{
						String msg = uri.getQueryParameter("msg");
						ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText( msg );

						toast.setText( context.getString( R.string.copy_msg ) );
						try
						{
							toast.show();
						} catch( Exception e ) {}
					}
					else if( command.equalsIgnoreCase("link.install") )
					{
						String app_url="";
						try
						{
							app_url = uri.getQueryParameter( "app_url" );
						}
						catch( Exception e ) {}

						if ( appInstalledOrNot( app_url ) )
						{
							Intent runApp = context.getPackageManager().getLaunchIntentForPackage( app_url );
							runApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity( runApp );
						}
						else
						{	// not installed: open the store page
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("market://details?id=" + app_url));
							context.startActivity(i);
						}
					}
					else if( command.equalsIgnoreCase("profile.update") )
					{
						final String type = uri.getQueryParameter("type");
						final String id = uri.getQueryParameter("id");
						final String value = uri.getQueryParameter("value");
						String title = uri.getQueryParameter("title");
						String country_code = uri.getQueryParameter("country_code");

						if( "opt_gender".equalsIgnoreCase( id )
								||"opt_birth".equalsIgnoreCase( id )
								||"opt_age".equalsIgnoreCase( id ) )
						{
							// these fields cannot be changed
							AlertDialog.Builder dialog = new AlertDialog.Builder(context);
							dialog.setMessage("");

							if( "opt_gender".equalsIgnoreCase( id ) )
							{
								dialog.setMessage( R.string.cannot_gender );
							}
							else if( "opt_birth".equalsIgnoreCase( id ) )
							{
								dialog.setMessage( R.string.cannot_birth );
							}
							else if( "opt_age".equalsIgnoreCase( id ) )
							{
								dialog.setMessage( R.string.cannot_age );
							}

							dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										dialog.cancel();
										dialog.dismiss();
									} catch( Exception e ) {}
								}
							});

							try
							{
								dialog.create().show();
							} catch( Exception e ) {}
						}
						else
						{
							// type selects the editor: text, select, interest, the photo picker
							// types, photo_delete, photo_view or photo_hide. An unmatched type
							// does nothing.
							if(type.equalsIgnoreCase("text"))
							{
								AlertDialog.Builder dialog = new AlertDialog.Builder(context);
								final EditText input = new EditText(context);

								input.setText( value );
								input.requestFocus();

								// The title and the description hint are set only when the page
								// sends a non-empty title.
								if( !title.equalsIgnoreCase("") )
								{
									dialog.setTitle(String.format(context.getString(R.string.profile_change_title), title));

									if( "description".equalsIgnoreCase( id ) )
									{
										String intro_alert = context.getString( R.string.profile_input_intro_alert );
										if( !"".equalsIgnoreCase( intro_alert ) ) dialog.setMessage( intro_alert );
									}
								}

								dialog.setView(input);

								dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton) {
										// The text is trimmed before encoding, so surrounding
										// spaces reach neither the page nor the stored name.
										String strVal_normal = input.getText().toString().trim();

										// URL-encoded, then Base64-encoded for the page callback
										String strVal = Base64.encodeToString(URLEncoder.encode(strVal_normal).getBytes(), Base64.DEFAULT).trim();
										
										// Input "a b" becomes "a+b" and then the Base64 "YSti".
										// The trim above removes the line break that
										// Base64.DEFAULT appends.
										String var = "javascript:Profile.info_callback" + "(\"" + id + "\", \"" + type + "\", \"" + strVal + "\");";

										loadUrl(var);

										// Only sn_name is mirrored into preferences, as plain
										// text, and an empty entry leaves the stored name
										// unchanged.
										if( id.equalsIgnoreCase("sn_name") )
										{
											if( !"".equalsIgnoreCase(strVal_normal) )
											{
												SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
												SharedPreferences.Editor editor = pref.edit();
												editor.putString("sn_name", strVal_normal);
												editor.commit();
											}
										}
									}
								});
								dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton) {
										try
										{
											dialog.cancel();
										} catch( Exception e ) {}
									}
								});

								try
								{
									dialog.show();
								} catch( Exception e ) {}
							}
							else if(type.equalsIgnoreCase("select"))
							{
								InfoSelect select = new InfoSelect( context );

								int mode = 0;

								// mode picks the list InfoSelect shows: gender 0, age 1, location
								// 2, city 3 (which also needs the page's country_code) and open 4.
								// An unmatched id keeps 0.
								if( id.equalsIgnoreCase("opt_gender") ) mode = 0;
								else if( id.equalsIgnoreCase("opt_age") ) mode = 1;
								else if( id.equalsIgnoreCase("opt_location") ) mode = 2;
								else if( id.equalsIgnoreCase("opt_city") )
								{
									mode = 3;
									select.country_code = country_code;
								}
								else if( id.equalsIgnoreCase("opt_open") ) mode = 4;

								select.type = "SnView";
								select.zero_name = context.getString( R.string.case_none );
								select.id = id;
								select.value = value;
								
								// The handler is bound to the thread running this callback, and
								// the text InfoSelect puts in msg.obj is loaded into this view as
								// a URL.
								select.mHandler = new Handler()
								{
									@Override
									public void handleMessage(Message msg) {
										super.handleMessage(msg);
										loadUrl(msg.obj.toString());
									}
								};

								select.dialogOpen( mode );
							}
							else if(type.equalsIgnoreCase("interest"))
							{
								Intent intent = new Intent(context, SelectLike.class);
								intent.putExtra("mode", "profile");
								intent.putExtra("value", value);
								
								// Request code 30 returns the selection to the host activity; the
								// current value is passed in so the picker starts from it.
								context.startActivityForResult(intent, 30);
							}
							else if(type.equalsIgnoreCase("thumb") || type.equalsIgnoreCase("album") || type.equalsIgnoreCase("talk") || type.equalsIgnoreCase("age_auth"))
							{
								if(Build.VERSION.SDK_INT >= 23)
								{
									// check_permission only sends the request. The answer arrives
									// later through the main tab activity, so the check further
									// down still sees the state from before the request.
									check_permission();
								}
								
								String dialog_title = "";
								// thumb uses request code 11 for the gallery and 13 for the
								// camera, while album, talk and age_auth share 12 and 14. For
								// example, the camera item for album starts capture with code 14.
								int result_code = 12;
								
								if( type.equalsIgnoreCase( "thumb" ) )
								{
									dialog_title = context.getString( R.string.profile_change_thumb );
									result_code = 11;
								}
								else if( type.equalsIgnoreCase( "album" ) )
								{
									dialog_title = context.getString( R.string.profile_add_photo );
								}
								else if( type.equalsIgnoreCase( "talk" ) )
								{
									dialog_title = context.getString( R.string.profile_add_photo );
								}
								else if( type.equalsIgnoreCase( "age_auth" ) )
								{
									dialog_title = context.getString( R.string.age_auth_title );
								}
								else
								{
									result_code = 0;
								}
								
								// The gray note is placed in the dialog unless its text is empty
								// or the type is age_auth.
								String ex_str = context.getString( R.string.no_qr );
								
								List<String> list = new ArrayList<String>();
								list.add( context.getString( R.string.select_camera ) );
								list.add( context.getString( R.string.select_album ) );
								// Item positions are what onClick receives: 0 for the camera, 1
								// for the gallery and 2 for delete, which is present only for
								// thumb.
								if( type.equalsIgnoreCase( "thumb" ) ) list.add( context.getString( R.string.album_delete_photo ) );
								final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
								
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								
								if( !"".equalsIgnoreCase(ex_str) && !type.equalsIgnoreCase( "age_auth" ) )
								{
									LinearLayout layout = new LinearLayout(context);
									layout.setOrientation(LinearLayout.VERTICAL);

									LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
									textParams.setMargins(30, 0, 30, 30);

									TextView text = new TextView(context);
									text.setLayoutParams(textParams);
									text.setTextColor(Color.GRAY);
									text.setText( ex_str );
									text.setTextSize(12.0f);

									layout.addView(text);
									builder.setView(layout);
								}

								final int result_code_tmp = result_code;
								builder.setItems(items, new DialogInterface.OnClickListener() {
									@SuppressWarnings("deprecation")
									public void onClick(DialogInterface dialog, int result) {
										try
										{
											dialog.cancel();
										} catch( Exception e ) {}
										
										if(result == 0)
										{
											// The camera writes into the app's external files
											// directory under SnConfig.TEMP_CAMERA, the same name
											// for each type, so whatever handles the result reads
											// the picture from there.
											String temp_file_name = SnConfig.TEMP_CAMERA;
											int request_cam_code = 0;
											
											if( result_code_tmp == 11 ) //profile thumb
											{	
												temp_file_name = SnConfig.TEMP_CAMERA;
												request_cam_code = 13;
											}
											else if( result_code_tmp == 12 )
											{
												temp_file_name = SnConfig.TEMP_CAMERA;
												request_cam_code = 14;
											}

											// API 24+ needs a content:// uri from the FileProvider
											Uri output;
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
												// The authority string must match a FileProvider
												// declared for the app, otherwise getUriForFile
												// throws.
												output = FileProvider.getUriForFile(context,
														"com.quasarel.snchat.fileprovider",
														new File(context.getExternalFilesDir(null), temp_file_name));

											} else {
												output = Uri.fromFile( new File(context.getExternalFilesDir(null), temp_file_name) );
											}

											Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); //camera
											intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
											context.startActivityForResult(intent, request_cam_code);
										}
										else if(result == 1)
										{
											Intent intent = new Intent(Intent.ACTION_PICK);
											// The picker returns the chosen image to the host
											// activity under result_code_tmp; EXTRA_LOCAL_ONLY,
											// set only from API 11, asks for items stored on the
											// device.
											intent.setType("vnd.android.cursor.dir/image");

											if(Build.VERSION.SDK_INT >= 11)
											{
												intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
											}

											context.startActivityForResult(intent, result_code_tmp);
										}
										else if(result == 2)
										{
											try
											{
												// Deleting the thumbnail is left to the page's
												// Profile.delete_thumb.
												loadUrl("javascript:Profile.delete_thumb();");
											} catch( Exception e ) {}
										}
									}
								});

								builder.setNegativeButton( context.getString( R.string.btn_cancel ), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										try
										{
											dialog.cancel();
										} catch( Exception e ) {}
									}
								});

								// on API 23+ the chooser only opens once the runtime permissions are granted
								if(Build.VERSION.SDK_INT >= 23)
								{
									if( get_permission() == 1 )
									{
										try
										{
											builder.create().show();
										} catch( Exception e ) {}
									}
								}
								else
								{
									try
									{
										builder.create().show();
									} catch( Exception e ) {}
								}
							}
							else if( type.equalsIgnoreCase("photo_delete") )
							{
								AlertDialog.Builder alert = new AlertDialog.Builder(context);
								alert.setTitle(R.string.album_delete_photo);
								alert.setMessage(R.string.album_delete_photo_desc);
								alert.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try
										{
											// value is handed back inside double quotes to the
											// page's delete function, which does the deletion.
											loadUrl("javascript:Profile.delete_photo(\"" + value + "\");");
											dialog.cancel();
											dialog.dismiss();
										} catch( Exception e ) {}

									}
								});
								alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try
										{
											dialog.cancel();
											dialog.dismiss();
										} catch( Exception e ) {}
									}
								});

								try
								{
									alert.create().show();
								} catch( Exception e ) {}
							}
							else if( type.equalsIgnoreCase("photo_view") )
							{
								// Same screen as profile.view_photo, but the code comes from value
								// and no code_index is passed.
								Intent intent = new Intent(context, SnPhotoViewer.class);
								intent.putExtra("code", value);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								context.startActivity(intent);
							}
							else if( type.equalsIgnoreCase("photo_hide") )
							{
								AlertDialog.Builder alert = new AlertDialog.Builder(context);
								alert.setTitle("");
								alert.setMessage(R.string.photo_not_friend);
								alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// OK leads to the purchase screen; cancel only closes the
										// dialog.
										Intent intent = new Intent(context, MenuSettingPurchase.class);
										context.startActivity(intent);
										try
										{
											dialog.cancel();
											dialog.dismiss();
										} catch( Exception e ) {}
									}
								});
								alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try
										{
											dialog.cancel();
											dialog.dismiss();
										} catch( Exception e ) {}
									}
								});

								try
								{
									alert.create().show();
								} catch( Exception e ) {}
							}
						}
					}

					return true;
				}

				// The default returns false, which lets the WebView load ordinary URLs itself.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted (view, url, favicon);
				// is_loading is set on each page start, even when do_loading suppresses the
				// indicator.
				is_loading = true;

				if( do_loading )
				{
					if( swipeLayout != null )
					{
						swipeLayout.post(new Runnable() {
							@Override
							public void run() {
								swipeLayout.setRefreshing(true);
							}
						});
					}
					else
					{
						// The title and message are reset here because dialog.open may have
						// replaced them.
						main_dialog.setTitle("");
						main_dialog.setMessage( context.getString(R.string.loading) );
						try
						{
							main_dialog.show();
						} catch( Exception e ) {}
					}
				}
			}
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// The indicator is not closed here. In this class only dialog.close and
				// talk.manual_finish close it, so a page that sends neither leaves it showing.
				is_loading = false;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Loading empty data replaces the WebView's own error page with a blank one before
				// the flag is set.
				view.loadData("", "", ""); 
				is_fail = true;

				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}
		);

		setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
				// Each console line is logged at error level with its source and line, and
				// returning true marks it as handled.
				Log.e("ChromeClient", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
				return true;
			}

			
			@Override
			public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
	            // A button handler calls dialog.cancel, which also fires the cancel listener; the
	            // flag stops that second call from answering the JsResult again, since a result
	            // may be answered only once.
	            final boolean[] answered = {false}; // by a button; back or a touch outside answers in onCancel
	            AlertDialog.Builder alert = new AlertDialog.Builder(getContext()).
	            setTitle("").
	            setMessage(message).
	            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    try
	                    {
	                        answered[0] = true;
	                        result.confirm();
	                        dialog.cancel();
	                        dialog.dismiss();
	                    } catch( Exception e ) {}
	                }
	            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
	                    try
	                    {
	                        answered[0] = true;
	                        result.cancel();
	                        dialog.cancel();
	                        dialog.dismiss();
	                    } catch( Exception e ) {}
	                }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                    // Back or a touch outside answers as cancel, so confirm() returns false in
	                    // the page.
	                    if(!answered[0]) result.cancel();
	                }
	            })
	            .setCancelable(true);

	            try
	            {
	                alert.create().show();
	            } catch( Exception e ) {}

	            // Returning true tells the WebView the dialog is handled here, and the page's
	            // script waits until confirm or cancel is called on result.
	            return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, final String message, final JsResult result)
			{
	            final boolean[] answered = {false}; // by a button; back or a touch outside answers in onCancel
	            AlertDialog.Builder alert = new AlertDialog.Builder(getContext()).
	            setTitle("").
	            setMessage(message).
	            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    try
	                    {
	                        answered[0] = true;
	                        result.confirm();
	                        dialog.cancel();
	                        dialog.dismiss();
	                    } catch( Exception e ) {}
	                }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                    if(!answered[0]) result.cancel();
	                }
	            })
	            .setCancelable(true);

	            try
	            {
	                alert.create().show();
	            } catch( Exception e ) {}

				// An alert has only OK, and closing it any other way still releases the page
				// through cancel.
				return true;
			}

		}
		);
	}
	
	/**
	 * Asks only when at least one permission is denied, but then asks for the full set, through
	 * MainTabActivity.curActivity with request code 2, so the answer goes to that activity's
	 * callback. This file calls it only on API 23 and later, where checkSelfPermission exists.
	 */
	@SuppressLint("NewApi")
	public void check_permission()
	{
		// request the runtime permissions that are still missing
		if (Build.VERSION.SDK_INT >= 33)
		{
			// From API 33, READ_MEDIA_IMAGES replaces the storage permissions, and write access is
			// neither checked nor requested.
			int readCheck = context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
			int cameraCheck = context.checkSelfPermission(Manifest.permission.CAMERA);
			
			if (readCheck == PackageManager.PERMISSION_DENIED || cameraCheck == PackageManager.PERMISSION_DENIED)
			{
				MainTabActivity.curActivity.requestPermissions(new String [] {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES}, 2);
			}
		}
		else
		{
			int readCheck = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			int writeCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int cameraCheck = context.checkSelfPermission(Manifest.permission.CAMERA);
			
			if (readCheck == PackageManager.PERMISSION_DENIED || writeCheck == PackageManager.PERMISSION_DENIED || cameraCheck == PackageManager.PERMISSION_DENIED)
			{
				MainTabActivity.curActivity.requestPermissions(new String [] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		}
	}
	
	/**
	 * Checks the same permissions as check_permission. For example, on API 30 with camera and read
	 * granted but write denied the result is 0; on API 33, write is not checked at all.
	 */
	@SuppressLint("NewApi")
	public int get_permission()
	{
		int result = 0;
		
		// 1 when all required runtime permissions are granted, otherwise 0
		if (Build.VERSION.SDK_INT >= 33)
		{
			int readCheck = context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
			int cameraCheck = context.checkSelfPermission(Manifest.permission.CAMERA);
			
			if (readCheck == PackageManager.PERMISSION_DENIED || cameraCheck == PackageManager.PERMISSION_DENIED)
			{
				result = 0;
			}
			else
			{
				result = 1;
			}
		}
		else
		{
			int readCheck = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			int writeCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int cameraCheck = context.checkSelfPermission(Manifest.permission.CAMERA);
			
			if (readCheck == PackageManager.PERMISSION_DENIED || writeCheck == PackageManager.PERMISSION_DENIED || cameraCheck == PackageManager.PERMISSION_DENIED)
			{
				result = 0;
			}
			else
			{
				result = 1;
			}
		}
		
		return result;
	}
	
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
	 * the next line means the package exists; the returned info is discarded.
	 */
	private boolean appInstalledOrNot(String app_url)
	{
	  PackageManager pm = context.getPackageManager();
	  boolean app_installed = false;
	  try
	  {
	    pm.getPackageInfo(app_url, PackageManager.GET_ACTIVITIES);
	    app_installed = true;
	  }
	  catch (PackageManager.NameNotFoundException e)
	  {
	    app_installed = false;
	  }
	  return app_installed;
	}
}
