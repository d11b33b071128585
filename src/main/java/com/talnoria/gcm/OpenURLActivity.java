/*
 * Short-lived activity that a link notification opens: it asks GCMBelnoVexManager.checkPush about
 * the push's tag and mode, and only when that completes does it open the link with ACTION_VIEW.
 * Every callback finishes the activity.
 */
package com.talnoria.gcm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import kr.co.belnovex.android.GCMBelnoVexManager;
import kr.co.belnovex.android.NetworkUtility;

public class OpenURLActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		final Intent data = getIntent();
    	final String messageTag = data.getStringExtra("message_tag");
    	final String mode = data.getStringExtra("mode");
    	final String url = data.getStringExtra("url");
		// Without a message tag no check runs, and this activity is not finished here.
		if(messageTag!=null){
	    	//message_tag와 mode를 이용해서 검색 (검색이 된 경우 푸시가 enable상태이며 Activity 시작)
	    	GCMBelnoVexManager.getInstance(this).checkPush(messageTag, mode, new NetworkUtility.NetworkDataListener() {
				
				// Errors and cancels close the activity without opening the link.
				@Override
				public void onError(String code, String message) {
					Log.e("BelnoVex", "checkPush - onError: " + code + " / "+ message);
					finish();
				}
				
				@Override
				public void onComplete(String code, String message, ArrayList<?> arrayList, Integer totalCount, Integer pageNo) {
					// Completion is the only signal used; the returned list and counts are not
					// read.
					Log.v("BelnoVex", "checkPush - onComplete: " + code + " / "+ message);
					
					// 링크를 브라우저로 연다
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		    		finish();
				}
				
				@Override
				public void onCancel() {
					finish();
				}
			});
	    }
	
	}
}
