/*
 * Keeps a process-wide stack of app instances, and each instance holds the setup data parsed for
 * one app key: string constants, display options and palettes, triggers, auth providers and a
 * local cache. Static methods share the instances list, the currentInstance index and a
 * savedAppStack snapshot, which they use to push, pop, save and restore the stack and to pick the
 * root, home, search and theming instances. Index 0 of the list is treated as the root, so sub-app
 * checks and root lookups depend on that order. parseJsonData must run before the URL, feature and
 * color getters, because they read the constants and palettes it fills. When a cache manifest is
 * present, it also posts delayed cache setup to a Handler.
 */
package com.lanmetra.util;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.cast.CastUtil;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.util.trigger.TriggerManager;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each object is one app on the navigation stack, and the static members below model that stack.
 */
public class ApplicationInstance extends AppHandler 
{
	private static final String TAG = "ApplicationInstance";
	
	private static final String KEY_STRUCTURE_URL = "structure_url";
	private static final String KEY_MANIFEST = "cache_manifest";
	private static final String KEY_MANIFEST_URL = "url";
	private static final String KEY_MANIFEST_HASH = "hash";
	private static final String KEY_MANIFEST_BLOCKLAUNCH = "block_app_launch";
	private static final String KEY_TRIGGERS = "triggers";
	private static final String KEY_DISPLAYOPTIONS = "displayOptions";
	private static final String KEY_APP_USER = "app_user";
	private static final String KEY_AUTH_PROVIDERS = "auth_providers";
	private static final String KEY_SESSIONID = "sessionid";
	
	public static final String KEY_PUSH_TOKEN_URL = "push_token_url";
	
	/**
	 * Delay in milliseconds (20 seconds) before an instance that does not block launch starts its
	 * pending cache manifest.
	 */
	private static final int DOWNLOAD_MANIFEST_DELAY = 20000;
	
	/**
	 * Position of the current app in instances, where -1 means unset; getCurrentInstance moves any
	 * out-of-range value to the last index.
	 */
	private static int currentInstance = -1;
	private static ArrayList<ApplicationInstance> instances = new ArrayList<ApplicationInstance>();
	/**
	 * Snapshot written by saveStack that holds the same object references as instances, not
	 * copies.
	 */
	private static ArrayList<ApplicationInstance> savedAppStack;
	
	/**
	 * One user shared by every instance; each parseJsonData that carries app_user replaces it.
	 */
	private static AppUserHandler appUser = null;
	
	private AuthManager authManager = null;
	
	private LocalCache localCache;
	private boolean blockAppLaunch;
	
	private HashMap<String, String> constants;
	private ApplicationStructure structure = null;
	private TriggerManager triggerManager = null;
	public ShowcaseContentHandler activeShowcaseHandler = null;
	
	public DisplayOptions displayOptions = new DisplayOptions();

	public ApplicationInstance(String appKey) 
	{
		this.appKey = appKey;
		constants = new HashMap<String, String>();
		authManager = new AuthManager();
		triggerManager = new TriggerManager();
	}
	
	public static ApplicationInstance getCurrentInstance() 
	{
		if (instances == null)
			instances = new ArrayList<ApplicationInstance>();
		
		// An empty stack always gets a fresh instance of the root app (the key SplashActivity
		// launches), so callers never receive null.
		if (instances.size() == 0)
			instances.add(new ApplicationInstance("FRVBDN"));
		
		// For example, a stale index of 5 with three instances on the stack becomes 2.
		if (currentInstance < 0 || currentInstance > instances.size()-1)
			currentInstance = instances.size()-1;
		
		return instances.get(currentInstance);
	}
	
	public static ApplicationInstance getPrevInstance() 
	{
		if (instances == null)
			return null;
		
		if (instances.size() <= 1)
			return null;
		
		// Picks by list position, one below the top, whatever currentInstance is; with three
		// instances this is index 1.
		int index = instances.size()-2;
		
		return instances.get(index);
	}
	
    /**
     * Gets the inital app on stack, which represents the root/network level app;
     */
    public static ApplicationInstance getRootInstance()
    {
		// With at most one entry, the current instance is the root, and getCurrentInstance creates
		// it if the list is empty.
		if (instances == null || instances.size() <= 1)
		{
			return getCurrentInstance();
		}
		
    	return instances.get(0);
    }
    
