/*
 * Drives the settings screen and the wake-up screen through Robolectric. Shared helpers find the
 * latest alert dialog, tap its list rows and buttons, build and select options-menu entries, and
 * open activities from the intents the app started, calling idle() after each action so posted
 * work finishes before the next assertion. The settings tests open SetupActivity from an intent
 * captured with request code 1, change values, finish it and hand its result back to the main
 * activity, then check the desk layout, the preset picker and the voice sample rate. The wake-up
 * tests edit, reorder and persist the list across instances, then check the UDP packet on a
 * loopback socket and the pinned shortcut.
 */
package cn.velvevik.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupAndWakeUpTest extends AppTestSupport {

	/**
	 * Every dialog helper goes through this, so it always acts on the most recently shown
	 * AlertDialog and never on an older one still showing.
	 */
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the row of the latest dialog's list that starts with the text. */
	static void pick(String text) {
		ListView list = dialog().getListView();
		ListAdapter adapter = list.getAdapter();
		// Matches by prefix against ListItem.text, or toString() for other items, and clicks only
		// the first match, so pick("16kHz") selects the row reading 16kHz均衡模式; a label with no
		// match fails the test instead of doing nothing.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			if ((o instanceof ListItem ? ((ListItem) o).text : o.toString()).startsWith(text)) {
				// A null view still runs the list's item-click listener for position i.
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no " + text + " in the dialog");
	}

	static List<String> rows() {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = dialog().getListView().getAdapter();
		// Every item is cast to ListItem, so this only works on lists built from ListItem rows.
		for (int i = 0; i < adapter.getCount(); i++) rows.add(((ListItem) adapter.getItem(i)).text);
		return rows;
	}

	static void button(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Selects the options-menu entry with that title, as the app builds its menu. */
	static void menu(Activity a, String title) {
		// A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu and
		// onPrepareOptionsMenu, so items changed at prepare time show as the user would see them;
		// the first item whose title equals the text is selected.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++)
			if (title.equals(m.getItem(i).getTitle().toString())) {
				a.onOptionsItemSelected(m.getItem(i));
				idle();
				return;
			}
		fail("no menu " + title);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// Checks that the captured intent targets the expected activity before building it;
		// setup() takes it through create, start and resume, so its views exist when the test
		// reads them.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		idle();
		return c;
	}

	IntentForResult setupOpened() {
		// Takes the next activity the main screen started for a result and checks it used request
		// code 1, the request that receiveResult later answers.
		IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, r.requestCode);
		return r;
	}

	/** First label of the desk's row at that index (negative: from the end). */
	String deskRow(int i) {
		ViewGroup l = activity.findViewById(R.id.linearlayout_buttons);
		// A negative index counts back from the child count: with 42 rows, deskRow(-2) reads row
		// 40. Each row is a ViewGroup whose first child is a TextView.
		return ((TextView) ((ViewGroup) l.getChildAt(i < 0 ? l.getChildCount() + i : i)).getChildAt(0)).getText().toString();
	}

	@Test
	public void setupFromMainScreenIsHandedBackAndApplied() {
		prefs().edit().putBoolean("AutoLogin", false).commit(); // else login() logs in twice
		login();
		click(R.id.buttonMusicDj);
		assertTrue(visible(R.id.layout_dj));
		assertEquals("播放/暂停", deskRow(0));
		menu(activity, "软件设置");
		IntentForResult r = setupOpened();
		SetupActivity s = open(SetupActivity.class, r.intent).get();
		// Defaults before any change: 8 kHz for the mobile network, 16 kHz for Wi-Fi, the two
		// plugin lines as presets, and the switch off.
		assertEquals("8kHz省流量", text(s, R.id.textView_3g));
		assertEquals("16kHz均衡模式", text(s, R.id.textView_wifi));
		assertEquals("插件:天气预报:播报今明天气\n插件:网络校时:默认服务器校时", text(s, R.id.editTextPower));
		assertFalse(((Checkable) s.findViewById(R.id.switch1)).isChecked());

		// Picking from the mobile-network list must update the label at once, before the screen is
		// closed.
		s.findViewById(R.id.layout_3G).performClick();
		pick("32kHz");
		assertEquals("32kHz高音质", text(s, R.id.textView_3g));
		((EditText) s.findViewById(R.id.editTextPower)).setText("功放开\n功放关");
		// Turning the switch on is what moves the control rows below the song grid, as the desk
		// check after the result shows.
		s.findViewById(R.id.switch1).performClick();
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(s.isFinishing());
		// Back saved and finished the screen; receiveResult delivers its result code and intent to
		// the main activity under the original request, which is how the main screen gets the new
		// values.
		shadowOf(activity).receiveResult(r.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		idle();

		// the control rows now come after the 120 song buttons
		assertEquals("播放/暂停", deskRow(-2));
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		idle();
		click(R.id.buttonDefault);
		// The picker now lists only the two typed presets; the plugin presets shown earlier are
		// gone.
		assertEquals(List.of("功放开", "功放关"), rows());
		pick("功放关");
		assertEquals("功放关", text(R.id.editPowerCmd));

		// With the permission granted up front, the record button starts streaming instead of
		// asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		click(R.id.buttonRecord);
		waitFor("voice start", () -> {
			synchronized (server) {
				return server.voiceActive;
			}
		});
		synchronized (server) {
			// 32000 shows the 32kHz choice for the mobile network reached the stream's sample
			// rate; the dialog title below names the same mode.
			assertEquals(32000, server.voiceRate);
		}
		waitFor("voice dialog", () -> dialog() != null && dialog().findViewById(R.id.textViewTitle) != null);
		assertEquals("移动网络，32kHz高音质模式", ((TextView) dialog().findViewById(R.id.textViewTitle)).getText().toString());
		// The positive button is 停止, so no stream is left running when the test ends.
		button(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void setupFromLoginMenuIsKeptAfterRestart() {
		// Stores a Wi-Fi mode value the settings list does not contain.
		prefs().edit().putInt("ModeWifi", 5).commit();
		launch();
		click(R.id.textView_more);
		// Here the settings screen is reached from the login screen's list, without logging in.
		pick("进入软件设置界面");
		IntentForResult r = setupOpened();
		SetupActivity s = open(SetupActivity.class, r.intent).get();
		assertEquals("8kHz省流量", text(s, R.id.textView_wifi)); // unknown mode shows mode 0
		s.findViewById(R.id.layout_Wifi).performClick();
		pick("16kHz");
		s.findViewById(R.id.switch1).performClick();
		// Leaving through the home item must save and finish just as Back does.
		s.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(s.isFinishing());
		shadowOf(activity).receiveResult(r.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());

		// Destroying the main activity first makes the check prove the choice reached preferences:
		// picking 16kHz stored mode 1.
		controller.pause().stop().destroy();
		assertEquals(1, prefs().getInt("ModeWifi", -1));
		launch();
		click(R.id.textView_more);
		pick("进入软件设置界面");
		// A new main activity and a new settings screen must show the saved choices: Wi-Fi 16kHz,
		// mobile still at its default, switch on.
		s = open(SetupActivity.class, setupOpened().intent).get();
		assertEquals("16kHz均衡模式", text(s, R.id.textView_wifi));
		assertEquals("8kHz省流量", text(s, R.id.textView_3g));
		assertTrue(((Checkable) s.findViewById(R.id.switch1)).isChecked());
	}

	/** Captions and MACs of the wake-up list as its rows show them. */
	static List<String> entries(NetWorkUpActivity w) {
		ListView list = w.findViewById(R.id.workup_lv);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is built fresh from the adapter with no recycled view, so the text
			// comes from the adapter's data rather than from what the ListView has laid out.
			View v = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) v.findViewById(R.id.caption)).getText() + " " + ((TextView) v.findViewById(R.id.macaddr)).getText());
		}
		return rows;
	}

	/** Fills the open add/edit dialog and confirms it. */
	static void fill(String caption, String mac, String addr, String port) {
		// Sets all four fields on the latest dialog before confirming; an empty address or port is
		// passed through as typed.
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.editCaption)).setText(caption);
		((EditText) d.findViewById(R.id.editMacAddr)).setText(mac);
		((EditText) d.findViewById(R.id.editAddr)).setText(addr);
		((EditText) d.findViewById(R.id.editPort)).setText(port);
		button(DialogInterface.BUTTON_POSITIVE);
	}

	static void longPress(NetWorkUpActivity w, int row, String action) {
		ListView list = w.findViewById(R.id.workup_lv);
		// Calls the long-click listener directly with no row view, then picks the action by prefix
		// from the dialog it opens.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		idle();
		pick(action);
	}

	static ActivityController<NetWorkUpActivity> wakeUp() {
		// Opens the wake-up screen from a plain explicit intent, so the list it shows comes only
		// from what was saved.
		return open(NetWorkUpActivity.class, new Intent(RuntimeEnvironment.getApplication(), NetWorkUpActivity.class));
	}

	@Test
	public void wakeUpListIsEditedAndKept() {
		launch();
		click(R.id.textView_more);
		pick("远程唤醒电脑主机");
		// The test builds the wake-up activity itself from the intent the login screen started.
		ActivityController<NetWorkUpActivity> c = open(NetWorkUpActivity.class, shadowOf(activity).getNextStartedActivity());
		NetWorkUpActivity w = c.get();
		for (String n : new String[]{"A", "B", "C"}) {
			menu(w, "新增");
			fill(n, n + "0-11-22-33-44-55", "10.0.0.1", "9");
		}
		menu(w, "新增");
		// Cancelling a fourth add dialog must leave the list at three entries.
		button(DialogInterface.BUTTON_NEGATIVE);
		longPress(w, 1, "编辑该项");
		View ip = dialog().findViewById(R.id.tableRow_IpAddr);
		dialog().findViewById(R.id.checkBox1).performClick(); // in-network hides address and port
		assertEquals(View.GONE, ip.getVisibility());
		// With the in-network box ticked, B becomes B2 with a new MAC and an empty address and
		// port.
		fill("B2", "B0-11-22-33-44-66", "", "");
		// Order trace: A, B2, C; moving row 2 to the top gives C, A, B2; moving row 0 to the
		// bottom gives A, B2, C; deleting row 0 leaves B2, C.
		longPress(w, 2, "移到顶部");
		longPress(w, 0, "移到底部");
		longPress(w, 0, "删除该项");
		assertEquals(List.of("B2 B0-11-22-33-44-66", "C C0-11-22-33-44-55"), entries(w));
		menu(w, "返回");
		assertTrue(w.isFinishing());
		c.pause().stop();	// the process may be killed now, before onDestroy

		// A new instance must read both entries back, so the list was written no later than
		// onStop.
		c = wakeUp();
		w = c.get();
		assertEquals(List.of("B2 B0-11-22-33-44-66", "C C0-11-22-33-44-55"), entries(w));
		longPress(w, 0, "编辑该项");
		// The in-network choice was saved too: B2's editor reopens with the box ticked and the
		// port row hidden.
		assertEquals(View.GONE, dialog().findViewById(R.id.tableRow_Port).getVisibility());
		assertTrue(((Checkable) dialog().findViewById(R.id.checkBox1)).isChecked());
		button(DialogInterface.BUTTON_NEGATIVE);
		menu(w, "清空");
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of(), entries(w));
		c.pause().stop().destroy();
		// After a full destroy a new instance still shows the empty list, so clearing was saved as
		// well.
		assertEquals(List.of(), entries(wakeUp().get()));
	}

	@Test
	public void wakeUpSendsMagicPacketToAddressAndPort() throws Exception {
		// The receiver binds an ephemeral loopback port, which becomes the entry's port; the 5 s
		// timeout turns a missing packet into a failure instead of a hang.
		try (DatagramSocket rx = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			rx.setSoTimeout(5000);
			NetWorkUpActivity w = wakeUp().get();
			menu(w, "新增");
			// The MAC mixes case and uses a full-width colon as one separator; the expected bytes
			// below show it still parses to 0A 1B 2C 3D 4E 5F.
			fill("PC", "0a-1B-2c：3D-4e-5F", "127.0.0.1", String.valueOf(rx.getLocalPort()));
			menu(w, "新增");
			// Only three MAC bytes: sending this entry must fail.
			fill("bad", "0a-1B-2c", "127.0.0.1", String.valueOf(rx.getLocalPort()));
			ListView list = w.findViewById(R.id.workup_lv);

			list.performItemClick(null, 0, 0);
			assertEquals("确定要网络唤醒这台电脑吗?", shadowOf(dialog()).getMessage().toString());
			button(DialogInterface.BUTTON_POSITIVE);
			DatagramPacket p = new DatagramPacket(new byte[200], 200);
			rx.receive(p);
			// Bytes 0 to 5 are 0xFF, bytes 6 to 101 repeat the MAC sixteen times with byte i =
			// MAC[i % 6] (i = 6 gives 0x0A, i = 11 gives 0x5F), and bytes 102 to 107 stay zero;
			// the whole 108-byte datagram must match.
			byte[] expected = new byte[108];
			for (int i = 0; i < 6; i++) expected[i] = (byte) 0xFF;
			for (int i = 6; i < 102; i++) expected[i] = (byte) new int[]{0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F}[i % 6];
			assertArrayEquals(expected, java.util.Arrays.copyOf(p.getData(), p.getLength()));
			waitFor("toast", () -> "网络唤醒数据发送成功！".equals(ShadowToast.getTextOfLatestToast()));
			rx.receive(p); // three copies are sent
			// Draining the other two copies keeps them from being read as a send in the bad-MAC
			// check below.
			rx.receive(p);

			list.performItemClick(null, 1, 1); // too short a MAC: nothing sent
			button(DialogInterface.BUTTON_POSITIVE);
			waitFor("toast", () -> "网络唤醒数据发送失败！".equals(ShadowToast.getTextOfLatestToast()));
			// With a short timeout, anything received within 300 ms means the bad MAC was sent.
			rx.setSoTimeout(300);
			try {
				rx.receive(p);
				fail("sent with a bad MAC");
			} catch (SocketTimeoutException expectedTimeout) {
			}

			// Resetting keeps the earlier failure toast from satisfying the next wait.
			ShadowToast.reset();
			menu(w, "新增");
			// A valid MAC with an empty port must still end in the failure toast.
			fill("no port", "0a-1B-2c-3D-4e-5F", "127.0.0.1", "");
			list.performItemClick(null, 2, 2);
			button(DialogInterface.BUTTON_POSITIVE);
			waitFor("toast", () -> "网络唤醒数据发送失败！".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void desktopShortcutIsRequested() {
		NetWorkUpActivity w = wakeUp().get();
		menu(w, "创建桌面图标");
		// Choosing the menu entry must pin exactly one shortcut, labelled 网络唤醒, whose intent opens
		// NetWorkUpActivity.
		List<ShortcutInfo> pinned = w.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		assertEquals("网络唤醒", pinned.get(0).getShortLabel().toString());
		assertEquals(NetWorkUpActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
	}
}
