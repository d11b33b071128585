/*
 * Turns an incoming GCM push into a system notification, leaving the app name, icons and fallback
 * activity to a subclass. onMessage copies the push extras into fields, decodes the message text,
 * asks GCMBelnoVexManager for a receive code whose PT value becomes the mode, and then requests
 * the push content. When that content arrives, its link is passed to showNotification, along with
 * a downloaded bitmap if the push names an image. showNotification chooses whether a tap opens
 * OpenURLActivity with the link or the subclass's main activity, and then posts the notification.
 * Registration stores the new id through GCMConstants; unregistration and errors are ignored.
 */
package com.talnoria.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.net.URLDecoder;

import kr.co.belnovex.android.GCMConstants;
import kr.co.belnovex.android.GCMBelnoVexManager;
import kr.co.belnovex.android.NetworkUtility;

import org.json.JSONObject;

// GCM 기본 클래스
public abstract class GCMBasicIntentService extends GCMBaseIntentService{
	/**
	 * Looked up again on every message; the content callbacks below read this field, not a local
	 * copy.
	 */
	private GCMBelnoVexManager manager;
	
	/**
	 * Per-message values, overwritten by each onMessage; an extra missing from the intent leaves
	 * its field null.
	 */
	private String message = "";
   	private String sound = "";
   	private String badge = "";
   	private String img = "";
   	private String msgTag = "";
   	private String custom1 = "";
   	private String custom2 = "";
   	private String custom3 = "";

	//following abstract function needs to be implemented
	protected abstract String appName();
	/**
	 * Resource id of the small icon every notification shows.
	 */
	protected abstract int appIconId();
	/**
	 * May return null, in which case no large icon is set.
	 */
	protected abstract Bitmap appLargeIcon();	
	/**
	 * Activity opened when a notification has no usable link.
	 */
	protected abstract Class<? extends Activity> mainActivity();
	
	
	@Override
	protected void onRegistered(Context context, String regid){
		// Stores the id through the application context rather than the context passed in.
		GCMConstants.setProjectToken(this.getApplicationContext(), regid);
	}

	@Override
	protected void onUnregistered(Context context, String regid) {}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Only the GCM receive action is handled; any other intent posts no notification.
		if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
			try{				
				// Kept local because it is used only to look up the receive code below.
				String code = intent.getStringExtra("data.code");
		       	message = intent.getStringExtra("data.message");
		       	sound = intent.getStringExtra("data.sound");
		       	badge = intent.getStringExtra("data.badge");
		       	img = intent.getStringExtra("data.img");
		       	msgTag = intent.getStringExtra("data.msgTag");
		       	custom1 = intent.getStringExtra("data.custom1");
		       	custom2 = intent.getStringExtra("data.custom2");
		       	custom3 = intent.getStringExtra("data.custom3");
		       	
		       	manager = GCMBelnoVexManager.getInstance(this);
		       	// A null or blank message skips both URL-decoding and getText and is shown as
		       	// received.
		       	if(message !=null && !message.trim().equals("")){
					message = manager.getText(URLDecoder.decode(message, "UTF-8"));
		       	}
		       	
				final JSONObject json = manager.getReceiveCode(code);

				// optString yields an empty string when PT is absent.
				final String mode = json.optString("PT");

				final Context ctx = context;
				// The answers come later, when a newer message may have refilled the fields, so the
				// callbacks keep this message's values.
				final String message = this.message, img = this.img, msgTag = this.msgTag;
				// The notification is posted only from this listener's onComplete; an error is
				// logged and a cancel does nothing, so neither of them shows anything.
				manager.getPushContent(msgTag, mode, new NetworkUtility.NetworkObjectContentListener() {
					@Override
					public void onComplete(String action, String result, JSONObject json) {
						// This json is the content response and shadows the receive-code object
						// above; a missing link gives an empty string, which showNotification
						// treats as no link.
						final String url = json.optString("link");
						
						// When the push names an image, posting waits for the bitmap; a failed
						// download still notifies, just without the picture.
						if(manager.existImageURL(img)){
							manager.getAttachedImageURL(json, new NetworkUtility.NetworkBitmapListener() {
								@Override
								public void onError(String action, String result) {
									showNotification(ctx, message, url, null, msgTag, mode);
								}								
								@Override
								public void onComplete(String action, String result, Bitmap bitmap) {
									showNotification(ctx, message, url, bitmap, msgTag, mode);
								}
								// A cancelled image request posts no notification.
								@Override
								public void onCancel() {
									
								}
							});
						}
						else{
							showNotification(ctx, message, url, null, msgTag, mode);
						}
					}
					@Override
					public void onError(String code, String message) {
						// Here code and message are the error's own values, shadowing the captured
						// push message.
						Log.e("BelnoVex", "getPushContent - onError: " + code + ", " + message);
					}
					@Override
					public void onCancel() {
					}
				});
			}catch(Exception e){		
				// An exception while decoding, parsing or starting the request is printed, and
				// that push shows nothing.
				e.printStackTrace();
			}
	       
	    }
		
	}

	@Override
	protected void onError(Context context, String errorid){}
	
	 protected void showNotification(Context context, String message, String url, Bitmap bitmap, String msgTag, String mode){
		PendingIntent pendingIntent;
	    if(url!= null && url.length()>7){
	    	
	    	//Open web page
	    	Intent i = new Intent(context, OpenURLActivity.class);
	    	// Keeps OpenURLActivity out of the back stack once it has handed off the link.
	    	i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    	i.putExtra("message_tag", msgTag);
	    	i.putExtra("mode", mode);
	    	i.putExtra("url", url);
		    // Request code 0 with FLAG_UPDATE_CURRENT reuses an earlier pending intent for the
		    // same activity and replaces its extras with this push's tag, mode and link.
		    pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	    } 
	    else{
	    	
	    	//Open standard main activity
	    	Log.d("stn", "MainActivity");
	    	// Unlike the link branch, no url extra is added; the main activity receives only the
	    	// tag and mode.
	    	Intent i = new Intent(context, mainActivity());
	    	i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);	    	
	    	i.putExtra("message_tag", msgTag);
	    	i.putExtra("mode", mode);
	    	pendingIntent = PendingIntent.getActivity(context, 0, i,  PendingIntent.FLAG_UPDATE_CURRENT);
	    }
	    
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
	    mBuilder.setSmallIcon(this.appIconId());	    
	    if(this.appLargeIcon()!=null){
	    	mBuilder.setLargeIcon(this.appLargeIcon());
	    }
	    mBuilder.setContentTitle(this.appName()); // 어플이름
	    mBuilder.setContentText(message);
	    
	    // With an image, the expanded view shows the picture with the message as summary;
	    // otherwise it shows the full message text.
	    if(bitmap!=null){
	    	NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
		    notiStyle.setBigContentTitle(this.appName());
		    notiStyle.bigPicture(bitmap);
		    notiStyle.setSummaryText(message);
		    mBuilder.setStyle(notiStyle);
		}
	    else{
	    	
	    	NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
		    notiStyle.setBigContentTitle(appName());
		    notiStyle.bigText(message);
		    mBuilder.setStyle(notiStyle);
	    }
	    mBuilder.setContentIntent(pendingIntent);
	    mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
	    Notification noti = mBuilder.build();  
	    
	    // Removes the notification when the user taps it.
	    noti.flags |= Notification.FLAG_AUTO_CANCEL;
	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Every push uses id 0, so each new notification replaces the previous one instead of
	    // stacking.
	    mNotificationManager.notify(0, noti);
	 }
}
