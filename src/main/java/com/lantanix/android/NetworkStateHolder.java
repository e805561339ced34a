/*
 * Tracks whether the device has an active network and passes changes to registered listeners. A
 * connectivity broadcast receiver is registered lazily with the application context when the first
 * listener arrives. Each broadcast re-queries ConnectivityManager and notifies every listener only
 * when the cached flag changes or was never set. All state is static and shared by every caller.
 * The application context must already be set, because registering and querying both read it.
 */
package com.lantanix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetworkStateHolder {

	private static NetworkStateReceiver sReceiver; 
	/**
	 * Tri-state cache: null means never queried, so the first broadcast always notifies listeners
	 * whatever the state is.
	 */
	private static Boolean hasNetworkConnection = null;
	/**
	 * Copy-on-write set, so a listener can remove itself during the notify loop (as
	 * ViewEnableListener does) without a ConcurrentModificationException; adding the same listener
	 * twice keeps one entry.
	 */
	private static Set<NetworkStateListener> listeners;
	
	// Public Callback definition. 
	public interface NetworkStateListener { 
		void onNetworkConnectionChanged(boolean hasConnection); 
	} 

	public static void registerListener(NetworkStateListener listener) {
		// The receiver is created only once; later registrations reuse it.
		if (sReceiver == null) {
			// we need to register the NetworkStateHolder on demand
			register();
		}
		if (listeners == null) {
			listeners = new CopyOnWriteArraySet<NetworkStateHolder.NetworkStateListener>();
		}
		
		listeners.add(listener);
	}
	
	public static void unregisterListener(NetworkStateListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	public static void enableViewOnNetworkAvailable(View v) {
		registerListener(new ViewEnableListener(v));
	}
	
	private static void register() {
		if (listeners == null) {
			listeners = new CopyOnWriteArraySet<NetworkStateHolder.NetworkStateListener>();
		}

 		// This is the action string carried by ConnectivityManager.CONNECTIVITY_ACTION.
 		IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
 		sReceiver = new NetworkStateReceiver();
 		// Registering on the application context keeps the receiver independent of any single
 		// activity's lifetime.
 		HTApplication.getAppContext().registerReceiver(sReceiver, intentFilter);
	}

	private static void unregister() {
		HTApplication.getAppContext().unregisterReceiver(sReceiver);
		sReceiver = null;
	}	
		
	private static class NetworkStateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
 					boolean newNetworkConnection = getUpdatedNetworkConnection();
 					 
					// state may not have been queried yet
					if (hasNetworkConnection == null || hasNetworkConnection.booleanValue() != newNetworkConnection) {
						// The cache is updated before notifying, so a listener that calls
						// hasNetworkConnection() sees the new value.
						hasNetworkConnection = newNetworkConnection;

						for(Iterator<NetworkStateListener> iterator = listeners.iterator(); iterator.hasNext();) {
							NetworkStateListener nsl = iterator.next();
							nsl.onNetworkConnectionChanged(hasNetworkConnection);
						}
 					}
				}
			}
		}
	}
	
 	/**
 	 * Queried directly while no receiver is registered; after that only the receiver updates the cached value.
 	 */
 	public static boolean hasNetworkConnection() { 
 		// With no receiver the cache could be stale, so it is re-read on each call; once the
 		// receiver exists, the cached value is returned as is.
 		if (hasNetworkConnection == null || sReceiver == null) {
 			hasNetworkConnection = getUpdatedNetworkConnection();
 		}
 		return hasNetworkConnection; 
 	}
 	
 	
 	private static boolean getUpdatedNetworkConnection() {
		
		boolean hasConnection = false;
		 
 		ConnectivityManager cm = (ConnectivityManager) HTApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
		   // Connecting counts as connected, so a network that is still coming up already reports
		   // true.
		   hasConnection = activeNetwork.isConnectedOrConnecting();
		}
		return  hasConnection;
 	}
 	
 	
 	/**
 	 * Ties a View's enabled state to connectivity, holding the view weakly so the listener set
 	 * does not keep a closed screen's views alive.
 	 */
 	public static class ViewEnableListener implements NetworkStateListener {
 		
 		private WeakReference<View> viewRef;
 		
 		public ViewEnableListener(View v) {
 			viewRef = new WeakReference<View>(v);
 			if (viewRef != null) {
				// Sets the initial state at once instead of waiting for the next connectivity
				// broadcast.
				viewRef.get().setEnabled(hasNetworkConnection());
			}
 		}
 		
 		
		/**
		 * After the view has been collected, the listener removes itself from the shared set,
		 * which the copy-on-write set allows even in the middle of the notify loop.
		 */
		public void onNetworkConnectionChanged(boolean hasConnection) {
			if (viewRef != null) {
				View v = viewRef.get();
				if (v != null) {
					v.setEnabled(hasConnection);
				} else {
					// view was garbage collected (perhaps we are going background)  
					listeners.remove(this);
				}
			}
		}
	}
}
