/*
 * Captures microphone audio on one worker thread, which reads PCM, encodes it and appends it to
 * the file while the volatile flag is set. stop() clears that flag and joins the thread, so the
 * final LAME flush and all releases finish before it returns.
 */
package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for com.czt.mp3recorder.MP3Recorder of the Mp3Recorder library (not served here;
 * com.czt.mp3recorder.b is the same class under its obfuscated name). Only the members the app
 * calls: records 16-bit mono PCM from AudioRecord on its own thread and encodes it to MP3 with
 * de.sciss:jump3r into the given file.
 */
public class MP3Recorder {

	private static final int SAMPLE_RATE = 44100;
	private static final int BIT_RATE = 32; // kbps

	private File file;
	private Thread thread = null;
	private volatile boolean recording = false;

	public MP3Recorder(File file) {
		this.file = file;
	}

	public void start() throws IOException {
		if (recording) return;
		final FileOutputStream out = new FileOutputStream(file);
		final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		final LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
				BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_LOW, false);
		record.startRecording();
		recording = true;
		thread = new Thread() {
			@Override
			public void run() {
				byte[] pcm = new byte[bufferSize];
				// LAME's worst case: 1.25 bytes per sample plus 7200
				byte[] mp3 = new byte[bufferSize * 5 / 8 + 7200];
				try {
					while (recording) {
						int n = record.read(pcm, 0, pcm.length);
						if (n > 0) {
							out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n, mp3));
						}
					}
					out.write(mp3, 0, encoder.encodeFinish(mp3));
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					encoder.close();
					record.stop();
					record.release();
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Returns once the file is complete, so it can be uploaded at once.
	 */
	public void stop() {
		recording = false;
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
	}

	public boolean isRecording() {
		return recording;
	}
}
