/*
 * Base class for interstitial ad helpers. show keeps a pending action and, depending on
 * getState(), runs it before showing, after showing, when showing fails, or later through
 * finishAndCleanup or finishOnClose. Each of these paths calls AdManager.onInterstitialFinished.
 * The class also holds static audio-playback state, which AudioServiceReceiver updates once
 * registerStateReceiver has installed it.
 */
package com.mivorio.dev540217.app696646;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    public final boolean show(Activity activity, Runnable pendingAction) {
    	this.pendingAction = pendingAction;

    	// In RUN_BEFORE_SHOW the action runs first, so it is never delayed by the ad.
    	if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
        	runPendingAction();
        	AdManager.onInterstitialFinished();
    	}

    	boolean result = showOn(activity);
    	// A failed show runs the action at once, so the caller's action is not lost.
    	if (result == false || getState() == InterstitialState.RUN_AFTER_SHOW) {
    		runPendingAction();
        	AdManager.onInterstitialFinished();
    	}
    	
    	return result;
    }

    protected abstract boolean isReady();
    
    protected abstract int getState();
    protected abstract boolean canShowOn(Activity activity);
    protected abstract boolean showOn(Activity activity);
    
    private void runPendingAction() {
    	if (pendingAction != null) {
    		pendingAction.run();
    		// Cleared after running, so the action runs at most once, whichever path reaches it
    		// first.
    		pendingAction = null;
    	}
    }
    
    private Runnable pendingAction;
    boolean enabled = true;

    protected final void finishAndCleanup() {
    	// Subclasses call this when the ad finishes; the action runs only in the two deferred
    	// states, but AdManager is told in every case.
    	if (getState() == InterstitialState.RUN_ON_FINISH || getState() == InterstitialState.RUN_ON_CLOSE) {
    		runPendingAction();
    	}

    	AdManager.onInterstitialFinished();
    }
    
    protected void onActivityResumed(Activity activity) {}
    
    protected final void finishOnClose() {
    	if (getState() == InterstitialState.RUN_ON_CLOSE) {
    		runPendingAction();
    	}
    	
    	AdManager.onInterstitialFinished();
    }
    
    static boolean paused;
    /**
     * While true, the next Paused broadcast copies its current item into currentItem and clears
     * the flag.
     */
    static boolean waitingForItem;
    static AudioItem currentItem;
    
    // state code specific to AudioService:
    public static class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (intent == null || !"com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(intent.getAction())) return;
    		String stateStr = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
    		
    		// A missing or unknown state string makes valueOf throw inside onReceive.
    		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
    		
    		switch (state) {
    		case Paused: {
    			if (waitingForItem) {
    				currentItem = intent.getParcelableExtra("com.mivorio.dev540217.app696646.extra.CURRENT_ITEM");
    				waitingForItem = false;
    			}
    			break;
    		}
    		default: {
    			break;
    		}
    		}
    	}
    }
    
    static Context appContext;

    private static AudioServiceReceiver audioReceiver;
    static void registerStateReceiver(Context context) {
    	// The static field ensures the receiver is registered only once, however many callers ask.
    	if (audioReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioReceiver = new AudioServiceReceiver();
	    	MivorioActivity.registerAppReceiver(context, audioReceiver, intentFilter);
    	}
    }
    
    static void unregisterStateReceiver(Context context) {
    	if (audioReceiver != null) {
    		try {
    			context.unregisterReceiver(audioReceiver);
    		}
    		catch (IllegalArgumentException iae) {
    			new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(iae.getMessage());
    			iae.printStackTrace();
    		}

    		audioReceiver = null;
    	}
    }
}
