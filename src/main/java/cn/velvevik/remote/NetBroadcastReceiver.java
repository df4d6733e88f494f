/*
 * Turns each connectivity broadcast into NetworkUtil's -1/0/1 value and passes it to the static
 * listener. The state is read fresh from ConnectivityManager rather than from the intent, and a
 * broadcast arriving while no listener is set is dropped.
 */
package cn.velvevik.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in the manifest for android.net.conn.CONNECTIVITY_CHANGE; hands the new state from
 * NetworkUtil to MainActivity.networkListener while one is set.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
	
	public interface NetworkChangeListener {
		// -1 none, 0 mobile, 1 Wi-Fi.
		void onNetworkChanged(int newState);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (MainActivity.networkListener != null)
			MainActivity.networkListener.onNetworkChanged(NetworkUtil.getNetworkState(context));
	}
}