    /**
     * Gets the home app on stack.  This is the same as the root instance, unless this is a local root
     * build with more than one instance on the stack.
     */
    public static ApplicationInstance getHomeInstance()
    {
		if (ApiClient.isLocalRootBuild() && instances != null && instances.size() > 1)
		{
			// in a local root build the home app is the second instance on the stack
			return instances.get(1);
		}
		else
		{
			return ApplicationInstance.getRootInstance();
		}
    }
    
    /**
     * Gets the app instance to use for content/search.  This is the same as the root instance, unless 
     * this is a local root build with more than one instance on the stack.
     */
    public static ApplicationInstance getSearchProviderInstance()
    {
		if (ApiClient.isLocalRootBuild() && instances != null && instances.size() > 1)
		{
			// in a local root build the search provider app is the second instance on the stack
			return instances.get(1);
		}
		else
		{
			return ApplicationInstance.getRootInstance();
		}
    }
	
	public static int getInstanceCount()
	{
		if (instances != null)
		{
			return instances.size();
		}
		
		return 0;
	}

	public static ApplicationInstance getInstance(String appKey) 
	{
		if (instances == null)
			instances = new ArrayList<ApplicationInstance>();
		
		// Searches from the top so the newest match wins, and compares keys ignoring case; a miss
		// appends a new instance but leaves currentInstance unchanged.
		for (int i = instances.size()-1; i >= 0; i--) 
		{
			ApplicationInstance instance = instances.get(i);
			
			if (instance.getAppKey().equalsIgnoreCase(appKey))
				return instance;
		}
		
		ApplicationInstance newInstance = new ApplicationInstance(appKey);
		instances.add(newInstance);
		
		return newInstance;
	}
	
	public static ApplicationInstance getInstanceForTheming() 
	{
		// Prefers the instance tied to the current activity's intent, and falls back to the
		// current stack entry.
		ApplicationInstance instance = AppUtil.getInstanceFromIntent(TheChurchApp.getCurrentActivity());
		
		if (instance == null)
			instance = ApplicationInstance.getCurrentInstance();
		
		if (instance == null)
			return null;

		instance.getDisplayOptions().ensureThemePalette();
		
		return instance;
	}
	
	public static ColorPalette getThemePalette()
	{
		ApplicationInstance instance = ApplicationInstance.getInstanceForTheming();
		
		instance.displayOptions.ensureThemePalette();
		
		return instance.displayOptions.getPalette("theme");
	}
	
	public static ColorPalette getSideMenuThemePalette()
	{
		ApplicationInstance inst = ApplicationInstance.getCurrentInstance();
		
		DisplayOptions opts = inst.getDisplayOptions();
		
		opts.ensureThemePalette();
		
		return opts.getPalette("theme");
	}
	
	public static ApplicationInstance popInstance() 
	{
		if (currentInstance < 0 || instances == null)
			return null;
		
		// Removes the entry at currentInstance, not necessarily the last one; popping index 0
		// leaves -1, which getCurrentInstance then clamps again.
		ApplicationInstance instance = instances.get(currentInstance);

		Log.d(TAG, "Removing instance "+instance.getAppKey());
		
		instances.remove(currentInstance);
		currentInstance--;
		
		return instance;
	}
	
	public static void popTo(ApplicationInstance targetInstance) 
	{
		if (getCurrentInstance() == targetInstance)
			return;
		
		// Each pass removes the current entry until the target is current; if the list empties,
		// getCurrentInstance recreates a root entry.
		while (getCurrentInstance() != targetInstance) 
		{
			popInstance();
		}
	}
	
	public static void saveStack()
	{
		if (instances == null)
			return;
		
		if (instances.size() <= 0)
			return;
		
		if (savedAppStack == null)
			savedAppStack = new ArrayList<ApplicationInstance>();
		
		// A new save replaces the previous snapshot; an empty stack leaves the old snapshot in
		// place.
		savedAppStack.clear();
		
		for (ApplicationInstance instance : instances)
		{
			savedAppStack.add(instance);
		}
	}
	
	public static void removeSavedAppStack()
	{
		if (savedAppStack != null)
			savedAppStack.clear();
	}
	
