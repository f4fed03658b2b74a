package com.sollalor.screenstreamer;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;


@SuppressLint("NewApi")

public class ScreenAccessibilityService extends AccessibilityService {
	
	String utilPackage = "com.sollalor.util";
	String logTag = "MyAccessibility";
	
	String[] ignoredPackages = new String[]{
			"com.android.settings"
	}; 		
	
	@Override
	protected void onServiceConnected(){
		Log.i("Main","config success!");
		AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();

        // Every event type is delivered, but only clicks are handled; all others fall through to
        // the empty default.
        serviceInfo.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;

        serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
        // Events of the same type arrive at most once every 1000 ms, so rapid clicks are
        // coalesced.
        serviceInfo.notificationTimeout = 1000;

        setServiceInfo(serviceInfo);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		
		switch(event.getEventType()){
		case AccessibilityEvent.TYPE_VIEW_CLICKED:
			Log.i("Main","==============Start====================");
			AccessibilityNodeInfo node = event.getSource();
			// The source node can be null, so it is checked before logging.
			if(node==null){
				Log.i("Main","get null");
			}else{
				Log.i("Main","get: "+node.toString());
			}
			Log.i("Main","=============END=====================");
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onInterrupt() {
	}
}
