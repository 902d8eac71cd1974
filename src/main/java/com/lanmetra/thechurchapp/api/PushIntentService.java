/*
 * Processes an incoming push message in the background. It reports a "received" metric and drops a
 * repeat of the last collapse key. It then either runs a silent navigation or builds a
 * NotificationHandler from the message text and actions. The last collapse key seen is kept in the
 * app preferences under "prevPushCollapseKey".
 */
package com.lanmetra.thechurchapp.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.util.StringUtils;

import java.util.Arrays;

public class PushIntentService extends JobIntentService {

	public PushIntentService() {
		// Asks JobIntentService to interrupt this work when the system stops the job.
		setInterruptIfStopped(true);
		Log.d("PushIntentService", "Starting push intent service");
	}

	@Override
	protected void onHandleWork(Intent intent) {

		Bundle b = intent.getExtras();
		if (b.isEmpty()) {
			return;
		}

		//notification received metric
		String notificationIdentifier = intent.getStringExtra("id");
		// The metric goes out before the duplicate check, so suppressed repeats are still counted
		// as received.
		if(StringUtils.hasText(notificationIdentifier)) {
			MetricData data = new MetricData();
			data.type = "notification";
			data.action = "received";
			data.id = notificationIdentifier;
			AsyncDataUploader.getInstance().uploadMetric(data);
		}

		//get shared prefs
		SharedPreferences prefs = TheChurchApp.getPreferences();

		//get the collapse key, and see if we've sent it before
		String prevCollapseKey = prefs.getString("prevPushCollapseKey", null);
		String collapseKey = intent.getStringExtra("collapse_key");

		//if the last collapse key matches what we just got, don't display
		if(collapseKey != null && collapseKey.equals(prevCollapseKey) && !collapseKey.equals("do_not_collapse")){
			return;
		}

		//save collapse key
		SharedPreferences.Editor editor = prefs.edit();
		// Stored even when null, which clears the previous key so the next message cannot match
		// it.
		editor.putString("prevPushCollapseKey", collapseKey);
		editor.commit();



		//retrieve actions
		String actionJson = null;
		if(intent.hasExtra("actions")){
			actionJson = intent.getStringExtra("actions");
		}

		ActionHandler actionHandler = null;
		try{
			// Exceptions from parsing are caught and ignored, leaving actionHandler null.
			actionHandler = ActionHandler.CreateHandler(actionJson);
		}catch(Exception ex){
				
		}

		//if "silent", don't display
		String isSilent = intent.getStringExtra("silent");
		// parseBoolean is true only for "true" in any case. A silent push shows nothing and
		// navigates only when its action is a NavigationHandler.
		if (Boolean.parseBoolean(isSilent)) {
			if(actionHandler instanceof  NavigationHandler){
				NavigationHandler.navigate((NavigationHandler)actionHandler, TheChurchApp.getInstance());
			}

			return;
		}


		// The text comes from "msg", else "message", else "default".
		String message = intent.getStringExtra("msg");
		if (message == null)
			message = intent.getStringExtra("message");
		if (message == null)
			message = intent.getStringExtra("default");

		String title = intent.getStringExtra("title");
		String subtitle = intent.getStringExtra("subtitle");


		//show the notification
		NotificationHandler notificationHandler = new NotificationHandler();
		notificationHandler.identifier = notificationIdentifier;
		notificationHandler.title = title;
		notificationHandler.subtitle = subtitle;
		notificationHandler.body = message;
		// The parsed action is attached whatever its handler type, not only when it navigates.
		notificationHandler.actions = actionHandler != null ? Arrays.asList(actionHandler) : null;

		NavigationHandler.navigate(notificationHandler, TheChurchApp.getInstance());
	}

}
