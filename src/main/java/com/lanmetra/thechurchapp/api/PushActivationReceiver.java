/*
 * Handles a tap on a push notification. It reports an "opened" metric for the notification id,
 * then routes the notification's actions. Only actions that parse into a NavigationHandler are
 * used: they go to the current MainActivity, to generic navigation on any other activity, or, when
 * there is no activity, to TheChurchApp.pendingHandlers while SplashActivity is launched in a new
 * task.
 */
package com.lanmetra.thechurchapp.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.StringUtils;

public class PushActivationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String notificationIdentifier = intent.getStringExtra("id");
		if(StringUtils.hasText(notificationIdentifier)) {
			MetricData data = new MetricData();
			data.type = "notification";
			data.action = "opened";
			data.id = notificationIdentifier;
			AsyncDataUploader.getInstance().uploadMetric(data);
		}

		//get activity
		Activity activity = TheChurchApp.getCurrentActivity();

		//perform actions
		if(intent.hasExtra("actions")){

			//create action handler
			String actionJson = intent.getStringExtra("actions");
			ActionHandler actionHandler = null;
			try{
				// An exception from parsing is caught and ignored, leaving actionHandler null.
				actionHandler = ActionHandler.CreateHandler(actionJson);
				
				Log.d("PushActivationReceiver", "ActionHandler is " + (actionHandler == null ? "NULL" : "NOT NULL"));
				
			}catch(Exception ex){
				
			}

			//if it's not a navhandler, move on
			if(!(actionHandler instanceof NavigationHandler)){
				actionHandler = null;
			}
			if(actionHandler != null){
				((NavigationHandler)actionHandler).setExtraWithRootAppAssociation();
			}

			//if we don't have an activity, queue it
			if(activity == null){
				if(actionHandler != null){
					// Queued handlers wait in TheChurchApp.pendingHandlers for the app that is
					// launched below.
					TheChurchApp.pendingHandlers.add(actionHandler);
				}
			}else{
				NavigationHandler navHandler = (NavigationHandler)actionHandler;

				//if we're on the main activity, handle it
				if(activity instanceof MainActivity){
					((MainActivity) activity).handleAction(actionHandler);
				}else{
					//otherwise use the default navigation methods
					NavigationHandler.navigateOrShowError(navHandler, activity, R.string.error_content_is_unavailable, 0);
				}

			}

		}

		//if we don't have an activity, launch it
		if(activity == null){

			//start splash activity
			Intent launchIntent = new Intent(context, SplashActivity.class);
			// Needed because the context passed to a broadcast receiver is not an Activity.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(launchIntent);
		}
	}

}
