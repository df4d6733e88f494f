/*
 * Asks ConnectivityManager for the active network on every call and caches nothing.
 */
package cn.velvevik.remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The phone's network state: -1 none, 0 mobile (any connected network that is not Wi-Fi),
 * 1 Wi-Fi.
 */
public class NetworkUtil {
	
	public static int getNetworkState(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not connected also counts as none.
		if (info == null || !info.isConnected())
			return -1;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return 1;
		return 0;
	}
}