	public static void restoreSavedAppStack() 
	{
		if (savedAppStack == null)
			return;
		
		if (savedAppStack.size() <= 0)
			return;
		
		// Pops back to the root, then appends saved entries from index 1 on, since the root is
		// already in place. Example: saved [A,B,C] and live [A,D] become [A,B,C] with current
		// index 2.
		ApplicationInstance.popTo(ApplicationInstance.getRootInstance());
		
		if (savedAppStack.size() > 1)
		{
			for (int i = 1; i < savedAppStack.size(); i++)
			{
				instances.add(savedAppStack.get(i));
			}
		}
		
		ApplicationInstance.currentInstance = instances.size()-1;
		
		ApplicationInstance.removeSavedAppStack();
		
		// In a local root build, having only the root left closes the current activity; otherwise
		// MainActivity reloads the restored top app.
		if (ApiClient.isLocalRootBuild() && getCurrentInstance() == getRootInstance())
		{
			TheChurchApp.getCurrentActivity().finish();
		}
		else if (TheChurchApp.getCurrentActivity() instanceof MainActivity)
		{
			((MainActivity)TheChurchApp.getCurrentActivity()).loadInstance(ApplicationInstance.getCurrentInstance());
		}
	}
	
	public static void setCurrentInstance(ApplicationInstance targetInstance) 
	{
		ApplicationInstance instance = null;
		
		// Walks down from the top and removes every entry above the target. For [A,B,C] with
		// target B, C is removed and currentInstance becomes 1. If the target is absent, every
		// entry is removed and instance ends null, so nothing is logged or applied.
		for (int i = instances.size()-1; i >= 0; i--) 
		{
			instance = instances.get(i);
			
			if (instance == targetInstance) 
			{
				currentInstance = i;
				
				break;
			}
			else 
			{
				instances.remove(i);
				instance = null;
			}
		}
		
		if (instance != null)
		{
			Log.d(TAG, String.format("setCurrentInstance:: App Key: %s Is Sub App: %b",instance.getAppKey(),instance.getIsSubApp()));
			instance.applySessionId();
		}
	}
	
	public static boolean hasInstanceForKey(String appKey)
	{
		boolean hasInstance = false;
		
		if (appKey != null)
		{
			if (instances == null)
				return false;
			
			for(ApplicationInstance instance: instances)
			{
				if (instance.getAppKey().equalsIgnoreCase(appKey))
				{
					hasInstance = true;
					break;
				}
			}
		}
		
		return hasInstance;
	}
	
	public void parseJsonData(String jsonString) throws JSONException {
		JSONObject jsonData = new JSONObject(jsonString);
		
		// getJSONObject throws when constants is missing, so it is effectively required; it is
		// parsed first because getStructureUrl reads from it.
		JSONObject constantsData = jsonData.getJSONObject("constants");
		if (constantsData != null && constants != null)
			parseConstants(constantsData);
		
		if (getStructureUrl() == null)
			throw new JSONException("Setup result for appKey \"" + appKey + "\" does not contain " + KEY_STRUCTURE_URL);
		
		JSONObject displayOptionsData;
		
		if (jsonData.has(KEY_DISPLAYOPTIONS))
		{
			displayOptionsData = jsonData.getJSONObject(KEY_DISPLAYOPTIONS);
			if (displayOptionsData != null)
				displayOptions.parseJson(displayOptionsData.toString());
		}
		
		// Runs even when the payload has no displayOptions, so every parsed instance has a theme
		// palette.
		displayOptions.ensureThemePalette();
		displayOptions.validate();
		
		JSONObject cacheManifest;
		
		if (jsonData.has(KEY_MANIFEST))
		{
			cacheManifest = jsonData.getJSONObject(KEY_MANIFEST);
			if (cacheManifest != null)
				initializeLocalCache(cacheManifest);
		}
		
		JSONArray triggerData;
		
		// Triggers and auth providers also skip an explicit JSON null, whereas displayOptions,
		// cache_manifest and app_user are only checked with has.
		if (jsonData.has(KEY_TRIGGERS) && !jsonData.isNull(KEY_TRIGGERS))
		{
			triggerData = jsonData.getJSONArray(KEY_TRIGGERS);
			if (triggerData != null)
				triggerManager.load(triggerData.toString());
		}
		
		JSONObject appUserData;
		
		if (jsonData.has(KEY_APP_USER))
		{
			appUserData = jsonData.getJSONObject(KEY_APP_USER);
			if (appUserData != null)
				appUser = AppUserHandler.createWithJson(appUserData.toString());
		}
		
		JSONArray authProviderListData;
		
		if (jsonData.has(KEY_AUTH_PROVIDERS) && !jsonData.isNull(KEY_AUTH_PROVIDERS))
		{
			authProviderListData = jsonData.getJSONArray(KEY_AUTH_PROVIDERS);
			if (authProviderListData != null)
				authManager.load(authProviderListData.toString());
		}
	}
	
