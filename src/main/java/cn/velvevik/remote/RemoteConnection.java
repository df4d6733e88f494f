/*
 * Runs on its own thread. run polls every 100 ms and, whenever sending and connected are both
 * true, runs one stream session to its end. The UI thread steers it only through the volatile
 * setters: setRunning(true) before the thread starts, setSocket after login, setTarget and
 * setSource before a session, and setStreaming to start and stop. Each session owns its
 * AudioRecord and Speex encoder.
 */
package cn.velvevik.remote;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 实时语音广播 (the VoiceClient of MainActivity.java). Started once per activity after the first
 * voice start succeeds; while streaming it records the microphone at the rate of the voice mode,
 * encodes it with Speex and writes it to the command socket in packets of a u16 little-endian
 * length n followed by n bytes (one or more Speex frames, each padded to a whole byte). When
 * streaming stops it writes a u16 0, after which the socket carries commands again.
 * Reports to the handler: arg1 0 with the amount sent as a String, arg1 1 when a send fails.
 */
class RemoteConnection implements Runnable {

	// Sample rate of each voice mode; any other mode is sent as 0x2E, so it records like mode 0.
	private static final int[] RATES = {8000, 16000, 32000};

	private Handler handler;
	/**
	 * Must be true before the thread starts, or run returns at once.
	 */
	private volatile boolean running = false;
	private volatile boolean streaming = false;
	private volatile boolean connected = false;
	// From setStreaming(true) until the end mark is written: the command socket is the stream's.
	private volatile boolean sending = false;
	private volatile Socket socket = null;
	private volatile int target = 0;
	// Speex frames of 20 ms per packet: 3 (60 ms, lowest delay; the first radio button, checked
	// without a call) or 0x19 (500 ms, fewer and larger writes for a slow network).
	private volatile int source = 3;

	RemoteConnection(Handler handler) {
		this.handler = handler;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * The socket of the current login; a new one counts as connected again.
	 */
	public void setSocket(Socket socket) {
		this.socket = socket;
		connected = true;
	}

	public void setTarget(int target) {
		this.target = target;
	}

	public void setStreaming(boolean streaming) {
		this.streaming = streaming;
		if (streaming) sending = true;
	}

	public boolean isSending() {
		return sending;
	}

	public void setSource(int source) {
		this.source = source;
	}

	/**
	 * false: the socket is broken, so nothing more (not even the end mark) is written to it.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	@Override
	public void run() {
		while (running) {
			if (sending && connected) {
				stream();
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt ends the thread just as setRunning(false) would.
					break;
				}
			}
		}
	}

	/**
	 * One broadcast, from setStreaming(true) until setStreaming(false) or a send failure.
	 */
	private void stream() {
		// Read once, so a setSocket call during a session does not move the stream to another
		// socket.
		Socket s = socket;
		// Any target other than 1 or 2 records at 8000 Hz.
		int mode = (target == 1 || target == 2) ? target : 0;
		int rate = RATES[mode];

		// initEncoder opens narrowband (8 kHz); the shim takes the band in bits 4-5 of open's
		// argument and the quality (5, as initEncoder) in the low bits.
		Speex speex = new Speex();
		speex.initEncoder();
		// Mode 1 passes 0x15 and mode 2 passes 0x25; mode 0 keeps initEncoder's setting.
		if (mode != 0) speex.open(mode << 4 | 5);
		int frameSize = speex.getFrameSize();

		// Twice the minimum buffer gives the recorder room while a packet is being written.
		int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		// Holds exactly one Speex frame of samples, which one encode call consumes.
		short[] pcm = new short[frameSize];
		byte[] encoded = new byte[1024];
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		long sent = 0;
		long lastReport = System.currentTimeMillis();

		record.startRecording();
		try {
			OutputStream out = s.getOutputStream();
			while (streaming && connected) {
				// The two zero bytes hold the place of the length, which is filled in once the
				// packet's size is known.
				packet.reset();
				packet.write(0);
				packet.write(0);
				// Read for every packet, so a new setSource takes effect from the next packet.
				int frames = source;
				for (int i = 0; i < frames; i++) {
					record.read(pcm, 0, frameSize);
					int n = speex.encode(pcm, 0, encoded);
					packet.write(encoded, 0, n);
				}
				byte[] data = packet.toByteArray();
				// For example, 300 encoded bytes give data[0] = 44 and data[1] = 1.
				int n = data.length - 2;
				data[0] = (byte) n;
				data[1] = (byte) (n >> 8);
				out.write(data);
				out.flush();
				// The count includes the two length bytes.
				sent += data.length;

				long now = System.currentTimeMillis();
				// At most one report per second; for example, sent = 2560 shows "2.5KB".
				if (now - lastReport >= 1000) {
					lastReport = now;
					report(0, String.format("%.1fKB", sent / 1024.0));
				}
			}
			// 结束标记: the server reads commands again after it
			if (connected) {
				out.write(new byte[]{0, 0});
				out.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
			streaming = false;
			// A failed write sends no end mark, and the handler gets arg1 1.
			report(1, null);
		} finally {
			// Runs on success and failure alike; sending is cleared last, after the end mark and
			// after the microphone is released.
			record.stop();
			record.release();
			sending = false;
		}
	}

	private void report(int what, String text) {
		Message msg = new Message();
		msg.arg1 = what;
		msg.obj = text;
		handler.sendMessage(msg);
	}
}
