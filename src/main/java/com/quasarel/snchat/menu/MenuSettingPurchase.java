/*
 * Shows a list of in-app products (three star packs and an ad-removal item) and sells them through
 * the Google Play Billing client. onCreate builds the views first and then connects the billing
 * client. Once connected, it loads product details into the four SkuDetails fields and reprocesses
 * any purchases the store already holds. Tapping a row shows the wait screen, launches the
 * purchase flow for that row's key and logs the click to the server. Completed purchases are
 * acknowledged, star packs are then consumed, and buyItem reports each purchase to the server and
 * restarts the main tab screen; the no-ad item is also written to default SharedPreferences and is
 * never consumed.
 */
package com.quasarel.snchat.menu;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnHttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuSettingPurchase extends CommonActivity {
	
	static final String TAG = "Purchase";

	/**
	 * Store product ids. The "text" rows built in setupWidgets use these exact strings as keys, so
	 * a tapped row's key can go straight to doBillingFlow. Go by the string values, not the
	 * constant names.
	 */
	static final String SKU_NO_AD = "no_ad";
	static final String SKU_STAR500 = "new_star10";
	static final String SKU_STAR1500 = "new_star33";
	static final String SKU_STAR3000 = "new_star60";

    static final int RC_REQUEST = 10001;

	/**
	 * Created in setupBilling and released and nulled in onDestroy. Every acknowledge, consume and
	 * purchase-flow call goes through this one client.
	 */
	private BillingClient billingClient;
	private MenuSettingAdapter items;
	
	private LinearLayout loadingLayout;
    private LinearLayout mainLayout;

	private ArrayList<MenuSettingValue> list;
	
	/**
	 * True from onCreate/onResume until onPause.
	 */
	private boolean has_window;

	/**
	 * Filled asynchronously by onSkuDetailsResponse once the billing connection is up, and read by
	 * doBillingFlow. Until that reply arrives they hold Java's default null.
	 */
	SkuDetails SKU_DETAIL_NO_AD;
	SkuDetails SKU_DETAIL_STAR500;
	SkuDetails SKU_DETAIL_STAR1500;
	SkuDetails SKU_DETAIL_STAR3000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		has_window = true;

		MainTabActivity cur_activity = MainTabActivity.curActivity;

		// setupWidgets must run before setupBilling, because billing callbacks call setWaitScreen,
		// which touches mainLayout and loadingLayout.
		setupWidgets();
		setupBilling();
	}

	private void setupWidgets() { 
        // 대기 Layout
        loadingLayout = new LinearLayout(this);
        // Starts GONE. setWaitScreen shows it in place of mainLayout while a purchase is in
        // progress.
        loadingLayout.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setVisibility(LinearLayout.GONE);
		ImageView wait_image = new ImageView(this);
		wait_image.setImageResource(R.drawable.wait);
		loadingLayout.addView(wait_image);
		
        // List 설정
        list = new ArrayList<MenuSettingValue>();

		// Each row carries a type ("title", "text" or "desc") and a key. Only the "text" rows have
		// keys equal to product ids. The list order here is the on-screen order, which the click
		// handler relies on when it indexes by position.
		list.add(new MenuSettingValue("title", "purchase_star_title","", getString(R.string.config_buy_star)));
		list.add(new MenuSettingValue("text", "new_star10","",getString(R.string.config_buy_star_10), getString(R.string.config_buy_star_10_fee)));
		list.add(new MenuSettingValue("text", "new_star33","",getString(R.string.config_buy_star_25),getString(R.string.config_buy_star_25_fee)));
		list.add(new MenuSettingValue("text", "new_star60","",getString(R.string.config_buy_star_50), getString(R.string.config_buy_star_50_fee)));

        list.add(new MenuSettingValue("title", "purchase_noad_title","", getString(R.string.purchase_noad_title)));

        list.add(new MenuSettingValue("text", "no_ad","",getString(R.string.purchase_noad_title), getString(R.string.purchase_noad_fee)));
		list.add(new MenuSettingValue("desc", "no_ad_desc","",getString(R.string.purchase_noad_desc)));

		
		// The adapter and the click handler share this same list, so a row's position maps
		// directly to its MenuSettingValue.
		items = new MenuSettingAdapter(this, android.R.layout.simple_list_item_1, list); 
		
		
		// 전체 설정 Layout
        mainLayout = new LinearLayout(this);
        mainLayout.setBackgroundColor(0xFFFFFFFF);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
		ListView setting_menu = new ListView(this);
		// A weight of 1.0 lets the list take all remaining vertical space in mainLayout.
		LinearLayout.LayoutParams buttonLayoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        setting_menu.setLayoutParams(buttonLayoutParams1);
        mainLayout.addView(setting_menu);

        setting_menu.setAdapter(items);
        setting_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// 대기화면 표시
            	setWaitScreen(true);
            	
        		// Any row can be tapped, including title and desc rows, and its key is passed on
        		// unchanged.
        		MenuSettingValue item = list.get(position);

        		doBillingFlow(item.key);


				List<NameValuePair> nameValuePairs;
				nameValuePairs = new ArrayList<NameValuePair>();
				// Sends the tapped key to the paid-log endpoint, whether or not the purchase flow
				// later succeeds.
				nameValuePairs.add(new BasicNameValuePair("paid_msg", "클릭 : " + item.key));
				new SnHttpRequest().snRequest(MenuSettingPurchase.this, "get", SnConfig.API_URL + SnConfig.URL_LOG_PAID, nameValuePairs);
            }
        });
        
        
        
        // 전체 레이아웃 추가
        LinearLayout tmpLayout = new LinearLayout(this); 
		tmpLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); 
		tmpLayout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		tmpLayout.setOrientation(LinearLayout.VERTICAL);
		// Both layouts sit in one vertical container; setWaitScreen keeps exactly one of them
		// visible.
		tmpLayout.addView(loadingLayout);
		tmpLayout.addView(mainLayout);
		
		// Base Layout 설정
		setContentView(tmpLayout);
	}

	private void setupBilling() {
		// Receives the result of each launchBillingFlow. On OK the wait screen stays up, because
		// the success path ends in buyItem, which finishes this activity. On cancel or any other
		// error, the wait screen is removed so the list can be used again.
		billingClient = BillingClient.newBuilder(MenuSettingPurchase.this).setListener(new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					for (Purchase purchase : purchases) {
						handlePurchase(purchase);
					}
				} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
					// Handle an error caused by a user cancelling the purchase flow.
					setWaitScreen(false);
				} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
					// Already owned: restart the main tab screen the same way buyItem does, by
					// finishing the current instance, starting a fresh one with
					// CLEAR_TOP|SINGLE_TOP, and closing this screen.
					if (MainTabActivity.curActivity != null) {
						MainTabActivity.curActivity.finish();
					}
					Intent intent = new Intent(MenuSettingPurchase.this, MainTabActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					finish();
				} else {
					setWaitScreen(false);
				}
			}
		}).enablePendingPurchases().build();

		// Connects asynchronously. The details query and the owned-purchases query are issued only
		// after setup reports OK; the two run independently, and their replies can arrive in
		// either order.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					List<String> skuList = new ArrayList<String>();
					skuList.add(SKU_NO_AD);
					skuList.add(SKU_STAR500);
					skuList.add(SKU_STAR1500);
					skuList.add(SKU_STAR3000);
					SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
					// INAPP means one-time products rather than subscriptions.
					params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
					billingClient.querySkuDetailsAsync(params.build(),
							new SkuDetailsResponseListener() {
								@Override
								public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
									if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
										// Ids are matched case-insensitively. A returned SKU that
										// matches none of the four is ignored, and its field stays
										// unset.
										for(SkuDetails sku_detail : skuDetailsList){
											String sku = sku_detail.getSku();
											Log.e("a",sku +" "+ sku_detail.getPrice());
											if(SKU_NO_AD.equalsIgnoreCase(sku)) {
												SKU_DETAIL_NO_AD = sku_detail;
											} else if(SKU_STAR500.equalsIgnoreCase(sku)) {
												SKU_DETAIL_STAR500 = sku_detail;
											} else if(SKU_STAR1500.equalsIgnoreCase(sku)) {
												SKU_DETAIL_STAR1500 = sku_detail;
											} else if(SKU_STAR3000.equalsIgnoreCase(sku)) {
												SKU_DETAIL_STAR3000 = sku_detail;
											}
										}
									}
								}
							});

					// Returns purchases the store still records for this user. This lets purchases
					// left unacknowledged or unconsumed by an earlier session be finished here
					// without a new purchase flow.
					billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
							new PurchasesResponseListener() {
								@Override
								public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
											for ( Purchase purchase : list) {
												// Only the first SKU of each purchase is examined;
												// purchases with an empty SKU list are skipped.
												if(purchase.getSkus().size() > 0) {
														if (SKU_NO_AD.equalsIgnoreCase(purchase.getSkus().get(0))) {
															// This runs before the state check, so the local
															// no-ad flag is written for a no-ad purchase in
															// whatever state the store returns.
															buyItemLocal(purchase);
															// An acknowledged no-ad purchase needs nothing
															// further. An unacknowledged one goes through
															// handlePurchase, which acknowledges it and reports
															// it to the server.
															if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
																if (!purchase.isAcknowledged()) {
																	handlePurchase(purchase);
																}
															}
														} else if (SKU_STAR500.equalsIgnoreCase(purchase.getSkus().get(0))) {
															// Star packs: an unacknowledged purchase is
															// acknowledged and then consumed via handlePurchase.
															// An acknowledged one that is still owned was never
															// consumed, so it is consumed directly. Both paths
															// end in buyItem once consumption succeeds.
															if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
																if (!purchase.isAcknowledged()) {
																	handlePurchase(purchase);
																} else {
																	consumeItem(purchase);
																}
															}
														} else if (SKU_STAR1500.equalsIgnoreCase(purchase.getSkus().get(0))) {
															if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
																if (!purchase.isAcknowledged()) {
																	handlePurchase(purchase);
																} else {
																	consumeItem(purchase);
																}
															}
														} else if (SKU_STAR3000.equalsIgnoreCase(purchase.getSkus().get(0))) {
															if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
																if (!purchase.isAcknowledged()) {
																	handlePurchase(purchase);
																} else {
																	consumeItem(purchase);
																}
															}
														}
													}

											}


								}
							});



				}
			}
			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}


	/**
	 * Maps a row key to its loaded SkuDetails. The starting value is SKU_DETAIL_NO_AD, so a key
	 * matching none of the four (for example "purchase_star_title") launches the no-ad product.
	 * The result arrives in onPurchasesUpdated, not here.
	 */
	private void doBillingFlow(String item_id) {
		SkuDetails skuDetails = SKU_DETAIL_NO_AD;
		if (item_id.equalsIgnoreCase(SKU_NO_AD)) {
			skuDetails = SKU_DETAIL_NO_AD;
		} else if (item_id.equalsIgnoreCase(SKU_STAR500)) {
			skuDetails = SKU_DETAIL_STAR500;
		} else if (item_id.equalsIgnoreCase(SKU_STAR1500)) {
			skuDetails = SKU_DETAIL_STAR1500;
		} else if (item_id.equalsIgnoreCase(SKU_STAR3000)) {
			skuDetails = SKU_DETAIL_STAR3000;
		}

		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
		billingClient.launchBillingFlow(this, billingFlowParams);
	}


	/**
	 * Acts only on PURCHASED, unacknowledged purchases; pending or already-acknowledged ones do
	 * nothing here. After an OK acknowledgement, no-ad sets the local flag and reports to the
	 * server, while each star pack is consumed and consumeItem's callback does the reporting.
	 */
	private void handlePurchase(final Purchase purchase) {
		// Acknowledge the purchase, then grant the item
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							if(purchase.getSkus().size() > 0) {
								if (SKU_NO_AD.equalsIgnoreCase(purchase.getSkus().get(0))) {
									buyItemLocal(purchase);
									buyItem(purchase);
								} else if (SKU_STAR500.equalsIgnoreCase(purchase.getSkus().get(0))) {
									consumeItem(purchase);
								} else if (SKU_STAR1500.equalsIgnoreCase(purchase.getSkus().get(0))) {
									consumeItem(purchase);
								} else if (SKU_STAR3000.equalsIgnoreCase(purchase.getSkus().get(0))) {
									consumeItem(purchase);
								}
							}

						}
					}
				});
			}
		}
	}

	/**
	 * Consuming lets the same star pack be bought again. buyItem runs only after Play returns OK
	 * for the consume, so the server is told about a star purchase only once it has been consumed.
	 */
	private void consumeItem(final Purchase purchase) {
		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					buyItem(purchase);
				}
			}
		};
		billingClient.consumeAsync(consumeParams, listener);
	}


	/**
	 * Writes "1" under "paid_no_ad" for a no-ad purchase and ignores any other SKU. commit()
	 * writes synchronously, so the flag is on disk before the activity restarts.
	 */
	private void buyItemLocal(Purchase purchase) {
		if(purchase.getSkus().size() > 0 && purchase.getSkus().get(0).equalsIgnoreCase(SKU_NO_AD)) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("paid_no_ad", "1");
			editor.commit();
		}
	}


	/**
	 * Reports the first SKU and its purchase token: no-ad goes to the set-paid endpoint, and any
	 * other id goes to the buy-star endpoint with the raw SKU. It then restarts the main tab
	 * screen and closes this one. With an empty SKU list it sends nothing and does not restart.
	 */
	private void buyItem(Purchase purchase) {
		if(purchase.getSkus().size() > 0) {
			String item_id = purchase.getSkus().get(0);

			final SnHttpRequest http = new SnHttpRequest();
			if (SKU_NO_AD.equalsIgnoreCase(item_id)) {
				// update server
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("item_id", "no_ad"));
				nameValuePairs.add(new BasicNameValuePair("purchase_token", purchase.getPurchaseToken()));
				http.snRequest(MenuSettingPurchase.this, "get", SnConfig.API_URL + SnConfig.URL_SETTING_SET_PAID, nameValuePairs);


			} else {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("item_id", item_id));
				nameValuePairs.add(new BasicNameValuePair("purchase_token", purchase.getPurchaseToken()));
				http.snRequest(MenuSettingPurchase.this, "get", SnConfig.API_URL + SnConfig.URL_BUY_STAR, nameValuePairs);
			}

			if (MainTabActivity.curActivity != null) {
				MainTabActivity.curActivity.finish();
			}
			Intent intent = new Intent(this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		}
	}

	
	// 대기화면 처리
	void setWaitScreen(boolean set) {
		// Toggles the list and the loading image so that exactly one of them is visible.
		mainLayout.setVisibility(set ? LinearLayout.GONE : LinearLayout.VISIBLE);
		loadingLayout.setVisibility(set ? LinearLayout.VISIBLE : LinearLayout.GONE);
	}

	/**
	 * Writes the message to the error log and then shows it in a dialog via alert.
	 */
	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	/**
	 * The OK button has no listener, so pressing it only dismisses the dialog.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		has_window = true;
	}

	@Override
	protected void onPause() {
		has_window = false;
		super.onPause();
	}

	// Back is ignored while the wait screen is shown
	  @Override public void onBackPressed() { 
		  if (loadingLayout.getVisibility() == LinearLayout.VISIBLE) {
		  	return;
		  }
		  super.onBackPressed();
	  }
	 

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override 
	public void onDestroy() {
		Log.d(TAG, "Destroying helper.");
		// Ends the connection opened in setupBilling. Nulling the field makes a second onDestroy
		// pass skip this block.
		if (billingClient != null) {
			billingClient.endConnection();
			billingClient = null;
		}
		super.onDestroy();
	}
}