	public String getAppKey() 
	{
		return appKey;
	}

	public String getFavoritesUrl()
	{
		return getConstant("favorites_url");
	}
	
	public String getAppStatesUrl(String appKey) {
		// A blank key gives null, and a blank template is returned as it is. Otherwise, for
		// example, "x/{appkey}/s" with "abc" gives "x/ABC/s".
		if (!StringUtils.hasText(appKey))
			return null;
		
		String template = getConstant("app_states_template_url");
		
		if (!StringUtils.hasText(template))
			return template;
		
		return template.replace("{appkey}", appKey.toUpperCase());
	}
	
	public String getConstant(String key) {
		if (key == null)
			return null;
		
		// A stored constant always takes priority; app_version falls back to a fixed literal only
		// when the constants lack it.
		if (constants != null && constants.get(key) != null)
			return constants.get(key);
		else if (key.equals("app_version"))
			return "3.8.0";
		else
			return null;
	}
	
	public String getGuestToken() {
		return getConstant("guest_token");
	}
	
	public HashMap<String, String> getConstants() {
		return constants;
	}
	
	@Override
	public DisplayOptions getDisplayOptions()
	{
		return displayOptions;
	}
	
	public String getStructureUrl() 
	{
		if (getConstants() != null)
			return getConstants().get(KEY_STRUCTURE_URL);
		else
			return null;
	}
	
	public String getSearchUrl() 
	{
		return getConstant("search_url");
	}
	
	public boolean isSearchEnabled() 
	{
		return getSearchUrl() != null;
	}
	
	public boolean isFavoritesEnabled() 
	{
		return false;
	}
	
	@Override
	public String getPushTokenUrl()
	{
		HashMap<String, String> constants = getConstants();
		String featureNotifications = constants.get("feature_notifications");
		
		// Only the exact value "1" enables notifications; an absent or any other value yields
		// null.
		if ("1".equals(featureNotifications))
			return constants.get(KEY_PUSH_TOKEN_URL);
		
		return null;
	}
	
	public ApplicationStructure getStructure() 
	{
		if (structure == null)
		{
			structure = new ApplicationStructure();
		}
		return structure;
	}

	public TriggerManager getTriggerManager() 
	{
		return triggerManager;
	}
	
	public int getTopBarColor()
	{
		String hex = null;
		ColorPalette palette = displayOptions.getPalette("topBar");
		
		if (palette != null)	hex = palette.primary;
		
		// A missing palette or an invalid hex falls back to transparent, so callers always get an
		// int.
		if (ColorUtil.isValidColor(hex))	return Color.parseColor(hex);
		else	return Color.TRANSPARENT;
	}
	
	public int getTintColor()
	{
		String hex = null;
		ColorPalette palette = displayOptions.getPalette("brand");
		
		if (palette != null)	hex = palette.primary;
		
		if (ColorUtil.isValidColor(hex))	return Color.parseColor(hex);
		else	return Color.TRANSPARENT;
	}
	
	public void setTintColorHex(String hex)
	{
		if (StringUtils.hasText(hex))
		{
			// Builds a brand palette with a white accent, then derives the bar palettes from it
			// and validates; a blank hex changes nothing.
			ColorPalette palette = new ColorPalette();
			palette.primary = hex;
			palette.primaryAccent = "#FFFFFF";
			displayOptions.setPalette("brand", palette);
			displayOptions.ensureBarPalettes();
			displayOptions.validate();
		}
	}
	
	@Override
	public String getTitle()
	{
		String title = getConstant("title");
		
		// The fixed fallback title applies only to the root instance, so sub-apps without a title
		// return it blank or null.
		if (!StringUtils.hasText(title) && this == ApplicationInstance.getRootInstance())
			title = "Harbor Light";
		
		return title;
	}
	
	@Override
	public boolean getGeoTriggerEnabledState()
	{
		String featureGeoTrigger = getConstants().get("feature_geo_trigger");
		
		// An absent or blank flag means enabled; otherwise only "1" enables it.
		if (!StringUtils.hasText(featureGeoTrigger))
			return true;
		
		return "1".equals(featureGeoTrigger);
	}
	
	public boolean isDefaultApp()
	{
		String defaultAppKey = ApiClient.getDefaultAppKey();
		
		if (appKey != null && StringUtils.hasText(defaultAppKey))
		{
			return appKey.equalsIgnoreCase(defaultAppKey);
		}
		else
		{
			return false;
		}
	}
	
