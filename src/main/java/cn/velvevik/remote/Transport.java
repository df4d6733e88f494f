/*
 * Static helpers. send writes to MainActivity.socket and turns an IOException into a false return
 * plus a message, and the read and intToBytes helpers pass straight to MainActivity, so callers
 * share one stream with the main screen.
 */
package cn.velvevik.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

/**
 * RecorderActivity's and TalkbackActivity's access to the connection MainActivity logged in
 * with (MainActivity.socket). A write error is reported as MainActivity's writeBytes reports it,
 * but to the open screen's handler.
 */
class Transport {
	/**
	 * context and handler must be set before a send can fail, since the error path uses both.
	 */
	static Context context;		// the open recorder screen
	static Handler handler;		// its network status handler (arg1 13)
	static int connectState;	// network state after the last write error (-1 none)

	static boolean send(byte value, boolean flush) {
		return send(new byte[] { value }, flush);
	}

	static boolean send(byte[] bytes, boolean flush) {
		return send(bytes, bytes.length, flush);
	}

	// 发送前len个字节
	static boolean send(byte[] bytes, int len, boolean flush) {
		try {
			// Without a login, send returns false and reports nothing.
			if (MainActivity.socket == null) {
				return false;
			} else {
				MainActivity.socket.getOutputStream().write(bytes, 0, len);
				// Passing false lets several writes go out together with the last, flushed one.
				if (flush)
					MainActivity.socket.getOutputStream().flush();
				return true;
			}
		} catch (IOException e) {
			// Recorded before the message is sent, so the handler can read the current state.
			connectState = NetworkUtil.getNetworkState(context);
			Message message = new Message();
			message.arg1 = 13;
			message.arg2 = 3;
			message.obj = context.getString(R.string.net_error_msg);
			handler.sendMessage(message);
			return false;
		}
	}

	static byte[] intToBytes(int value) {
		return MainActivity.intToBytes(value);
	}

	static byte readByte() {
		return MainActivity.readByte();
	}

	static int readInt() {
		return MainActivity.readInt();
	}
}
