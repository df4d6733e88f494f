/*
 * Wraps one MediaRecorder session. start opens the microphone and the file. pause and resume split
 * the run into segments whose lengths add up in elapsed, and stop releases the recorder and builds
 * a Recording. A null mediaRecorder means no session, which turns pause, resume and stop into
 * no-ops.
 */
package cn.velvevik.remote;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records from the microphone with MediaRecorder into an .m4a file and hands the result over as
 * a Recording.
 */
class Recorder {
	private MediaRecorder mediaRecorder = null;
	private boolean paused = false;
	private String path;
	private String name;
	private Date startDate;
	private long startTime;		// elapsedRealtime when the current segment began
	private long elapsed;		// ms recorded before the current segment
	private Recording recording = null;

	/**
	 * Starts recording to folder/name.m4a with the given MediaRecorder.AudioEncoder value (0 is
	 * the default encoder). Returns null on success, or else a message to show.
	 */
	String start(String folder, String name, int encoder) {
		this.name = name;
		// For example, folder "/sdcard/rec" and name "a" give "/sdcard/rec/a.m4a".
		path = folder + "/" + name + ".m4a";

		mediaRecorder = new MediaRecorder();
		try {
			// MediaRecorder accepts these calls only in this order: source, format, encoder and
			// file, then prepare and start.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(encoder);
			mediaRecorder.setOutputFile(path);
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// Releasing frees the microphone, and nulling the field keeps pause, resume and stop
			// away from the failed recorder.
			mediaRecorder.release();
			mediaRecorder = null;
			return "录音启动失败，请检查录音权限!";
		}

		paused = false;
		elapsed = 0;
		startDate = new Date();
		startTime = SystemClock.elapsedRealtime();
		return null;
	}

	void pause() {
		if (mediaRecorder == null || paused)
			return;
		mediaRecorder.pause();
		// Adds the segment just ended; for example, a segment started at 5000 ms and paused at
		// 12000 ms adds 7000.
		elapsed += SystemClock.elapsedRealtime() - startTime;
		paused = true;
	}

	void resume() {
		if (mediaRecorder == null || !paused)
			return;
		mediaRecorder.resume();
		startTime = SystemClock.elapsedRealtime();
		paused = false;
	}

	boolean isPaused() {
		return paused;
	}

	/**
	 * Ends the recording. Returns true when a recording was made: the recorder stopped cleanly and
	 * the file is not empty. getRecording then gives it.
	 */
	boolean stop() {
		if (mediaRecorder == null)
			return false;

		// Read before the recorder is nulled, because getTimeText adds the running segment only
		// while mediaRecorder is set.
		String duration = getTimeText(false);
		boolean stopped = true;
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			// stop throws when no valid audio was recorded
			stopped = false;
		}
		mediaRecorder.release();
		mediaRecorder = null;
		paused = false;

		// A failed stop or an empty file returns false, and getRecording keeps returning the
		// earlier recording, or null.
		if (!stopped || new File(path).length() == 0)
			return false;

		recording = new Recording();
		recording.path = path;
		recording.name = name;
		recording.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startDate);
		recording.duration = duration;
		return true;
	}

	Recording getRecording() {
		return recording;
	}

	// 录音时长, e.g. "01:05", or "01:05.3" with tenths
	String getTimeText(boolean tenths) {
		long ms = elapsed;
		if (mediaRecorder != null && !paused)
			ms += SystemClock.elapsedRealtime() - startTime;

		// For example, 65300 ms gives "01:05", or "01:05.3" with tenths; minutes do not wrap at
		// 60, so 3725000 ms gives "62:05".
		String text = String.format("%02d:%02d", ms / 60000, ms / 1000 % 60);
		if (tenths)
			text += "." + (ms / 100 % 10);
		return text;
	}
}