	public boolean canBecomeHome()
	{
		return false;
	}
	
	public void setTabVisibility(int visibility)
	{
	}
	
	
	public boolean isContainerApp() 
	{
		return false;
	}
	
	public boolean getIsSubApp()
	{
		// True when the stack is not empty and index 0 is some other object, which also holds for
		// an instance that is not on the stack at all.
		ApplicationInstance rootInstance = (instances != null && instances.size() > 0) ? instances.get(0) : null;
		
		if (rootInstance != null && rootInstance != this)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public boolean isLaunchedFromNetworkApp()
	{
		// Checks the entry one below the top of the stack, not the entry below this instance.
		if (getIsSubApp() && (ApplicationInstance.getPrevInstance() == null || !ApplicationInstance.getPrevInstance().isContainerApp()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void dispatchTriggers()
	{
		// Container apps skip the cast, search and menu hints, but triggers already queued are
		// still dispatched below.
		if(!isContainerApp())
		{
			// session state 2 while no showcase handler is active on the root instance
			if (CastUtil.isCastAvailable() && CastUtil.getCastContext().getCastState() == 2 && ApplicationInstance.getRootInstance().activeShowcaseHandler == null)
			{
				CastUtil.showCastButton();
			}
			
			// Search availability comes from the search provider instance, which can be a
			// different app from this one.
			if (ApplicationInstance.getSearchProviderInstance().isSearchEnabled())
				getTriggerManager().showTrigger(TriggerKey.SEARCH, R.id.menuitem_search);
			
			getTriggerManager().showTrigger(TriggerKey.KEBABMENU, R.id.overflow_button);
			
			if (canBecomeHome())
			{
				getTriggerManager().showTrigger(TriggerKey.KEBABMENU_FAVORITES, R.id.overflow_button);
			}
		}
		getTriggerManager().dispatch(TheChurchApp.getCurrentActivity());
	}
	
	public void applySessionId()
	{
		// Only the current instance pushes its session id into the global header, replacing any
		// earlier value, so a background instance cannot override it.
		if (getCurrentInstance() == this && constants != null && constants.containsKey(KEY_SESSIONID))
		{
			HttpUtil.replaceGlobalHeader(new BasicHeader("sap-session-id", constants.get(KEY_SESSIONID)));
		}
	}
	
	public void setBlockAppLaunch(boolean value)
	{
		blockAppLaunch = value;
	}
	
	public boolean getBlockAppLaunch()
	{
		return blockAppLaunch;
	}

	public AppUserHandler getAppUser() 
	{
		// Lazily creates the shared user, so this never returns null.
		if (appUser == null)
			appUser = new AppUserHandler();
		
		return appUser;
	}
	
	public AuthManager getAuthManager() 
	{
		return authManager;
	}
	
	public LocalCache getLocalCache()
	{
		// Created lazily and keyed by this instance's appKey.
		if (localCache == null)	localCache = new LocalCache(appKey);
		return localCache;
	}
	
	private void parseConstants(JSONObject constantsData) throws JSONException
	{
		// Clearing first stops keys from an earlier parse from lingering, and every value is
		// stored through getString.
		constants.clear();
		Iterator<String> it = constantsData.keys();
		while (it.hasNext())
		{
			String key = it.next();
			String value = constantsData.getString(key);
			constants.put(key, value);
		}
	}
	
	// handles parsing the cache manifest from setup
	// and actually initializing the cache manifest
	private void initializeLocalCache(JSONObject manifestData)
	{
		// an instance that blocks launch initializes its cache right away,
		// any other instance waits DOWNLOAD_MANIFEST_DELAY milliseconds
		blockAppLaunch = manifestData.optBoolean(KEY_MANIFEST_BLOCKLAUNCH, false);
		// A blocking instance starts at once (0 ms); any other instance waits 20000 ms.
		int initDelay = blockAppLaunch ? 0 : DOWNLOAD_MANIFEST_DELAY;
		
		// Either value may be null when the manifest lacks the key.
		final String url = manifestData.optString(KEY_MANIFEST_URL, null);
		final String hash = manifestData.optString(KEY_MANIFEST_HASH, null);
		final LocalCache cache = getLocalCache();
		
		// The no-argument Handler binds to the calling thread's Looper, so this parse must run on
		// a thread that has one.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				cache.initializePendingManifest(url, hash);
			}

		}, initDelay);
	}
}
