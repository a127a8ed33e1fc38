/*
 * Hosts a MatchConnectView web page for an SDK section and relays calls between that page and the
 * SDK through local broadcasts. onCreate and onNewIntent run the same three checks in order: store
 * any activity data carried by the intent, handle a login_completed link, then build a view for
 * SHOW_WEB_VIEW_ACTION. Receivers registered in onCreate and removed in onDestroy push later data
 * changes and validated user ids into the current view. The view calls back into this activity as
 * its delegate and data source, and script on the page calls the @JavascriptInterface methods
 * through the object returned by getWebAppInterface. Photo picking runs from the storage
 * permission check to a chooser and then onActivityResult, which hands a Base64 JPEG to the page.
 */
package com.lorvolia.matchconnectsdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.lorvolia.matchconnectsdk.MatchConnect.MatchConnectSection;
import com.lorvolia.matchconnectsdk.constant.WebViewConstant;
import com.lorvolia.matchconnectsdk.model.vo.MatchConnectActivityData;
import com.lorvolia.matchconnectsdk.model.vo.MatchConnectUserFactory;
import com.lorvolia.matchconnectsdk.model.vo.User;
import com.lorvolia.matchconnectsdk.util.BitmapUtil;
import com.lorvolia.matchconnectsdk.util.LocalBroadcastManager;
import com.lorvolia.matchconnectsdk.util.UserAgentUtil;
import com.lorvolia.matchconnectsdk.util.resources.ResourcesUtil;
import com.lorvolia.matchconnectsdk.util.resources.Strings;
import com.lorvolia.matchconnectsdk.view.MatchConnectView;
import com.lorvolia.matchconnectsdk.view.MatchConnectWebViewDataSource;
import com.lorvolia.matchconnectsdk.view.MatchConnectWebViewDelegate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is responsible for displaying webViews related data.
 * It receives its data from MatchConnect SDK, and listen to received broadcasts
 */
public class MatchConnectActivity extends Activity implements MatchConnectWebViewDelegate, MatchConnectWebViewDataSource {
	
	public static final String TAG = "MatchConnectActivity";
	
	/**
	 * This value should be added to show web view intents
	 */
	public static final String SHOW_WEB_VIEW_ACTION = "com.lorvolia.matchconnectsdk.MatchConnectActivity.SHOW_WEB_VIEW_ACTION";
	
	/**
	 * This key should be added to intent show web view as a serializable value
	 */
	public static final String WEB_VIEW_SECTION_EXTRA = "com.lorvolia.matchconnectsdk.MatchConnectActivity.WEB_VIEW_SECTION_EXTRA";

	/**
	 * This key should be added to intent show web view as a long value
	 */
	public static final String WEB_VIEW_USER_MATCH_CONNECT_ID_EXTRA = "com.lorvolia.matchconnectsdk.MatchConnectActivity.WEB_VIEW_USER_MATCH_CONNECT_ID_EXTRA";
	
	/** Code to start "Get photo" */
	private static final int SELECT_PICTURE_REQUEST_CODE = 21423;
	
	/** The match connect view */
	private MatchConnectView matchConnectView;
	
	/** The broadcast receiver used to receive change in data for the webView */
	private BroadcastReceiver activityDataDidChangeReceiver;
	
	/** The broadcast receiver used to receive validate matching users message*/
	private BroadcastReceiver didValidateMatchingUsersReceiver;

	/** The file Uri used to get the photo selected or taken by user */
	private Uri outputFileUri;
	
	/** The last taken photo */
	private String lastTakenPhoto;
	
	/** The data received from the SDK related to MatchConnect Activity */
	private MatchConnectActivityData matchConnectActivityData;
	
