/*
 * Drives the login screen and the first steps after login against a BellServer: direct and relay
 * logins, refused logins, the more menu, auto-login, cached lists, the options menu and network
 * changes. Small helpers type into fields, press buttons, pick menu entries and fake connectivity
 * changes. Each test then checks both the UI and the server's counters (logins, disconnects and
 * requests per operation), reading the counters under the server's lock.
 */
package cn.velvevik.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.net.ServerSocket;
import java.util.Properties;

import bellserver.BellServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

	@Test
	public void directLoginShowsMainScreen() {
		login();
		assertTrue(log().contains("已连接"));
	}

	/** The login screen with no saved account and auto-login off. */
	private void loginScreen() {
		// Clearing the preferences drops every saved account, so the fields start empty.
		prefs().edit().clear().putBoolean("AutoLogin", false).putBoolean("LinkServer", false).putString("Server_Addr", "127.0.0.1").commit();
		launch();
		assertTrue(visible(R.id.layout_login));
	}

	private void type(int id, String s) {
		((EditText) activity.findViewById(id)).setText(s);
		// Idles so the login button's enabled state has followed the new text before the caller
		// checks it.
		idle();
	}

	private boolean loginEnabled() {
		return activity.findViewById(R.id.button_startlogin).isEnabled();
	}

	private void pressLogin() {
		// Fails on a disabled button instead of letting the click do nothing unnoticed.
		assertTrue(loginEnabled());
		click(R.id.button_startlogin);
	}

	private void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Picks entry n of the login screen's "more" menu. */
	private void more(int n) {
		// The entries move down one place for each saved account: with none saved, 0 clears all, 1
		// turns on auto-login, 2 turns on auto-switching, and 3 and 4 open other screens; with one
		// saved account, entry 1 clears all.
		click(R.id.textView_more);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(n);
		idle();
	}

	private void menu(int id) {
		// Calls the activity's handler directly with a bare item of that id, without any real
		// menu.
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	private void switchAccount() {
		// Item 0 switches account, which returns to the login screen.
		menu(0);
		waitFor("login screen", () -> visible(R.id.layout_login));
	}

	private void relaunch() {
		// Closes the app the same way tearDown does, so the next launch starts again from the
		// saved preferences.
		controller.pause().stop().destroy();
		waitFor("disconnect", () -> MainActivity.socket == null);
		launch();
	}

	private void network(NetworkInfo info) {
		Context app = RuntimeEnvironment.getApplication();
		// Sets what NetworkUtil will read, then sends the broadcast NetBroadcastReceiver listens
		// for; null means no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	private static NetworkInfo net(int type) {
		// A connected, available network of the given type.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	@Test
	public void directLoginFromTheFieldsLoadsRights() {
		synchronized (server) {
			server.rights[1] = 0;	// 晴雨天 switch refused
		}
		loginScreen();
		type(R.id.editipAddr, "");
		type(R.id.editPort, "");
		assertFalse(loginEnabled());
		type(R.id.editipAddr, "127.0.0.1");
		type(R.id.editPort, String.valueOf(server.port()));
		type(R.id.editUserName, USER);
		assertFalse(loginEnabled());
		type(R.id.editPassWord, PASSWORD);
		pressLogin();
		waitForLog(USER + "：已连接，运行中，晴天模式!");
		waitFor("main screen", () -> visible(R.id.layout_main));
		// The latest dialog is the one shown while the login's data loads; by now it has been
		// dismissed.
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();	// the waiting dialog during the login
		assertEquals("连接成功，正获取信息", ((TextView) wait.findViewById(R.id.textView_message)).getText().toString());
		assertFalse(wait.isShowing());
		assertEquals(activity.getResources().getColor(R.color.button_text_disable), ((TextView) activity.findViewById(R.id.buttonQinYu)).getCurrentTextColor());
		click(R.id.buttonQinYu);
		assertTrue(log().contains("您没有权限进行此操作!"));
		synchronized (server) {
			assertEquals(1, server.logins);
			assertEquals(1, server.requests[71]);
			assertTrue(server.sunny);
		}
	}

	@Test
	public void oldProtocolAsksForUpgradeAndPlayerCount() {
		synchronized (server) {
			server.version = 950;
		}
		login();
		assertTrue(log().contains("铃声系统版本过低，请升级主程序与插件!"));
		RoboMenu m = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(m);
		assertEquals("副播放器1", m.findItem(3).getTitle().toString());
		synchronized (server) {
			assertEquals(1, server.requests[0x31]);
			assertEquals(0, server.requests[71] + server.requests[61] + server.requests[54]);
		}
	}

	@Test
	public void loginFailuresAreShown() throws Exception {
		loginScreen();
		type(R.id.editipAddr, "127.0.0.1");
		type(R.id.editPort, String.valueOf(server.port()));
		type(R.id.editUserName, USER);
		type(R.id.editPassWord, "wrong");
		pressLogin();
		waitForToast("用户名或密码错误！");
		synchronized (server) {
			server.remoteAllowed = false;
		}
		type(R.id.editPassWord, PASSWORD);
		pressLogin();
		waitForToast("当前时间被管理员设为不可遥控时间，请在允许的时间段再次尝试！");
		int closed;
		// Binding port 0 and closing the socket at once yields a port that was just free and now
		// has nothing listening.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		type(R.id.editPort, String.valueOf(closed));
		pressLogin();
		waitForToast("连接远程铃声系统失败！");
		assertTrue(visible(R.id.layout_login));
		synchronized (server) {
			assertEquals(0, server.logins);
		}
	}

	/** Restarts the stand-in with its relay on the app's fixed port 1600 (waiting while another run holds it). */
	private void relayOn1600() throws Exception {
		server.stop();
		Properties p = serverSettings();
		p.setProperty("relayPort", "1600");
		p.setProperty("relayWaits", "1");
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(200))
			try {
				server = BellServer.start(p);
				return;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) throw e;
			}
	}

	@Test
	public void relayLogin() throws Exception {
		relayOn1600();
		loginScreen();
		click(R.id.textView_LinkWebServer);
		assertEquals("网页遥控账号登录", text(R.id.textView_logintitle));
		assertFalse(visible(R.id.lyaout_ipaddr) || visible(R.id.lyaout_port));
		type(R.id.editUserName, "nobody");
		type(R.id.editPassWord, PASSWORD);
		pressLogin();
		waitForToast("用户nobody不存在!");
		type(R.id.editUserName, USER);
		pressLogin();
		waitForLog(USER + "：已连接");
		waitFor("main screen", () -> visible(R.id.layout_main));
		synchronized (server) {
			assertEquals(1, server.logins);
		}
		assertTrue(prefs().getBoolean("LinkServer", false));
	}

	@Test
	public void moreMenuAccountsAndFields() {
		login();
		switchAccount();
		assertEquals("", log());
		// The disconnect reaches the server on another thread, so the test waits for it instead of
		// asserting at once.
		waitFor("0xFE at the stand-in", () -> {
			synchronized (server) {
				return server.disconnects == 1;
			}
		});
		click(R.id.imageView_user_del);
		assertEquals("", text(R.id.editUserName));
		assertFalse(visible(R.id.imageView_user_del));
		assertFalse(loginEnabled());
		EditText pass = activity.findViewById(R.id.editPassWord);
		assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
		click(R.id.imageView_show_password);
		assertFalse(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
		click(R.id.textView_more);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(6, d.getListView().getAdapter().getCount());
		assertEquals(USER + "(127.0.0.1)", ((ListItem) d.getListView().getAdapter().getItem(0)).text);
		shadowOf(d).clickOnItem(0);
		idle();
		assertEquals(USER, text(R.id.editUserName));
		assertTrue(loginEnabled());
		more(1);
		assertEquals("", text(R.id.editUserName) + text(R.id.editipAddr));
		assertEquals(0, prefs().getInt("Login_Sum", -1));
		assertEquals("账号信息已经全部清除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoLoginSwitchedOnLogsInAtStart() {
		saveLogin(USER, PASSWORD);
		prefs().edit().putBoolean("AutoLogin", false).commit();
		launch();
		assertTrue(visible(R.id.layout_login));
		more(1);
		assertEquals("自动登录已经开启，下次将自动登录!", ShadowToast.getTextOfLatestToast());
		relaunch();
		assertTrue(visible(R.id.layout_spalsh));
		waitForLog("已连接");
		waitFor("main screen", () -> visible(R.id.layout_main));
		assertEquals("连接成功，正获取信息", text(R.id.textView_Login_Info));
		synchronized (server) {
			assertEquals(1, server.logins);
		}
	}

	@Test
	public void moreMenuAutoSwitchAndScreens() {
		loginScreen();
		more(2);	// 启用自动切换登录方式 (no saved account, so clear-all is entry 0)
		assertEquals("自动切换登录方式已经开启!", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("LinkMode", false));
		network(net(ConnectivityManager.TYPE_MOBILE));
		relaunch();
		assertEquals("网页遥控账号登录", text(R.id.textView_logintitle));
		assertEquals("当前为移动网络，已自动切换登录方式!", ShadowToast.getTextOfLatestToast());
		more(3);
		assertEquals(NetWorkUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		more(4);
		assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listsAreCachedAndReloadedOnChange() {
		synchronized (server) {
			server.music.add("早操.mp3");	// an empty cached list is fetched at every start
			server.players.add("操场广播");
		}
		login();
		assertEquals("上课铃 ", activity.getSharedPreferences("cy", 0).getString("cy0", null));
		assertEquals(3, activity.getSharedPreferences("player", 0).getInt("sum", 0));
		assertTrue(prefs().getInt("crc1", 0) != 0);
		int[] sent;
		synchronized (server) {
			// A snapshot of the request counts, compared with the counts after the relaunch.
			sent = server.requests.clone();
		}
		relaunch();
		pressLogin();
		waitForLog("已连接");
		assertFalse(log(), log().contains("远程获取"));
		RoboMenu m = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(m);
		assertEquals("操场广播", m.findItem(4).getTitle().toString());	// the cached players all stay choosable
		click(R.id.buttonCY);
		assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		synchronized (server) {
			for (int op : new int[] {22, 23, 24, 25, 56, 58, 65})
				assertEquals(sent[op], server.requests[op]);
			assertEquals(sent[61] + 1, server.requests[61]);
			server.commonTracks.add("升旗仪式");
		}
		switchAccount();
		pressLogin();
		waitForLog("已连接");
		assertTrue(log().contains("远程获取常用曲目!"));
		assertFalse(log().contains("远程获取列表曲目!"));
		assertEquals("升旗仪式 ", activity.getSharedPreferences("cy", 0).getString("cy5", null));
		synchronized (server) {
			assertEquals(sent[22] + 1, server.requests[22]);
		}
	}

	@Test
	public void optionsMenuAfterLogin() {
		login();
		RoboMenu m = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(m);
		assertEquals("副播放器1", m.findItem(3).getTitle().toString());
		menu(3);
		assertEquals("副播放器1状态控制:", text(R.id.playerTextView));
		assertTrue(log().contains("副播放器1设置为当前远程播放器"));
		waitFor("player chosen", () -> {
			synchronized (server) {
				return server.player == 1;
			}
		});
		menu(5);
		Intent setup = shadowOf(activity).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
		assertEquals(2, setup.getStringArrayListExtra("PlayerName").size());
		assertEquals(1, setup.getIntExtra("PlayerSum", 0));
		SetupActivity screen = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
		assertEquals(prefs().getString("PowerString", null), ((TextView) screen.findViewById(R.id.editTextPower)).getText().toString());
		click(R.id.buttonMusicDj);
		assertTrue(visible(R.id.layout_dj));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(visible(R.id.layout_main));
		click(R.id.buttonZxb);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		waitFor("schedule view", () -> visible(R.id.layout_week));
		menu(android.R.id.home);
		assertTrue(visible(R.id.layout_main));
		// Cleared first, so the later Port check shows that item 4 wrote it.
		prefs().edit().clear().commit();
		menu(4);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals(String.valueOf(server.port()), prefs().getString("Port", null));
		waitFor("disconnect", () -> {
			synchronized (server) {
				return server.disconnects == 1;
			}
		});
	}

	@Test
	public void networkLostAndBackRefreshesTheSession() {
		login();
		network(null);
		waitFor("banner", () -> visible(R.id.layout_net_none));
		assertEquals(activity.getString(R.string.net_none_msg), text(R.id.textView_net_none));
		network(net(ConnectivityManager.TYPE_WIFI));
		waitFor("refresh", () -> {
			synchronized (server) {
				return server.logins >= 2;
			}
		});
		waitFor("banner gone", () -> !visible(R.id.layout_net_none));
		assertTrue(visible(R.id.layout_main));
	}
}
