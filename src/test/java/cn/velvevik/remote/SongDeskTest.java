/*
 * Exercises the song desk on the main screen after login. Song buttons carry view ids from 1000
 * upward in a grid inside linearlayout_buttons, a spinner switches pages, and two control rows
 * drive the player. Each action is checked twice: through the toast the app shows, and through the
 * server object's recorded state, read under its lock. A preference decides whether the control
 * rows sit above or below the grid, and the settings screen can change it while the app runs.
 * Refusals cover an old server version, a user without the desk right, and rights the phone loaded
 * at login.
 */
package cn.velvevik.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongDeskTest extends AppTestSupport {

	private ViewGroup grid() {
		return (ViewGroup) activity.findViewById(R.id.linearlayout_buttons);
	}

	private TextView song(int i) {
		// Song i of the current page is the view with id 1000 + i, found in any of the desk's
		// rows.
		return (TextView) grid().findViewById(1000 + i);
	}

	/** Index in the desk of the row holding the given control button. */
	private int rowOf(int id) {
		// Gives the first row that contains the id, or -1 if none does; the row holding song 0 is
		// found with rowOf(1000).
		for (int i = 0; i < grid().getChildCount(); i++)
			if (((ViewGroup) grid().getChildAt(i)).findViewById(id) != null) return i;
		return -1;
	}

	/** Clicks a view of the desk and waits for the toast that answers it. */
	private void tap(View v, String toast) {
		// Clearing toasts first keeps one left by an earlier tap from satisfying the wait; the
		// failure message holds the toast seen right after the click.
		ShadowToast.reset();
		v.performClick();
		waitFor("toast " + toast + " (" + ShadowToast.getTextOfLatestToast() + ")",
				() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void control(int id, String toast) {
		tap(grid().findViewById(id), toast);
	}

	private void openDesk() {
		click(R.id.buttonMusicDj);
		assertTrue(visible(R.id.layout_dj));
		assertFalse(visible(R.id.layout_main));
	}

	@Test
	public void deskListsPagesRequestsSongsChangesPageAndControlsPlayer() {
		login();
		openDesk();
		Spinner pages = (Spinner) activity.findViewById(R.id.music_spinner);
		assertEquals(3, pages.getAdapter().getCount());
		// Page names and song labels end in a space.
		assertEquals("经典老歌 ", pages.getAdapter().getItem(1));
		assertEquals("小幸运 ", song(0).getText().toString());
		// Slot 2 of page 0 is unset: it reads 未设置, cannot be tapped and is drawn in another color;
		// slot 3 still shows and slot 4 is hidden.
		assertEquals("未设置", song(2).getText().toString());
		assertFalse(song(2).isEnabled() || song(2).isClickable());
		assertTrue(song(2).getCurrentTextColor() != song(0).getCurrentTextColor());
		assertEquals(View.VISIBLE, song(3).getVisibility());
		assertEquals(View.GONE, song(4).getVisibility());

		// The server records the requested name without the trailing space.
		tap(song(1), "平凡之路 :点播成功!");
		synchronized (server) {
			assertEquals(List.of("平凡之路"), server.requestedSongs);
		}

		pages.setSelection(2);
		// Selecting page 2 reloads the grid; the wait ends once slot 0 shows that page's first
		// song, and deskPage confirms which page was requested.
		waitFor("page 2 drawn", () -> song(0).getText().toString().equals("两只老虎 "));
		synchronized (server) {
			assertEquals(2, server.deskPage);
		}
		assertEquals("未设置", song(1).getText().toString());
		assertFalse(song(1).isEnabled() || song(1).isClickable());
		assertTrue(song(1).getCurrentTextColor() != song(0).getCurrentTextColor());
		assertEquals(View.VISIBLE, song(2).getVisibility());
		assertEquals(View.GONE, song(3).getVisibility());

		// with 底部按钮 off the two control rows come first, above the grid
		assertEquals(0, rowOf(R.id.buttonPlay));
		assertEquals(1, rowOf(R.id.buttonStop));
		assertEquals(2, rowOf(1000));
		playOnServer(0);
		control(R.id.buttonNext, "后一曲命令已发送[当前音量:50%]");
		synchronized (server) {
			assertEquals("下课铃", server.nowPlaying);
		}
		// Next then previous lands on 上课铃 again, and play/pause on a playing track pauses it.
		control(R.id.buttonPrev, "前一曲命令已发送[当前音量:50%]");
		control(R.id.buttonPlay, "音乐已经暂停播放!");
		synchronized (server) {
			assertEquals("上课铃", server.nowPlaying);
			assertTrue(server.paused);
		}
		// Each player toast ends with the volume the app reports; the volume steps move it from 50
		// to 60 and back.
		control(R.id.buttonAddVol, "增大音量命令已发送[当前音量:60%]");
		control(R.id.buttonSubVol, "减小音量命令已发送[当前音量:50%]");
		control(R.id.buttonStop, "停止播放命令已发送[当前音量:50%]");
		synchronized (server) {
			assertNull(server.nowPlaying);
		}

		// Back on the desk returns to the main layout instead of leaving the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(visible(R.id.layout_main));
		assertFalse(visible(R.id.layout_dj));
	}

	@Test
	public void bottomButtonsSettingPutsControlRowsBelowTheGrid() {
		prefs().edit().putBoolean("BtBottom", true).commit();
		login();
		openDesk();
		// With BtBottom stored as true the grid comes first and fills rows 0 to 39, so play is in
		// row 40 and stop in row 41.
		assertEquals(0, rowOf(1000));
		assertEquals(40, rowOf(R.id.buttonPlay));
		assertEquals(41, rowOf(R.id.buttonStop));
		control(R.id.buttonAddVol, "增大音量命令已发送[当前音量:60%]");
		synchronized (server) {
			assertEquals(60, server.volume);
		}

		// the settings screen's switch turned off, then on again, and handed back
		for (boolean on : new boolean[] {false, true}) {
			RoboMenu menu = new RoboMenu(activity);
			activity.onPrepareOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++)
				if ("软件设置".contentEquals(menu.getItem(i).getTitle())) activity.onOptionsItemSelected(menu.getItem(i));
			ShadowActivity.IntentForResult setup = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(SetupActivity.class.getName(), setup.intent.getComponent().getClassName());
			// The intent must carry the current setting. When on is false, BtBottom is still true;
			// because the default passed equals on, a missing extra would fail the check.
			assertEquals(!on, setup.intent.getBooleanExtra("BtBottom", on));
			SetupActivity settings = Robolectric.buildActivity(SetupActivity.class, setup.intent).setup().get();
			// Toggling the switch and pressing Back returns the flipped value, which receiveResult
			// hands to the desk: off puts the controls in rows 0 and 1, on puts them back in 40
			// and 41.
			settings.findViewById(R.id.switch1).performClick();
			settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(settings.isFinishing());
			shadowOf(activity).receiveResult(setup.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
			idle();
			assertEquals(on ? 40 : 0, rowOf(R.id.buttonPlay));
			assertEquals(on ? 41 : 1, rowOf(R.id.buttonStop));
		}
		// The desk still sends commands after being rebuilt twice.
		control(R.id.buttonSubVol, "减小音量命令已发送[当前音量:50%]");
	}

	@Test
	public void deskRefusesOldBellSystem() {
		synchronized (server) {
			// Opening the desk with this version toasts the refusal, and the main screen stays.
			server.version = 950;
		}
		login();
		click(R.id.buttonMusicDj);
		assertEquals("铃声系统版本过低，不支持远程点歌!", ShadowToast.getTextOfLatestToast());
		assertFalse(visible(R.id.layout_dj));
	}

	@Test
	public void deskRefusesUserWithoutDeskRight() {
		synchronized (server) {
			// With the desk right withdrawn on the server, the refusal goes to the status log and
			// the desk stays hidden.
			server.deskAllowed = false;
		}
		login();
		click(R.id.buttonMusicDj);
		assertTrue(log().contains("您没有权限进行此操作!"));
		assertFalse(visible(R.id.layout_dj));
	}

	@Test
	public void deskReportsFailuresAndMissingRights() {
		synchronized (server) {
			server.rights[7] = 0;	// play/pause, previous, next, stop
		}
		login();
		openDesk();
		synchronized (server) {	// the PC would now allow it: only the phone's copy of the rights refuses
			server.rights[7] = 1;
			server.nowPlaying = "上课铃";
			server.playingPlayer = 0;
			server.playUntil = System.currentTimeMillis() + 60000;
		}
		// The phone still holds the rights from login, so play/pause is refused locally and
		// nothing is paused; volume is not covered by that right and goes through.
		control(R.id.buttonPlay, "您没有权限进行此操作!");
		control(R.id.buttonAddVol, "增大音量命令已发送[当前音量:60%]");
		synchronized (server) {
			assertFalse(server.paused);
		}

		synchronized (server) {
			server.deskSongs.get(0).set(1, "");	// removed on the PC after the phone loaded the page
		}
		// The phone still shows the song, so the tap is sent and the server's refusal becomes the
		// failure toast.
		tap(song(1), "平凡之路 :点播失败!");
		synchronized (server) {
			server.deskAllowed = false;
		}
		// With the desk right withdrawn, a song tap and a page change are both refused: no request
		// is recorded, the server's page stays 0, and the grid keeps page 0's songs.
		tap(song(0), "您没有权限进行此操作!");
		ShadowToast.reset();
		((Spinner) activity.findViewById(R.id.music_spinner)).setSelection(1);
		waitFor("refusal", () -> "您没有权限进行此操作!".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server) {
			assertTrue(server.requestedSongs.isEmpty());
			assertEquals(0, server.deskPage);
		}
		assertEquals("小幸运 ", song(0).getText().toString());
	}
}
