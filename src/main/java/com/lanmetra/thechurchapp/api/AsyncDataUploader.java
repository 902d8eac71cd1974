/*
 * Sends JSON HTTP requests and keeps those that cannot go out now in a queue that survives
 * restarts, stored as JSON of the @Expose fields in the app preferences. Callers reach the lazily
 * created singleton through upload, uploadMetric or uploadPermissionMetrics. uploadItem sends at
 * once when the network is up and otherwise queues keyed items, where queueItem keeps at most one
 * entry per key, the newer by timestamp. Each QueuedItem's send records it in transmitData until a
 * response arrives, and on failure requeueOrFail spends one retry. An auth failure triggers one
 * credential refresh, and a local broadcast of a successful finished login flushes the queue
 * through transmitQueuedItems.
 */
package com.lanmetra.thechurchapp.api;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.auth.AuthProvider.AuthEvent;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.dataObjects.MetricsRequestData;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.HttpUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpClient;
import com.lanmetra.util.http.HttpOptions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncDataUploader {
		
	/**
	 * Pending items in arrival order. The persisted copy under ASYNC_DATA_QUEUE is rewritten by
	 * saveQueue after the changes this class makes to the list.
	 */
	private ArrayList<QueuedItem> queue;
	/**
	 * Items whose request is in flight, keyed by itemKey. send() puts an item here and a response
	 * in onResponse removes it; two items with the same key, or with a null key, share one slot.
	 */
	private HashMap<String, QueuedItem> transmitData;
	private final static String ASYNC_DATA_QUEUE = "AsyncDataQueue";
	private static AsyncDataUploader instance;    
	    
	/**
	 * Restores the stored queue first. An empty list replaces null, which Gson returns when
	 * nothing was stored yet.
	 */
	private AsyncDataUploader(){
        loadQueue();
        if(queue == null){
            queue = new ArrayList<QueuedItem>();
        }
        
        transmitData = new HashMap<String, QueuedItem>();
	}
	
	public static AsyncDataUploader getInstance(){
		if(instance == null){
			instance =  new AsyncDataUploader();
		}
		return instance;
		
	}
	
	private void loadQueue(){
		String queueJson = TheChurchApp.getPreferences().getString(ASYNC_DATA_QUEUE, null);
	    Type listType = new TypeToken<ArrayList<QueuedItem>>() {}.getType();
	    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	    queue = gson.fromJson(queueJson, listType);
	}
	
	/**
	 * Listens for the local "authProviderEvent" broadcasts that AUTH_PROVIDER_RECEIVER handles;
	 * retryWithLogin calls this before asking for new credentials.
	 */
	private void registerAuthReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).registerReceiver(AUTH_PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
	}

    /**
     * commit() writes synchronously, so the stored queue matches the in-memory list when this
     * returns.
     */
    private void saveQueue(){
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	    String queueJson = gson.toJson(queue);
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		editor.putString(ASYNC_DATA_QUEUE, queueJson);
		editor.commit();
	}
	
	/**
	 * Sends every queued item and then empties the queue. A failed request comes back only if
	 * requeueOrFail adds it again, and an item that send() skips for lack of a body is dropped by
	 * the clear. Without a network nothing is sent or cleared.
	 */
	public static void transmitQueuedItems(){
		//check for network
		if(NetUtil.isNetworkConnected()){
			
			ArrayList<QueuedItem> list = AsyncDataUploader.getInstance().queue;
			for(QueuedItem item : list){
				item.send();
			}
			// Clearing after the loop rather than inside it keeps the list unmodified while the
			// for-each walks it.
			list.clear();
			AsyncDataUploader.getInstance().saveQueue();
		}
	}

	private void unregisterAuthReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).unregisterReceiver(AUTH_PROVIDER_RECEIVER);
	}

	/**
	 * A null url is ignored. The new item carries the current time as its timestamp, which the
	 * same-key checks compare.
	 */
	public static void upload(String url, String data, String itemKey, int retryCount){
		if(url != null){
			AsyncDataUploader.getInstance().uploadItem(new QueuedItem(url, data, itemKey, retryCount));
		}
	}
	
	/**
	 * The network is checked at call time. Online, the item is sent directly after the same-key
	 * cleanup below. Offline, only an item with an itemKey is queued, so a null-key item is
	 * neither sent nor stored.
	 */
	private void uploadItem(QueuedItem item){

		//check for network
		if(NetUtil.isNetworkConnected()){
			
			//drop an older queued item with the same key
            for(int i = queue.size() - 1; i >= 0; i--){
                QueuedItem queuedItem = queue.get(i);
			
				// Only the first older entry with the same key is removed, from the stored queue too.
				// The new item is then sent directly and supersedes it.
				if(queuedItem.itemKey.equals(item.itemKey) && queuedItem.timestamp < item.timestamp){
					queue.remove(i);
					saveQueue();
					break;
				}
			}
			
			item.send();
			
		}else{
			if(item.itemKey != null){
				queueItem(item);
			}
		}
	}

	public ArrayList<QueuedItem> getQueue(){
		return queue;
	}
	public HashMap<String, QueuedItem> getTransmitData(){
		return transmitData;
	}
	
	/**
	 * Merges by key. The first queued entry with the same itemKey takes the item's url, body,
	 * retryCount and timestamp when the item is newer, and is left alone otherwise; method, authId
	 * and listener are not copied. Example: a queued timestamp of 100 and a new one of 200 updates
	 * the entry, while a new one of 50 leaves it. Only without a match is the item appended, and
	 * the queue is saved either way.
	 */
	public void queueItem(QueuedItem item){
		boolean added = false;

		//see if this item needs to be replaced in the queue
		for(QueuedItem queuedItem : queue){

			if(queuedItem.itemKey.equals(item.itemKey)){
				if(queuedItem.timestamp < item.timestamp){
					queuedItem.url = item.url;
					queuedItem.body = item.body;
					queuedItem.retryCount = item.retryCount;
					queuedItem.timestamp = item.timestamp;
				}

				added = true;
				break;
			}

		}

		//if it wasn't in the list, add it
		if(!added){
			queue.add(item);
		}
		
		saveQueue();
	}
	
	public static class QueuedItem{
		
		
		@Expose
		public String url;
		@Expose
		public String body;
		@Expose
		public String method;
		@Expose
		public String itemKey;
		@Expose
		public int retryCount;
		@Expose
		public long timestamp;
		@Expose
		public String authId;
		
		private boolean loginAttempted;



        /**
         * Leaves every field at its default, including a timestamp of 0 and a null method, until
         * the caller fills them in.
         */
        public QueuedItem(){
			
		}
		
		public QueuedItem(String url, String body, String itemKey, int retryCount){
			this.url = url;
            method = "POST";
			this.body = body;
			this.itemKey = itemKey;
			this.retryCount = retryCount;
			this.timestamp = System.currentTimeMillis();
		}

        /**
         * Told of success or final failure. It is not persisted, so an item restored from
         * preferences reports to no listener.
         */
        public QueueItemListener listener;

        public interface QueueItemListener {
            void onQueueItemComplete(QueuedItem item, byte[] body);
            void onQueueItemFailed(QueuedItem item, byte[] body);
        }

        /**
         * retryCount is raised before requeueOrFail lowers it, so this retry does not spend the
         * budget: 2 becomes 3 and the item is requeued with 2. Even an item with 0 retries left is
         * requeued once this way, provided it has an itemKey.
         */
        private void retryWithLogin(List<String> preferredProviderIds) {

			//only allow one attempt; a later auth failure is requeued or failed like any other
			if (loginAttempted) {
				requeueOrFail(null);
				return;
			}
			loginAttempted = true;

            ApplicationInstance appInst = ApplicationInstance.getCurrentInstance();
            AuthProvider authProvider = appInst.getAuthManager().getProvider(authId);
            // With no provider for authId, no login is tried and the item is requeued or failed.
            if(authProvider == null) {
                requeueOrFail(null);
                return;
            }

            //register a receiver for the login result
			AsyncDataUploader.getInstance().registerAuthReceiver();

			//if we have an sap token, go ahead and trigger the auth provider login
			if (appInst.getAppUser().getSapToken() != null) {
				// The refresh is started only when the app user holds a sap token. Either way the
				// item is requeued or failed below.
				authProvider.refreshCredentials(null, preferredProviderIds, false);
			}

			//requeue this item or fail it
			retryCount++;
			requeueOrFail(null);
		}
		
		/**
		 * Builds a JSON request from method and body, adds the provider headers for authId and
		 * then TheChurchApp's authorization header, and runs it through HttpClient with the
		 * callback below.
		 */
		public void send(){
            //without a body only a delete request is sent
            if (body == null && !"DELETE".equals(method)) {
                return;
            }

            HttpOptions options = new HttpOptions();
            options.contentType = "application/json";
            options.method = method;
            options.body = (null != body) ? body.getBytes() : null;

            ApplicationInstance appInst = ApplicationInstance.getCurrentInstance();
            AuthProvider authProvider = appInst.getAuthManager().getProvider(authId);
            if(authProvider != null){
                options.headers = authProvider.getAuthHeaders();
            }
            // Receives the provider headers, or null when there is no provider, and its result
            // replaces options.headers.
            options.headers = TheChurchApp.addAuthorizationHeader(options.headers);

            //add this to the transmitData object
            AsyncDataUploader.getInstance().getTransmitData().put(itemKey, this);


			HttpCallback callback = new HttpCallback() {
				@Override
				public void onResponse(byte[] data, int httpCode, Map<String, String> headers) {

					//remove this paired with item key in the transmitData object
					AsyncDataUploader.getInstance().getTransmitData().remove(itemKey);

					//handle error
					if (HttpUtil.isErrorStatus(httpCode)) {

						//on an auth failure with an auth provider, attempt a login
						if (HttpUtil.isAuthFailure(httpCode) && null != authId) {
                            // The header lists preferred login provider ids separated by commas,
                            // so "a,b" becomes [a, b]. An empty or missing header gives null.
                            String preferredProviderIds = FormatUtil.findValueIgnoreCase("sap_login_provider_ids", headers);
							List<String> preferredProviderIdList = StringUtils.hasText(preferredProviderIds) ? Arrays.asList(preferredProviderIds.split(",")) : null;
							retryWithLogin(preferredProviderIdList);
						} else {
							requeueOrFail(data);
						}
                        return;
					}

                    if(listener != null) {
                        listener.onQueueItemComplete(QueuedItem.this, data);
                    }
				}

				@Override
				public void onFailure(Exception ex) {
					// A transport failure is handled like an error status, but without response
					// bytes.
					requeueOrFail(null);
				}
			};

            new HttpClient(callback).execute(url, null, options);
        }

        /**
         * Requeues while retries remain and spends one: with retryCount 1 the item is requeued
         * with 0, and the next failure goes to the listener. Items without an itemKey are never
         * requeued, and with no listener a final failure goes unreported.
         */
        public void requeueOrFail(byte[] data) {
            if(itemKey != null && retryCount > 0){
                retryCount--;
                AsyncDataUploader.getInstance().queueItem(this);

            } else if(listener != null) {
                listener.onQueueItemFailed(this, data);
            }
        }
	}
	
	
	/**
	 * Folds the metric into the queued "metrics" item when there is one, then tries to flush the
	 * whole queue. Otherwise it builds a new item with three retries, authorized by the primary
	 * provider. Nothing happens when the app has no "metrics_url" constant.
	 */
	public void uploadMetric(MetricData metric){
		
		String url = ApplicationInstance.getCurrentInstance().getConstant("metrics_url");
		if(url == null){
			return;
		}
		
		//see if we have an existing queue item
		QueuedItem queuedItem = null;
		for(QueuedItem qItem : getQueue()){
			
			if(!"metrics".equals(qItem.itemKey)){
				continue;
			}
			
			MetricsRequestData data = new MetricsRequestData();
            // The queued body is parsed, updated and written back, so metrics that collect while
            // offline go out as one request.
            data.parseJson(qItem.body);
			data.addOrUpdateMetric(metric);
			qItem.body = data.toJson();
			queuedItem = qItem;
			break;
		}
		
		
		if(queuedItem != null){
			//save the updated queue
			saveQueue();
			
			//send the queued data
			transmitQueuedItems();
		}else{
			//construct request data
			MetricsRequestData data = new MetricsRequestData();
			data.addOrUpdateMetric(metric);
            String body = data.toJson();
            // The no-arg constructor leaves timestamp at 0, so uploadItem finds no older same-key
            // entry to drop. None exists here anyway, because the search above found no "metrics"
            // item.
            queuedItem = new QueuedItem();
            AuthProvider authProvider = ApplicationInstance.getCurrentInstance().getAuthManager().getPrimaryProvider();
            String authId = (null != authProvider) ? authProvider.id : null;
            queuedItem.authId = authId;
			queuedItem.body = body;
			queuedItem.itemKey = "metrics";
            queuedItem.method = "POST";
			queuedItem.url = url;
			queuedItem.retryCount = 3;
			
			uploadItem(queuedItem);
		}
		
	}

	/**
	 * Reports the notification and fine-location permission states as two metrics. One MetricData
	 * object is reused, which works because uploadMetric has turned the first metric into a JSON
	 * body before the second type and action are set.
	 */
	public void uploadPermissionMetrics(){
		final Context context = TheChurchApp.getInstance();

		//notifications
		boolean areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

		//send metric
		MetricData metricData = new MetricData();
		metricData.type = "notification_permission_status";
		metricData.action = areNotificationsEnabled ? "enabled" : "disabled";
		uploadMetric(metricData);


		//location
		boolean hasLocationPermission = TheChurchApp.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);

		//send metric
		metricData.type = "location_permission_status";
		// The value only reflects whether ACCESS_FINE_LOCATION is granted.
		metricData.action = hasLocationPermission ? "always" : "never";
		uploadMetric(metricData);
	}

	/**
	 * Reacts only to FINISHED auth events. It unregisters itself whatever the outcome and flushes
	 * the queue only when the "success" extra is true.
	 */
	private BroadcastReceiver AUTH_PROVIDER_RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			//get the event type
			AuthEvent authEvent = (AuthEvent) intent.getSerializableExtra("eventType");

			//check for "finished" events
			if (AuthEvent.FINISHED == authEvent) {
				AsyncDataUploader.this.unregisterAuthReceiver();
				if (intent.getBooleanExtra("success", false)) {
					AsyncDataUploader.getInstance().transmitQueuedItems();
				}
			}
		}
	};
}
