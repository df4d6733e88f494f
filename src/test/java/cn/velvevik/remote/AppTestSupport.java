/*
 * Each test gets a BellServer started before it from serverSettings and stopped after it, with the
 * app closed first so the server sees the disconnect. Tests save a login with saveLogin, start
 * MainActivity with launch or loginAs, then drive the UI with click, text and visible. waitFor
 * pumps the main looper until the server's answers have arrived.
 */
package cn.velvevik.remote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import bellserver.BellServer;

/**
 * Base of the tests that run the app against the stand-in server: a fresh server on 127.0.0.1
 * for each test, the "Remote" preferences pointing at it, and MainActivity launched as the
 * launcher would.
 */
public abstract class AppTestSupport {
	static final String USER = "admin";
	static final String PASSWORD = "123456";

	protected BellServer server;
	protected File dataDir;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	/** Settings of the stand-in; a test may change them before launching. */
	protected Properties serverSettings() throws Exception {
		Properties settings = new Properties();
		// Port 0 lets the system pick free ports; server.port() reports the port chosen, and
		// saveLogin stores it.
		settings.setProperty("port", "0");
		settings.setProperty("relayPort", "0");
		// Comma-separated user:password pairs; the second account is also listed in freeUsers.
		settings.setProperty("accounts", USER + ":" + PASSWORD + ",free:free1");
		settings.setProperty("freeUsers", "free");
		// A new temporary folder on every call, so tests share no server data.
		dataDir = Files.createTempDirectory("bell").toFile();
		settings.setProperty("dataDir", dataDir.getPath());
		return settings;
	}

	@Before
	public void startServer() throws Exception {
		server = BellServer.start(serverSettings());
	}

	@After
	public void tearDown() {
		// Set only once a test has launched the app.
		if (controller != null) {
			try {
				controller.pause().stop().destroy();
				// Waits until the app has closed its connection; any failure here is swallowed so
				// the server is still stopped.
				waitFor("disconnect", () -> MainActivity.socket == null);
			} catch (Throwable ignored) {
			}
		}
		server.stop();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Remote", Context.MODE_PRIVATE);
	}

	/** Points the saved login (direct mode) at the stand-in. */
	protected void saveLogin(String user, String password) {
		// LinkServer false selects direct login to Addr:Port, and AutoLogin false keeps the login
		// screen up after launch.
		prefs().edit().putString("Addr", "127.0.0.1").putString("Port", String.valueOf(server.port()))
				.putString("User", user).putString("Pass", password)
				.putString("Server_Addr", "127.0.0.1").putBoolean("LinkServer", false)
				.putBoolean("AutoLogin", false).commit();
	}

	protected MainActivity launch() {
		// setup takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Launches with the stand-in's account and logs in from the login screen. */
	protected MainActivity loginAs(String user, String password) {
		saveLogin(user, password);
		launch();
		click(R.id.button_startlogin);
		waitForLog("已连接");
		waitFor("main screen", () -> visible(R.id.layout_main));
		return activity;
	}

	protected MainActivity login() {
		return loginAs(USER, PASSWORD);
	}

	/** Has the stand-in play 上课铃 of list 1 on the given player for a minute. */
	protected void playOnServer(int player) {
		// Locked because the server's own threads read these fields.
		synchronized (server) {
			server.nowPlaying = "上课铃";
			server.playList = 1;
			server.playingPlayer = player;
			server.playUntil = System.currentTimeMillis() + 60000;
		}
	}

	/** Runs the main looper, advancing its clock a little, until the condition holds (10 s). */
	static void waitFor(String what, BooleanSupplier condition) {
		// The limit is wall-clock time; each round advances the looper's clock 20 ms, then sleeps
		// 10 ms of real time so the socket threads can run.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One last idle runs whatever the final round queued.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String log() {
		return text(R.id.textViewMsg);
	}

	protected void waitForLog(String part) {
		// The failure text holds the log as it was when the wait began, since log() is called
		// before waitFor starts.
		waitFor("log to show " + part + " (log: " + log() + ")", () -> log().contains(part));
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		// Idles so that the work the click posted has run before the test looks.
		idle();
	}
}
