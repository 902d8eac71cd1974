package com.lanmetra.thechurchapp.api;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationState;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HttpUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpClient;
import com.lanmetra.util.http.HttpOptions;
import com.lanmetra.util.cache.LocalCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;

public class ApiClient {
   private static ApiClient instance;
	
	private static final String LOG_TAG = "ChurchApp";
	private static final String ROOT_APP_KEY = "APP_KEY_PLACEHOLDER";
   private final static String apiKey = "API_KEY_PLACEHOLDER";
   private static final String APP_BUILD_VERSION = "3.8.0";
   private static final String ANALYTICS_APP_KEY = "app key";
   private static final String ANALYTICS_CURRENT_APP_KEY = "current app key";
   private static final String ANALYTICS_APP_VERSION = "app build version";
   private static final String ANALYTICS_PUSH_TOKEN_URL = "push_token_url";
	
   private final static String pushKey = "push_token_url";
	
	   private int attemptCount = 0;
	   private int hostIndex = 0;
	   private Boolean allHostsFailed;
	   
	   private static final String[] hosts = new String[] {
		   "api", "api1", "api2"
	   };

   /**
    * Singleton Pattern
    */    
   private ApiClient(){
	   // Initialize everything
	   resetState();
	   
       dateFormat.setTimeZone(TimeZone.getDefault());

       // Helper properties to debug by reading the information sent to our api
       Log.d(LOG_TAG, "android.os.Build.DEVICE: " + android.os.Build.DEVICE);
       Log.d(LOG_TAG, "android.os.Build.MANUFACTURER: " + android.os.Build.MANUFACTURER);
       Log.d(LOG_TAG, "android.os.Build.MODEL: " + android.os.Build.MODEL);
       Log.d(LOG_TAG, "android.os.Build.PRODUCT: " + getProductName());
       Log.d(LOG_TAG, "android.os.Build.BRAND: " + android.os.Build.BRAND);
       Log.d(LOG_TAG, "android.os.Build.DISPLAY: " + android.os.Build.DISPLAY);
       Log.d(LOG_TAG, "android.os.Build.VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE);
   }
	
   public static ApiClient getInstance() {
      if(instance == null) {
         instance = new ApiClient();
      }
      return instance;
   }
   
   private String getProductName() {
    	// Spaces become underscores, e.g. "my phone" gives "my_phone". Other characters pass
    	// through unchanged.
    	return android.os.Build.PRODUCT.replaceAll(" ", "_");
   }
	
	/**
	 * Gives "uid=U&suiid=S" when an install uid exists, otherwise only "suiid=S".
	 */
	private String buildUserParams() {
		String uid = AppUtil.getInstallUid();
		String suiid = AppUtil.getInstallId();
		String result;
		
      if(uid != null) {
         result = String.format("uid=%s&suiid=%s", uid, suiid);
      } else {
         result = String.format("suiid=%s", suiid);
      }
      
      return result;
   }

   private String buildSetupUrl(String appKey) {
      String offlinePath = getOfflineSetupPath();
      
      // build default url
      String url = offlinePath == null ? String.format("https://" + hosts[hostIndex] + ".service.example/apps/%s/setup?device=%s&v=android_tca_" + APP_BUILD_VERSION + "&%s&launches=%d&appkey=%s&key=%s_%s&os_v=%s&date=%s", appKey, getProductName(), buildUserParams(), TheChurchApp.getLaunchCount(), appKey, apiKey, appKey, android.os.Build.VERSION.RELEASE, getFormattedDate()) : offlinePath;
      
      url = appendReferrerKey(url);
      return url;
   }

   	/**
   	 * Shared by all calls. Z writes the numeric zone offset, such as -0500, using the device's
   	 * default zone set in the constructor.
   	 */
   	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
   	
   	private String getFormattedDate() {
   		return dateFormat.format(AppUtil.getCurrentDate());
   	}

   /**
    * Loads the setup for the given app key and makes it the current application instance.
    */
   public void loadSetup(final String appKey, final SetupCallback callback){
      // Make sure we received a valid appKey
      if(StringUtils.isEmpty(appKey)) {
         // An empty key goes through the retry path, so loadSetup fails the same way on each pass.
         // The callback gets this error on the third pass, once all hosts are used up.
         onSetupFailure(new Exception("App Key Missing"), null, callback);
         return;
      }
      
      // Make the requested app the current instance
      ApplicationInstance.setCurrentInstance(ApplicationInstance.getInstance(appKey));
      
		// if we are on the main activity, refresh the home fragment
		if(TheChurchApp.getCurrentActivity() instanceof MainActivity) {
			((MainActivity)TheChurchApp.getCurrentActivity()).refreshHomeFragment();
		}
		
      // Make API call to fetch states for given app id
      final String appKeyToValidate = appKey;
      // Runs alongside the setup request below, without waiting for it. It only sends a request
      // for a sub app whose states lack a loading item, so this callback may never run.
      fetchAppStates(appKey, new HttpCallback(){

			@Override
			public void onResponse(byte[] result, int status, Map<String, String> headers) {
				// Ignore server errors and empty responses
				if(!HttpUtil.isErrorStatus(status) && result != null){
					// double check that app key hasn't changed
					if(!appKeyToValidate.equals(ApplicationInstance.getCurrentInstance().appKey)) {
						return;
					}
				   
				   String json = new String(result);
					ApplicationInstance.getCurrentInstance().parseJson(json);
					
					// force home fragment to refresh
					if(TheChurchApp.getCurrentActivity() instanceof MainActivity) {
					   ((MainActivity)TheChurchApp.getCurrentActivity()).refreshHomeFragment();
					}
				}
			}

			@Override
			public void onFailure(Exception e) {
				// Do nothing!!!
			}
      		
      });
      
      final String appKeyToCheck = appKey;
      
      String url = buildSetupUrl(appKey);
      Log.d(LOG_TAG, "Making API setup call: " + url);
		final ApiClient client = this;

		// get an auth provider if we can
		final AuthProvider authProvider = ApplicationInstance.getRootInstance().getAuthManager().getPrimaryProvider();
		HttpOptions options = null;
		if(authProvider != null) {
			options = new HttpOptions();
			options.authToken = authProvider.getToken();
		}
		
      HttpClient get = new HttpClient(new HttpCallback() {
      	
			@Override
			public void onResponse(byte[] result, int status, Map<String, String> headers) {
				// make sure we didn't destroy the instance (homefragment)
				if(ApplicationInstance.getInstanceCount() > 0){
					// double check that app key hasn't changed
					if(!appKeyToCheck.equals(ApplicationInstance.getCurrentInstance().appKey))
						return;
					
					// If we had an error on the server, treat it as a failure.
					if(!HttpUtil.isErrorStatus(status) && result != null){
						client.applySetupData(new String(result), appKeyToCheck, callback);
					} else {
						// An error status or a null body is handled like a network failure and
						// moves to the next host. If this is the last attempt, callback.onError
						// receives null.
						onFailure(null);	
					}
				}
			}

			@Override
			public void onFailure(Exception error) {
				client.onSetupFailure(error, appKeyToCheck, callback);		
			}
      		
      });
      
        
      get.execute(url, null, options);
   }

	/**
	 * Requests the app states of a sub app, unless they are already loaded.
	 */
	private void fetchAppStates(String appKey, HttpCallback callback) {
		if(ApplicationInstance.getCurrentInstance() == null) {
			return;
		}
		
		// the root app doesn't need its states fetched
		if(ApplicationInstance.getCurrentInstance() == ApplicationInstance.getRootInstance()) {
			return;
		}
		
		if(ApplicationInstance.getCurrentInstance().appKey != null) {
			// only fetch states for the current app
			if(!ApplicationInstance.getCurrentInstance().appKey.equals(appKey)) {
				return;
			}
			
			// states already contain a loading item
			if(ApplicationInstance.getCurrentInstance().states != null
					&& ApplicationInstance.getCurrentInstance().states.getNavigationItemForState(NavigationState.LOADING) != null) {
				return;
			}
			
			String appStatesUrl = ApplicationInstance.getRootInstance().getAppStatesUrl(appKey);
			new HttpClient(callback).execute(appStatesUrl, null, null);
		}
	}
   
	private void applySetupData(String data, String appKey, SetupCallback callback) {
		// Create a new ApplicationInstance for this setup.
		ApplicationInstance newInstance = ApplicationInstance.getInstance(appKey);
		
		try{
			// If we are loading the setup for the main app, reset application state
			if(!newInstance.getIsSubApp()){
				// Sub app setups keep the host retry counters. Only the main app starts them over.
				resetState();
			}
			
			try{
				newInstance.getLocalCache().setDelegate(callback);
				newInstance.parseJsonData(data);
				
				// Now that our session id was set if we needed it, let's load up the cookies
				newInstance.applySessionId();
			}catch(JSONException ex){
				// get rid of this instance because there was setup error
				ApplicationInstance.popInstance();
				// The outer catch reports this to the callback. Parse errors never move to another
				// host, and the popped instance is not retried.
				throw ex;
			}
		}catch(JSONException ex){
			callback.onError(ex);
			return;
		}
		
		// Now retrieve the url we can use as a callback
		callback.onSuccess(newInstance.getStructureUrl());		
	}

	/**
    * Use this method to load custom feeds from the api for a given appkey
    */
   public void loadFeed(final String url, final String handler, final FeedCallback callback) {
   	loadFeedWithOptions(url, handler, callback, null);
   }
   
   public void loadFeedWithOptions(final String url, final String handler, final FeedCallback callback, HttpOptions options) {
   	// Null or blank urls should result in the FeedLoadError event being executed
      if(url == null || url.equals("")){
         onFeedFailure(new Exception("Feed URL cannot be empty!"), url, handler, callback, options);
         return;
      }
      
      String finalUrl;
      // Only requests without a method, or with GET or HEAD, pass through the wrapper and referrer
      // key. Other methods go out to the URL exactly as given.
      if(options == null || options.method == null || "GET".equals(options.method) || "HEAD".equals(options.method)) {
      	finalUrl = resolveFeedUrl(url, handler);
      } else {
      	// cannot apply referrer key to other types of methods
         finalUrl = url;
      }

      Log.d(LOG_TAG, "Making API feed call: " + finalUrl);
      
      // Captured when the request is made, so a response that arrives after an app switch is
      // discarded.
      final String currentKey = ApplicationInstance.getCurrentInstance().appKey;
		final ApiClient client = this;
      HttpClient get = new HttpClient(new HttpCallback() {

			@Override
			public void onResponse(byte[] response, int status, Map<String, String> headers) {
				// make sure we didn't destroy the instance (homefragment)
				if(ApplicationInstance.getInstanceCount() > 0 && currentKey != null && ApplicationInstance.getCurrentInstance().appKey != null){
					// double check that app key hasn't changed
					if(!currentKey.equals(ApplicationInstance.getCurrentInstance().appKey))
						return;
				    
				   String result = response != null ? new String(response) : null;
					client.onFeedLoaded(result, status, headers, callback);
				}				
			}

			@Override
			public void onFailure(Exception error) { 				
				// make sure we didn't destroy the instance (homefragment)
				if(ApplicationInstance.getInstanceCount() > 0 && currentKey != null && ApplicationInstance.getCurrentInstance().appKey != null){
					// double check that app key hasn't changed
					if(!currentKey.equals(ApplicationInstance.getCurrentInstance().appKey))
						return;
					
					client.onFeedFailure(error, url, handler, callback, options);
				}				
			}
      });
      
      get.execute(finalUrl, null, options);
   }

   public String getCallbackUrl(){
   	return ApplicationInstance.getCurrentInstance().getConstants().get("callback_url");
   }
   

	public void loadCachedFeed(String localCacheKey, String file, FeedCallback callback) {
		byte[] data = null;
		
		if(localCacheKey != null) {
			// try to get cached file
			data = LocalCache.getCachedFile(localCacheKey);
		} 
		
		if(data != null) {
			// return the cached file
			String result = new String(data);
			// A status of -1 marks a result served from the local cache. Headers are null in that
			// case.
			onFeedLoaded(result, -1, null, callback);
		} else { 
			// The message names "key" when no cache key was given and "file" when the key had no
			// cached data.
			String errorMsg = String.format("Feed cache %s should not be empty!", localCacheKey != null ? "file" : "key");
         callback.FeedLoadError(new Exception(errorMsg));
		}
	}

	/**
	 * Called when the setup download fails:
	 * 1) Try again with the next server
	 * 2) If all servers failed, report the error to the callback
	 */
	private void onSetupFailure(Exception e, String appKey, SetupCallback callback) {
	   advanceHost();
	   
	   // Once allHostsFailed is set, every later setup or feed failure goes straight to the
	   // callback without retrying until resetState runs.
	   if(!allHostsFailed) {
	      loadSetup(appKey, callback);
	   } else {
			// No more setup urls
			callback.onError(e);
	   }
	}

	private void advanceHost() {
	   int maxCount = hosts.length;
	   
	   // attemptCount is incremented before the check. With three hosts, the first failure moves
	   // to api1, the second to api2, and the third sets allHostsFailed, so each of api, api, api1
	   // and api2 gets one request. The modulo wraps hostIndex, but the attempt limit stops before
	   // it returns to api.
	   if(maxCount <= ++attemptCount) {
	      allHostsFailed = true;
	   } else {
         // iterate to next host in line
         hostIndex = ++hostIndex % maxCount;	      
	   }
	}

	/**
	 * Called when a feed download fails:
	 * 1) Try again with the next server
	 * 2) If all servers failed, report the error to the callback
	 */
	private void onFeedFailure(Exception e, String url, String handler, FeedCallback callback, HttpOptions options) {
	   Log.d(LOG_TAG, "Failed to download feed: " + url + " ERROR: " + e.toString());
	   advanceHost();
	   
	   if(!allHostsFailed){
	      // The retry starts again from the caller's URL and HttpOptions.
	      loadFeedWithOptions(url, handler, callback, options);
	   }else{
	      callback.FeedLoadError(e);
	   }
	}
	
	private void onFeedLoaded(String result, int status, Map<String, String> headers, FeedCallback callback) {
		Log.d(LOG_TAG, "Downloaded feed: \n" + result);
			
		// Reset our api client
		resetState();
		
		// Call feed loaded 
		callback.FeedLoaded(result, status, headers);
	}

	/**
	 * Runs from the constructor, after every loaded feed, and before a main app (non sub app)
	 * setup is applied. Each of those starts again at the first host with a full set of attempts.
	 */
	private void resetState() {
		// Reset our attempt count so we can try all of the servers possible on the next feed request
	   attemptCount = 0;
	   hostIndex = 0;
		allHostsFailed = false;
	}
	
   private String getOfflineSetupPath() {
      String setupPath = "";
      
      if(setupPath != null) {
      	String filepath = String.format("%s/%s", "", setupPath);
	   	Log.d(LOG_TAG, "Checking to see if offline setup file exists: " + filepath);
	   	
	      if(NetUtil.isAssetPresent(filepath)){
	         return filepath;
	      }
      }
      
      return null;
   }
   
   private String getLocalFeedPath(String feedUrl) {   
   	String feedPath = "";
   	
      if(feedPath != null) {
      	String filepath = String.format("%s/%s", feedPath, feedUrl);
      	
	      if(NetUtil.isAssetPresent(filepath)){
	         return filepath;
	      }
      }
      
      return null;
   }
	
	private String resolveFeedUrl(String feedUrl, String handler) {
		String processedUrl;
		
      String localFeedPath = getLocalFeedPath(feedUrl);
      if(localFeedPath != null) {
      	// if we have a local feed path, return it immediately and don't bother getting entire feed first
      	return appendReferrerKey(localFeedPath);
      }
      
      // pull the feed path url from the constants
      HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
      String feedPath = constants.get("wrapper_url");

      if(feedPath == null) {
			// if no feed path, just return original url
			return feedUrl;
      } else {   	
			// Only destination and handler are URL encoded. The key parameter is apiKey, an
			// underscore, then ROOT_APP_KEY.
			String correctedUrl = new StringBuilder(feedPath)
				.append("?destination=").append(urlEncode(feedUrl))
				.append("&device=").append(getProductName())
				.append("&v=android_tca_").append(APP_BUILD_VERSION)
				.append("&").append(buildUserParams())
				.append("&appkey=").append(ROOT_APP_KEY)
				.append("&key=").append(apiKey).append("_").append(ROOT_APP_KEY)
				.append("&os_v=").append(android.os.Build.VERSION.RELEASE)
				.append("&date=").append(getFormattedDate())
				.append("&handler=").append(urlEncode(handler))
				.toString();
				
			processedUrl = correctedUrl;
		}
		
		return appendReferrerKey(processedUrl);
	}
	
	private String urlEncode(String val) {
		try {
			// UTF-8 is a charset every Java platform must support, so the fallback below is not
			// reached in practice.
			return URLEncoder.encode(val, "UTF-8");
		}catch(UnsupportedEncodingException ex) {
			return val;
		}
	}
	
	/**
	 * Appends the referrer key to the given url.
	 */
	private String appendReferrerKey(String url) {
		ApplicationInstance app = ApplicationInstance.getCurrentInstance();
		// With no current instance, or with the root app current, the URL is returned unchanged
		// unless this is an override build.
		if(!isReferrerOverrideBuild() && (app == null || app.getAppKey().equals(ROOT_APP_KEY))) {
			// referrer key is only passed for apps other than the root app
			return url;
		}
		
		return String.format("%s%sreferrerkey=%s", url, url.contains("?") ? "&" : "?", ROOT_APP_KEY);
	}

	public String getSettingsUrl() {
		// pull the settings url from the constants
		HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
		return constants.get("settings_url");
	}

	public static boolean isAppInstallReferrerDispatched() {
		return TheChurchApp.getPreferences().getBoolean("appInstallReferrerDispatched", false);
	}
	
	public static void setReferrerDispatched(boolean value) {
		SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		editor.putBoolean("appInstallReferrerDispatched", value);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	public static String getDefaultAppKey() {
		return TheChurchApp.getPreferences().getString("defaultAppKey", "");
	}
	
	public static boolean isDefaultApp(AppHandler appHandler) {
		String defaultKey = getDefaultAppKey();
		// Keys are matched ignoring case. When no default key is stored, no app counts as default.
		return appHandler != null && appHandler.appKey != null && StringUtils.isNotEmpty(defaultKey) && appHandler.appKey.equalsIgnoreCase(defaultKey);
	}
	
	public static void setDefaultApp(AppHandler appHandler) {
		// update app home preference value
		String appKey = appHandler != null ? appHandler.appKey : null;
		// A null handler stores null, which removes the preference, so getDefaultAppKey returns ""
		// afterwards.
		saveDefaultAppKey(appKey);
		
      if(appHandler != null && appHandler.appKey != null) {
         // add to the favorites list if it is not already there
         FavoritesHandler favorites = FavoritesManager.getInstance().getHandler(FavoritesType.APPS);
         AppHandler homeFav = favorites.getHomeHandler();
         // Adds the app unless the current home favorite already has the same key, ignoring case.
         if(homeFav == null || !homeFav.appKey.equalsIgnoreCase(appHandler.appKey)) {
            favorites.add(appHandler);
         }
      }
	}
	
	public static void saveDefaultAppKey(String appKey) {
	   // save the preference
	   SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		editor.putString("defaultAppKey", appKey);
		editor.commit();
	}
    
    public static void addDiagnosticPairs(List<Pair<String,String>> pairs){
        String appKey = ApplicationInstance.getCurrentInstance().getAppKey();
        
    	pairs.add(Pair.create(ANALYTICS_APP_VERSION, APP_BUILD_VERSION));
    	pairs.add(Pair.create(ANALYTICS_APP_KEY, ROOT_APP_KEY));
        
        // Add current app key if different than the root app key
        if(!appKey.equals(ROOT_APP_KEY))
            pairs.add(Pair.create(ANALYTICS_CURRENT_APP_KEY, appKey));
        
        HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
        if(constants.containsKey(pushKey))
            pairs.add(Pair.create(ANALYTICS_PUSH_TOKEN_URL, constants.get(pushKey)));
    }
    
    public static ArrayList<Pair<String, String>> getDiagnosticInfo(){
        ArrayList<Pair<String,String>> fullbody = new ArrayList<Pair<String, String>>();
        HttpUtil.appendGlobalHeaders(fullbody);
        
        // Add diagnostic properties from this class
        addDiagnosticPairs(fullbody);

        // Add analytics params of the application
        TheChurchApp.addAnalyticsParams(fullbody);
        
        // Add info from local cache
        LocalCache.debugAppendCacheData(fullbody);
        
        return fullbody;
    }
    
    public static String getDiagnosticString() {
    	ArrayList<Pair<String,String>> pairs = getDiagnosticInfo();
    	
    	StringBuilder builder = new StringBuilder();
    	for(Pair<String, String> pair : pairs) {
    	   // Each pair becomes "first,second" followed by \r, e.g. "app key,K\r".
    	   builder.append(pair.first).append(',').append(pair.second);
    	   builder.append('\r');
    	}
    	return builder.toString();
    }
   
   public static String getFeedbackUrl() {
      String diagnostic = getDiagnosticString();
      // Slashes are removed before encoding, so the diagnostic text cannot add path segments after
      // field139=.
      String escapedDiagnostic = diagnostic.replaceAll("/", "");
      String encodedDiagnostic = HttpUtil.urlEncode(escapedDiagnostic);
      
   	
   	return String.format("https://feedback.service.example/forms/feedback/def/field139=%s", encodedDiagnostic);
   }
   
   public static Boolean isReferrerOverrideBuild(){
   	// Compares two distinct literals, so this returns false.
   	return "apputility".equals("samplebuild");
   }

   /**
    * Build flags that are off in this build, like isReferrerOverrideBuild.
    */
   public static boolean isAppUtilityEnabled(){
   	return false;
   }

   public static boolean isLocalRootBuild(){
   	return false;
   }

   public static boolean isDefaultAppLocked(){
   	return false;
   }
}