	/**
	 * The data check runs before checkAction so that matchConnectActivityData is already set when
	 * displayWebView creates a view that can ask this data source for a section URL.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "MatchConnectActivity onCreate");
		
		initBroadcastManager();
		checkMatchConnectActivityData(getIntent());
		checkLoginCompletedIntent(getIntent());
		checkAction(getIntent());
	}

	/**
	 * Repeats the onCreate checks without registering receivers again; a new SHOW_WEB_VIEW_ACTION
	 * intent replaces the displayed view rather than adding a second one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "MatchConnectActivity onNewIntent");
		checkMatchConnectActivityData(intent);
		checkLoginCompletedIntent(intent);
		checkAction(intent);
	}
	
	/**
	 * This method initializes the broadcastReceiver of the activity
	 */
	private void initBroadcastManager() {
		// The application context is used here and again in onDestroy, so both calls work on the
		// same manager instance.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		
		// Data-change broadcasts go through the same method as launch intents, so any broadcast
		// carrying the data extra overwrites the stored data and may notify the view.
		activityDataDidChangeReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	checkMatchConnectActivityData(intent);
		    }
		};
		localBroadcastManager.registerReceiver(activityDataDidChangeReceiver, new IntentFilter("com.lorvolia.matchconnectsdk.constant.ACTION_SDK_MATCH_CONNECT_ACTIVITY_DATA_DID_CHANGE"));
		
		didValidateMatchingUsersReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
				// The receiver reads the user id list under EXTRA_USER_IDS from the broadcast
				// extras and passes it unchanged to the view.
				didValidateMatchingUsers(intent.getExtras().getStringArrayList("com.lorvolia.matchconnectsdk.constant.EXTRA_USER_IDS"));
		    }
		};
		localBroadcastManager.registerReceiver(didValidateMatchingUsersReceiver, new IntentFilter("com.lorvolia.matchconnectsdk.constant.ACTION_SDK_DID_VALIDATE_MATCHING_USERS"));
	}
	
	/**
	 * This method is called when matching users has been validated to notify the web view content.
	 * @param usersToExcludeIds the ids of the users to exclude
	 */
	private void didValidateMatchingUsers(ArrayList<String> usersToExcludeIds) {
		Log.i(TAG, "Did validate matching users : "+usersToExcludeIds.size());
		matchConnectView.didValidateMatchingUsers(usersToExcludeIds);
	}

	/**
	 * This method check the provided intent to retrieve match connect activity data Provided by SDK.
	 * @param intent the intent used to start the activity
	 */
	private void checkMatchConnectActivityData(Intent intent) {
		//Here we just set MatchConnect activity data variable and notify update to the webView if initialized.
		if(intent.getExtras() != null && intent.getExtras().getParcelable("com.lorvolia.matchconnectsdk.constant.EXTRA_MATCH_CONNECT_ACTIVITY_DATA") != null) {
			// The stored data is replaced only when the extra is present; intents without it keep
			// the previous values, which later section URLs continue to use.
			matchConnectActivityData = intent.getExtras().getParcelable("com.lorvolia.matchconnectsdk.constant.EXTRA_MATCH_CONNECT_ACTIVITY_DATA");
			if(matchConnectView != null) {
				// The flag defaults to true, so the view is notified unless the sender sets
				// EXTRA_NOTIFY_TOKEN to false, as matchConnectTokenDidChange does on its own
				// broadcast.
				if(intent.getBooleanExtra("com.lorvolia.matchconnectsdk.constant.EXTRA_NOTIFY_TOKEN", true)) {
					matchConnectView.didUpdateSdkData(matchConnectActivityData);					
				}
			}
		}
		
	}
	
	/**
	 * This method notifies the action to take with this activity.
	 * @param intent the intent used to start the activity
	 */
	private void checkAction(Intent intent) {
		// Only this action opens a view; login links and data broadcasts pass through without
		// touching the page shown.
		if(intent.getAction() != null && intent.getAction().equals(SHOW_WEB_VIEW_ACTION)) {
			MatchConnectSection section =  (MatchConnectSection)intent.getExtras().getSerializable(WEB_VIEW_SECTION_EXTRA); 
			Log.i("TAG", "Opening web view in section "+section);
			// getLong returns -1 when the extra is absent, so -1 means no user; for example an
			// extra of 42 opens the section for user 42, while a missing extra takes the
			// one-argument path.
			Long userMatchConnectId =  intent.getExtras().getLong(WEB_VIEW_USER_MATCH_CONNECT_ID_EXTRA, -1);
			if(userMatchConnectId != -1) {
				displayWebView(section, userMatchConnectId);
			} else {
				displayWebView(section);
			}
		}
	}
	
	/**
	 * Called when login completed has been called on website login page. This methods 
	 * parses the received data to retrive all useful information and add it to sdk data.
	 * 
	 * 
	 * @param intent the received intent
	 */
	private void checkLoginCompletedIntent(Intent intent) {
		//Check here if a completed login intent has been received.
		if(intent != null && intent.getData() != null && (intent.getData().getHost() != null) && intent.getData().getHost().equals("login_completed")) {
			
			// The data query parameter carries a JSON object; data={"match_connect_token":"abc"}
			// yields only the MatchConnect token broadcast.
			String loginCompletedData = intent.getData().getQueryParameter("data");
			
			if(loginCompletedData != null) {
				
				JSONObject json = null;
				
				String matchConnectToken = null;
				String facebookToken = null;
				
				// A parse error is only printed; any token read before the error is kept, and the
				// others stay null and are not broadcast.
				try {
					json = new JSONObject(loginCompletedData);
					if(json.has("match_connect_token")) {
						matchConnectToken = json.getString("match_connect_token");
					}
					if(json.has("facebook_token")) {
						facebookToken = json.getString("facebook_token");	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(matchConnectToken != null) {
					//We have received the MatchConnect token from the webSite
					Log.i(TAG, "MatchConnect token retrieved from login completed intent");
					// Both token broadcasts put the token under the same EXTRA_ACCESS_TOKEN key,
					// so receivers tell them apart by action.
					Intent intentToBroadcast = new Intent("com.lorvolia.matchconnectsdk.constant.ACTION_UPDATE_MATCH_CONNECT_TOKEN");
					intentToBroadcast.putExtra("com.lorvolia.matchconnectsdk.constant.EXTRA_ACCESS_TOKEN", matchConnectToken);
		
					LocalBroadcastManager.getInstance(this).sendBroadcast(intentToBroadcast);
				}
				if(facebookToken != null) {
					//We have received the Facebook token from the webSite
					Log.i(TAG, "Facebook token retrieved from login completed intent");

					Intent intentToBroadcast = new Intent("com.lorvolia.matchconnectsdk.constant.ACTION_UPDATE_FACEBOOK_TOKEN");
					intentToBroadcast.putExtra("com.lorvolia.matchconnectsdk.constant.EXTRA_ACCESS_TOKEN", facebookToken);
		
					LocalBroadcastManager.getInstance(this).sendBroadcast(intentToBroadcast);
				}
				// An activity started only to receive the login result closes itself, while one
				// already showing a view stays open.
				if(matchConnectView == null) {
					//If webView have not been initialized yet, means that we should open the
					//web view, close this one since we received data from login
					finish();
				}
			}
		}
	}
	
	/**
	 * Display the web view to show the corresponding section
	 * @param section the section to show
	 */
	private void displayWebView(MatchConnectSection section) {
		// Passing null makes the two-argument method call setSection without a user id.
		displayWebView(section, null);
	}
		
	/**
	 * Display the web view to show the corresponding section
	 * @param section the section to show
	 * @param userToShowMatchConnectId the match connect user id to show 
	 */
	private void displayWebView(MatchConnectSection section, Long userToShowMatchConnectId) {
		
		// The view fills its parent and is centred in it.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		// addContentView adds to the existing content instead of replacing it, so the old view
		// must be detached first or the views would stack.
		if(matchConnectView != null) {
			//Only the newest web view is shown, so the previous one is removed
			((ViewGroup) matchConnectView.getParent()).removeView(matchConnectView);
		}
		// The new view is wired to this activity as delegate and data source before setSection, so
		// it can call back for URLs, headers and the script interface.
		matchConnectView = new MatchConnectView(this);
		matchConnectView.setDelegate(this);
		matchConnectView.setDataSource(this);
		// The progress bar is shown here and hidden again by onPageFinished.
		matchConnectView.hideProgressBar(false);
		
		if(userToShowMatchConnectId != null) {
			matchConnectView.setSection(section, userToShowMatchConnectId);
		} else {
			matchConnectView.setSection(section);				
		}
		
		addContentView(matchConnectView, layoutParams);
	}
	
	// MatchConnectWebView delegate methods
	
	@Override
	public void onPageFinished(String url) {
		// Runs for every finished page load of the current view, hiding the bar shown by
		// displayWebView.
		matchConnectView.hideProgressBar(true);
	}
	
	// MatchConnectWebViewDataSource
	
	@Override
	public String getSectionUrl(MatchConnectSection section) {
		// Every section starts from the new page URL; USER_DETAILS without a user id logs an error
		// and keeps that default.
		String webViewUrl = WebViewConstant.getNewPageUrl();
		switch (section) {
		case PLAY:
			webViewUrl = WebViewConstant.getNewPageUrl();
			break;
		case SETTINGS:
			webViewUrl = WebViewConstant.getNewPageUrl();
			break;
		case MESSAGES:
			webViewUrl = WebViewConstant.getNewPageUrl();
			break;
		case ACQUAINTANCES:
			webViewUrl = WebViewConstant.getNewPageUrl();
			break;
		case USER_DETAILS:
			Log.e(TAG, "User details should provide MatchConnect user id to open web view");
			break;
		default:
			break;
		}
		
		webViewUrl = addParametersToSectionURL(webViewUrl);
		
		return webViewUrl;
	}

	@Override
	public String getSectionUrl(MatchConnectSection section, long matchConnectUserId) {
		// Only USER_DETAILS uses the id; other sections fall through to the one-argument method,
		// which appends the parameters itself, so returning its result avoids appending them
		// twice.
		String webViewUrl = WebViewConstant.getNewPageUrl();

		switch (section) {
		case USER_DETAILS:
			webViewUrl = WebViewConstant.getUserDetailsPageUrl(matchConnectUserId);
			break;
		default:
			Log.e(TAG, "User details should provide MatchConnect user id to open web view");
			return getSectionUrl(section);
		}
		
		webViewUrl = addParametersToSectionURL(webViewUrl);
		
		return webViewUrl;
	}
	
	/**
	 * Appends the host data as a query string, joining the first parameter with "?" and the rest
	 * with "&", each encoded with Uri.encode. For example user id u1, app id a, key k and only
	 * nickname "Bo B" give
	 * base?host_user_id=u1&application_id=a&secret_key=k&host_user_nickname=Bo%20B. Optional
	 * values that are null are left out, and without activity data the URL comes back unchanged.
	 */
	private String addParametersToSectionURL(String sectionURL) {
		if(matchConnectActivityData != null) {
			sectionURL += String.format("?host_user_id=%s&application_id=%s&secret_key=%s", Uri.encode(matchConnectActivityData.getMainUserId()), Uri.encode(matchConnectActivityData.getAppId()), Uri.encode(matchConnectActivityData.getSecretKey()));
			
			if(matchConnectActivityData.getMatchConnectToken() != null) {
				sectionURL += String.format("&match_connect_token=%s", Uri.encode(matchConnectActivityData.getMatchConnectToken()));
			}
			if(matchConnectActivityData.getFacebookToken() != null) {
				sectionURL += String.format("&facebook_token=%s", Uri.encode(matchConnectActivityData.getFacebookToken()));
			}
			if(matchConnectActivityData.getMainUserPhotoUrl() != null) {
				sectionURL += String.format("&host_user_photo=%s", Uri.encode(matchConnectActivityData.getMainUserPhotoUrl()));
			}
			if(matchConnectActivityData.getMainUserNickname() != null) {
				sectionURL += String.format("&host_user_nickname=%s", Uri.encode(matchConnectActivityData.getMainUserNickname()));
			}
			
		} else {
			Log.d(TAG, "No Match Connect activity data");
		}
		return sectionURL;
	}
	
	@Override
	public Object getWebAppInterface() {
		// The activity itself is the object whose @JavascriptInterface methods the page script can
		// call.
		return this;
	}

	@Override
	public String getWebAppInterfaceName() {
		// Script on the page reaches this activity under this name, for example Android.login().
		return "Android";
	}
	
	@Override
	public Map<String, String> getHeaders() {
		// A new map is built on every call, so locale changes are picked up the next time headers
		// are requested.
		Map<String, String> result = new HashMap<String, String>();
		result.put("User-Agent", UserAgentUtil.getAppAgent(getApplicationContext()));
		result.put("PA-Sdk-Version", "0.3.4");
		// The Locale header is language and country joined by an underscore, such as en_US, or
		// just the language, such as en, when the country is empty.
		if(Locale.getDefault().getCountry() != null && !Locale.getDefault().getCountry().equals("")) {
			result.put("Locale", Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry());
		} else {
			result.put("Locale", Locale.getDefault().getLanguage());
		}
		return result;
	}
	
	/** JAVA SCRIPT INTERFACE METHODS */
	
	/**
	 * Starts a game with the received user. This method should be called through JavaScript interface.
	 * A broadcast is send to notify the SDK integrator to properly manage this action.
	 * @param userString A string formatted using JSON to represent the User.
	 */
	@JavascriptInterface
	public void startGame(String userString) {

		// Like the other @JavascriptInterface methods, this is invoked by the web view on a
		// background thread rather than the UI thread.
		Log.i(TAG,"JS Interface: start game with "+userString);

		
		User user = null;
		try {
			// A parse error leaves user null, so no broadcast is sent and the activity stays open.
			user = MatchConnectUserFactory.createMatchConnectUser(new JSONObject(userString));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(user != null) {
			// The parsed user is broadcast under EXTRA_USER before the activity finishes, so
			// receivers get it even though this screen closes.
			Intent intent = new Intent ("com.lorvolia.matchconnectsdk.constant.ACTION_SDK_START_GAME");
			intent.putExtra("com.lorvolia.matchconnectsdk.constant.EXTRA_USER", user);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			
			//We remove the view since we choose to play
			finish();

		} else {
			Log.w(TAG, "Error while parsing received user");
		}
	}
	
	/**
	 * This method is called with the array of spotted users. This array will be used by the SDK
	 * to validate the incoming users.
	 * @param matchingUsersString the JSON formatted list of matching users
	 */
	@JavascriptInterface
	public void validateMatchingUsers(String matchingUsersString) {
		Log.i(TAG, "JS Interface: validate matching users "+matchingUsersString);
		
		List<User> users = null;
		try {
			// Any JSON error discards the whole list; nothing is broadcast and only a warning is
			// logged.
			users = MatchConnectUserFactory.createMatchConnectUsers(new JSONArray(matchingUsersString));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(users != null) {
			Intent intent = new Intent ("com.lorvolia.matchconnectsdk.constant.ACTION_SDK_VALIDATE_MATCHING_USERS");
			// The list is copied into an ArrayList because putParcelableArrayListExtra accepts
			// only that type.
			intent.putParcelableArrayListExtra("com.lorvolia.matchconnectsdk.constant.EXTRA_USERS", new ArrayList<User>(users));
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		} else {
			Log.w(TAG, "Error while parsing received users");
		}
	}
	
	/**
	 * This method allows use to signal the activity should be closed, this is called when the web view wants to close
	 */
	@JavascriptInterface
	public void closeWebView() {
		// Finishing leads to onDestroy, which unregisters both receivers.
		Log.i(TAG, "JS Interface: close web view");
		
		//Just close the web view
		finish();
	}
	
	/**
	 * Asks the SDK integrator to display the SDK login page. This method should be called through JavaScript interface.
	 */
	@JavascriptInterface
	public void login() {
		Log.i(TAG,"JS Interface: login");
		
		// Only a broadcast is sent and the activity stays open; tokens from the login page come
		// back through checkLoginCompletedIntent when an intent with host login_completed arrives.
		Intent intent = new Intent ("com.lorvolia.matchconnectsdk.constant.ACTION_SDK_LOGIN");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	@JavascriptInterface
	public void matchConnectTokenDidChange(String matchConnectToken) {
		Log.i(TAG,"JS Interface: matchConnectTokenDidChange");
		// An empty string is turned into null, so an empty token from the page is sent as a null
		// extra.
		if(matchConnectToken.equals("")) {
			matchConnectToken = null;
		}
		Intent intent = new Intent ("com.lorvolia.matchconnectsdk.constant.ACTION_SDK_MATCH_CONNECT_TOKEN_DID_CHANGE_EXTERNALLY");
		intent.putExtra("com.lorvolia.matchconnectsdk.constant.EXTRA_ACCESS_TOKEN", matchConnectToken);
		// Sets the same flag that checkMatchConnectActivityData reads, with false meaning the view
		// should not be notified.
		intent.putExtra("com.lorvolia.matchconnectsdk.constant.EXTRA_NOTIFY_TOKEN", false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/** 
	 * This methods open the given url inside a navigator rather than the web view. This method is called
	 * through JavaScript interface
	 * @param url the url to open
	 */
	@JavascriptInterface
	public void openInBrowser(String url) {
		Log.i(TAG,"JS Interface: open in browser : "+url);
		
        // The URL leaves the web view and goes to whichever activity the platform resolves for
        // ACTION_VIEW on it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
	}
	
	/**
	 * Retrieves a photo, new photo can be taken or taken from device
	 */
	@JavascriptInterface
	public void getPhoto() {
		Log.i(TAG,"JS Interface: get photo");

		// The broadcast is sent whatever the permission state; the picker opens now only if
		// permission is already granted, and otherwise from onRequestPermissionsResult after the
		// user grants it.
		Intent intent = new Intent ("com.lorvolia.matchconnectsdk.constant.ACTION_SDK_GET_PHOTO");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		if (isStoragePermissionGranted()) {
			openImageIntent();
		}
		
	}
	

	/**
	 * Updates the resources to show in the web view.
	 * This method should be called through JavaScript interface.
	 * @param resourcesString the resources to set, resources are provided in a JSON formatted data
	 */
	@JavascriptInterface
	public void updateResources(String resourcesString) {
		Log.i(TAG,"JS Interface: update resources"+resourcesString);
		
		// The stored resources later supply strings such as the chooser title read in
		// openImageIntent.
		ResourcesUtil.getInstance().setResources(resourcesString);
		
	}
	
	/**
	 * Return a base64 string representation of the last phot taken by user. This method should be called from
	 * the Javascript Interface.
	 * @return a base64 string representation of last taken photo
	 */
	@JavascriptInterface
	public String requestTakenPhoto() {
		Log.i(TAG,"JS Interface: request taken photo");
		
		// The photo can be read once: the field is cleared, so a second call returns null until
		// another photo is picked. It may also be an empty string when decoding failed.
		String result = lastTakenPhoto;
		lastTakenPhoto = null;
		
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// Back first walks the page history; the activity closes only when the view has no history
		// left or does not exist.
		if(matchConnectView != null && matchConnectView.canGoBack()) {
			matchConnectView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//Unregistered any initialized broadcastReceiver
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		// Both receivers were created in onCreate, so each is registered before it is removed
		// here.
		localBroadcastManager.unregisterReceiver(activityDataDidChangeReceiver);
		localBroadcastManager.unregisterReceiver(didValidateMatchingUsersReceiver);
	}
	
	
	/** PICK PICTURE INTENT SERVICES */

	/**
	 * Open an new image intent allowing user to take a photo or to choose a photo from devices stored photos.
	 */
	private void openImageIntent() {

	    // Determine Uri of camera image to save.
	    final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "MatchConnectPhotos" + File.separator);
	    // Creates the MatchConnectPhotos folder under external storage if it is missing; names
	    // follow Photo_yyyyMMdd_HHmmss.jpg.
	    root.mkdirs();
	    final String fname = "Photo_"+new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
	    final File sdImageMainDirectory = new File(root, fname);
	    // Kept in a field because a camera result may carry no data, and onActivityResult then
	    // falls back to this file.
	    outputFileUri = Uri.fromFile(sdImageMainDirectory);

	    // Camera.
	    final List<Intent> cameraIntents = new ArrayList<Intent>();
	    final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	    final PackageManager packageManager = getPackageManager();
	    // One explicit intent is built per camera activity so that each appears as its own choice,
	    // all writing to the same outputFileUri.
	    final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
	    for(ResolveInfo res : listCam) {
	        final String packageName = res.activityInfo.packageName;
	        final Intent intent = new Intent(captureIntent);
	        intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
	        intent.setPackage(packageName);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
	        cameraIntents.add(intent);
	    }

	    // Filesystem.
	    final Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

	    // Chooser of filesystem options.
	    final Intent chooserIntent = Intent.createChooser(galleryIntent, ResourcesUtil.getInstance().getString(Strings.GET_PHOTO_TITLE));

	    // Add the camera options.
	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));

	    // The result arrives in onActivityResult under this request code.
	    startActivityForResult(chooserIntent, SELECT_PICTURE_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The source is decided from the returned intent: no intent means camera, an intent with
	    // no action means gallery, otherwise the action is compared with ACTION_IMAGE_CAPTURE. For
	    // example a gallery result with a content Uri and no action uses data.getData().
	    if (resultCode == RESULT_OK) {
	        if (requestCode == SELECT_PICTURE_REQUEST_CODE) {
	            final boolean isCamera;
	            if (data == null) {
	                isCamera = true;
	            } else {
	                final String action = data.getAction();
	                if (action == null) {
	                    isCamera = false;
	                } else {
	                    isCamera = action.equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	                }
	            }

	            Uri selectedImageUri;
	            if (isCamera) {
	                selectedImageUri = this.outputFileUri;
	            } else {
	                selectedImageUri = data == null ? null : data.getData();
	            }
	            //If we didn't get an uri, we force it to the output file path
	            if(selectedImageUri == null) {
	            	selectedImageUri = outputFileUri;
	            }
				Bitmap photo = null;
				String base64photo = null;
				if(selectedImageUri != null && selectedImageUri.toString() != null) {
					// The image is decoded from the Uri string with 600 and 600 passed to
					// BitmapUtil as its target size.
					photo = BitmapUtil.decodeSampledBitmapFromImagePath(selectedImageUri.toString(), 600, 600, getApplicationContext());
					
					// Starts empty so the page is still told about the pick, with an empty string,
					// when decoding returns null.
					base64photo = "";
					if(photo != null) {

						photo = BitmapUtil.rotateImage(this, selectedImageUri.toString(), photo);
						
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				        // JPEG quality is 60 out of 100; Base64.DEFAULT wraps its output with line
				        // breaks every 76 characters.
				        photo.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
				        byte[] byteArrayImage = byteArrayOutputStream.toByteArray();
		
				        base64photo = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
					}
					// The same string is kept for requestTakenPhoto and also pushed to the view
					// directly.
					lastTakenPhoto = base64photo;
					matchConnectView.didGetPhoto(base64photo);
					
				} else {
					Log.i(TAG, "Error while getting photo, no uri returned");
				}
	        }

	    }
	}
	
	/**
	 * Allow to check if permission on external storage writing permission is granted. This is required since on 
	 * android M, user has to authorize manually to write on external storage. If this is denied, this method open
	 * the modal right at the screen and ask for user authorization.
	 * @return true if user has granted permission
	 */
	public  boolean isStoragePermissionGranted() {
	    // From API 23 on, storage access is checked at run time; if it is not granted the system
	    // dialog is shown asynchronously and false is returned, so the caller does not open the
	    // picker yet.
	    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
	            return true;
	        } else {

	            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	            return false;
	        }
	    }
	    else { //permission is automatically granted on sdk<23 upon installation
	        return true;
	    }
	}
	
	/**
	 * Notify the permission request result. If granted, it automatically calls the openImageIntent method.
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		//If permission is granted, open the intent to get the photo
        if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
        	// The first result belongs to the single WRITE_EXTERNAL_STORAGE permission requested
        	// in isStoragePermissionGranted; an empty array, which the platform gives when the
        	// request is interrupted, opens nothing.
        	openImageIntent();
        }
    }
	
    /** END PICK PICTURE INTENT SERVICES */

}
