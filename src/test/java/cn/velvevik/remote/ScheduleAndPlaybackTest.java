/*
 * Drives MainActivity after a login against the test server: the schedule menu and weekday view,
 * the track and music dialogs, the player keys, the now-playing status, setting the remote time,
 * the sunny/rainy toggle, restart and shutdown, and refusals from missing rights. Most steps click
 * a button, pick dialog entries, then wait for the newest log line, which is the first of the
 * log's "\r\n"-separated lines. state and the synchronized blocks read server fields under its
 * monitor because its threads change them. requests[op] counts the requests received per opcode,
 * which proves what was sent or held back.
 */
package cn.velvevik.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.Supplier;

/** 作息表 menu and view, tracks and remote music, the player keys, 当前播放, 设置时间, 晴雨 and 重启关机. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleAndPlaybackTest extends AppTestSupport {
	static final String DENIED = "您没有权限进行此操作!";

	@Override
	protected Properties serverSettings() throws Exception {
		// Adds two 64-byte files to the server's data directory on top of the base settings; the
		// music test later deletes one of them.
		Properties p = super.serverSettings();
		for (String f : new String[] {"早操.mp3", "晨读.mp3"})
			Files.write(new File(dataDir, f).toPath(), new byte[64]);
		return p;
	}

	<T> T state(Supplier<T> s) {
		// Returns one value read while holding the server's monitor.
		synchronized (server) {
			return s.get();
		}
	}

	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void pickItem(int i) {
		// Clicks item i of the newest alert dialog's list, then lets the resulting work run.
		shadowOf(latest()).clickOnItem(i);
		idle();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	/** Opens the 作息表 menu and picks the given entry. */
	void menu(int i) {
		click(R.id.buttonZxb);
		// Checking the title ensures the pick goes to the 作息表 menu, not another open dialog.
		assertEquals("作息表操作", shadowOf(latest()).getTitle().toString());
		pickItem(i);
	}

	/** Waits for the newest log line to be the given text. */
	void waitForNewest(String line) {
		// The newest line must end with two spaces and the text; the failure message includes the
		// whole log.
		waitFor("newest log line " + line + " (log: " + log() + ")", () -> log().split("\r\n")[0].endsWith("  " + line));
	}

	void clickAndWait(int id, String line) {
		click(id);
		waitForNewest(line);
	}

	int requests(int op) {
		return state(() -> server.requests[op]);
	}

	TextView cell(int row, int column) {
		// Row 0 of tab_week is a header; the data columns are number, time, ring, content and
		// length, as the schedule view test reads them.
		return (TextView) ((TableRow) ((TableLayout) activity.findViewById(R.id.tab_week)).getChildAt(row)).getChildAt(column);
	}

	int shownRows() {
		TableLayout t = (TableLayout) activity.findViewById(R.id.tab_week);
		int n = 0;
		// Starts at 1 to skip the header and counts only visible rows, since a day with fewer
		// entries hides the rest.
		for (int i = 1; i < t.getChildCount(); i++)
			if (t.getChildAt(i).getVisibility() == View.VISIBLE) n++;
		return n;
	}

	/** Resource of the icon the 作息表 menu shows at the given entry. */
	int menuIcon(int i) {
		click(R.id.buttonZxb);
		ListView list = latest().getListView();
		// Builds the row view through the adapter with no recycled view just to read its icon,
		// then dismisses the menu so the next click opens a fresh one.
		ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.item_color_view);
		latest().dismiss();
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Picks a day in the schedule view's spinner and waits until that day is shown. (Robolectric's
	 * setSelection(int) calls the listener itself on top of the spinner's own notice, unlike a device.)
	 */
	void showDay(int day, String firstTime) {
		((Spinner) activity.findViewById(R.id.week_spinner)).setSelection(day, false);
		// A null firstTime means a day without entries, shown by textView_None.
		waitFor("day " + day, () -> firstTime == null ? visible(R.id.textView_None)
				: !visible(R.id.textView_None) && cell(1, 1).getText().toString().equals(firstTime));
	}

	void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void scheduleMenuSwitchesWeekdayShiftsPausesAndResumes() {
		login();
		// getDayOfWeek runs from Monday 1 to Sunday 7, so % 7 makes Sunday 0, matching days[0];
		// other is the next day, e.g. Saturday 6 gives 0.
		int today = LocalDate.now().getDayOfWeek().getValue() % 7, other = (today + 1) % 7;
		String[] days = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
		menu(0);
		assertEquals("作息项切换到", shadowOf(latest()).getTitle().toString());
		pickItem(other);
		waitForNewest("临时切换到" + days[other] + "成功!");
		assertEquals(other, (int) state(() -> server.weekday));
		menu(0);
		pickItem(today);
		waitForNewest("取消切换，回到正常状态!");
		// Picking today again cancels the switch and the server's weekday returns to -1.
		assertEquals(-1, (int) state(() -> server.weekday));

		// 调整时间: 推迟 5, then 提前 (the default) 3, then empty input, then 0 restores
		String[] inputs = {"5", "3", "", "0"};
		// Server shift after each input: "5" with radioButton2 gives 5, "3" with the default gives
		// 5 - 3 = 2, empty input leaves 2 and the log line unchanged, and "0" gives 0.
		int[] shifts = {5, 2, 2, 0};
		String[] lines = {"临时推迟作息表5分钟!", "临时提前作息表3分钟!", "临时提前作息表3分钟!", "恢复作息表时间!"};
		for (int i = 0; i < inputs.length; i++) {
			menu(1);
			AlertDialog d = latest();
			assertEquals("调整作息表时间", shadowOf(d).getTitle().toString());
			((EditText) d.findViewById(R.id.editText1)).setText(inputs[i]);
			if (i == 0) d.findViewById(R.id.radioButton2).performClick();
			press(d, DialogInterface.BUTTON_POSITIVE);
			assertTrue(log().split("\r\n")[0].endsWith(lines[i]));
			int shift = shifts[i];
			waitFor("shift " + shift, () -> state(() -> server.shiftMinutes) == shift);
		}
		// Four inputs, but only three 0x33 requests.
		assertEquals(3, requests(0x33));	// the empty input sent nothing

		// 暂停运行 for the hours and minutes picked in the dialog
		menu(2);
		AlertDialog pause = latest();
		assertEquals("暂停作息表运行？", shadowOf(pause).getTitle().toString());
		pause.findViewById(R.id.imageView_Hour).performClick();
		idle();
		pickItem(2);
		pause.findViewById(R.id.imageView_Minute).performClick();
		idle();
		// Hour item 2 and minute item 30; clearing the minute field then leaves 2 hours, so
		// pauseMinutes is 2 * 60 = 120.
		pickItem(30);
		assertEquals("30", ((TextView) pause.findViewById(R.id.editMinute)).getText().toString());
		((EditText) pause.findViewById(R.id.editMinute)).setText("");	// a cleared field counts as 0
		press(pause, DialogInterface.BUTTON_POSITIVE);
		waitForNewest("作息表将在2小时后恢复自动运行!");
		// The pause line is logged before the resume notice, so it is found with contains, not as
		// the newest line.
		assertTrue(log().contains("作息表暂停运行[晴天模式]!"));
		synchronized (server) {
			assertFalse(server.running);
			assertEquals(120, server.pauseMinutes);
		}
		menu(3);
		waitForNewest("作息表开始运行[晴天模式]!");
		assertTrue(state(() -> server.running));
	}

	@Test
	public void scheduleViewShowsOneDayCachedByChecksumAndRemoteScheduleLoads() {
		login();
		int today = LocalDate.now().getDayOfWeek().getValue() % 7;
		menu(4);
		waitFor("today's table", () -> visible(R.id.textView_None) || shownRows() > 0);
		assertTrue(visible(R.id.layout_week));
		assertFalse(visible(R.id.layout_main));
		assertEquals(today, ((Spinner) activity.findViewById(R.id.week_spinner)).getSelectedItemPosition());
		// Monday to Friday (1 to 5) hold 14 entries; weekend days have none.
		assertEquals(today >= 1 && today <= 5 ? 14 : 0, shownRows());

		showDay(0, null);
		showDay(1, "08:00:00");
		assertEquals(14, shownRows());
		assertEquals("1", cell(1, 0).getText().toString());
		assertEquals("上课铃", cell(1, 2).getText().toString());
		assertEquals("第1节上课", cell(1, 3).getText().toString());
		assertEquals("20秒", cell(1, 4).getText().toString());
		assertEquals("16:35:00", cell(14, 1).getText().toString());
		showDay(0, null);
		int asked = requests(66), loaded = requests(67);
		// Coming back to the day asks for the checksum again (request 66 rises by one) but loads
		// nothing (67 unchanged).
		showDay(1, "08:00:00");	// unchanged checksum: the phone's copy
		assertEquals(asked + 1, requests(66));
		assertEquals(loaded, requests(67));
		back();
		assertTrue(visible(R.id.layout_main));

		// 冬季作息表 (entry 6) loads and gets the selected icon; the view then shows its times
		assertEquals(R.drawable.icon_sel, menuIcon(5));
		menu(6);
		waitForNewest("远程作息表加载成功[晴天模式]!");
		assertEquals(1, (int) state(() -> server.selectedSchedule));
		assertEquals(R.drawable.icon_zxb, menuIcon(5));
		assertEquals(R.drawable.icon_sel, menuIcon(6));
		menu(4);
		showDay(0, null);
		showDay(1, "08:30:00");
		// The view now shows 08:30:00 first for Monday, loaded again rather than from the phone's
		// copy.
		assertTrue(requests(67) > loaded);
	}

	@Test
	public void tracksAndRemoteMusicPlayTheChosenEntry() throws Exception {
		login();
		click(R.id.buttonCY);
		assertEquals("常用曲目播放", shadowOf(latest()).getTitle().toString());
		pickItem(2);
		waitForNewest("常用曲目播放成功!");
		assertEquals("预备铃", state(() -> server.nowPlaying));
		click(R.id.buttonLB);
		assertEquals("列表曲目播放", shadowOf(latest()).getTitle().toString());
		pickItem(1);
		waitForNewest("列表曲目播放成功!");
		assertEquals("运动员进行曲.mp3", state(() -> server.nowPlaying));

		// Music names are read from the server so the expected log lines match its list.
		String first = state(() -> server.music.get(0)), second = state(() -> server.music.get(1));
		click(R.id.buttonYM);
		AlertDialog d = latest();
		pickItem(1);
		// The positive button queues the second entry without changing what is playing.
		press(d, DialogInterface.BUTTON_POSITIVE);	// 添加音乐
		waitForNewest("《" + second + " 》加入播放列表!");
		synchronized (server) {
			assertEquals(second, server.playQueue.get(0));
			assertEquals("运动员进行曲.mp3", server.nowPlaying);
		}
		click(R.id.buttonYM);
		// The negative button plays the first entry at once.
		press(latest(), DialogInterface.BUTTON_NEGATIVE);	// 插播音乐 of the first, the default
		waitForNewest("《" + first + " 》成功插播!");
		assertEquals(first, state(() -> server.nowPlaying));

		assertTrue(new File(dataDir, second).delete());	// gone from the PC since the list was loaded
		click(R.id.buttonYM);
		d = latest();
		pickItem(1);
		press(d, DialogInterface.BUTTON_NEGATIVE);
		// The server answers with the not-found message and keeps the first entry playing.
		waitForNewest("需要播放的音乐不存在或格式有错误!");
		assertEquals(first, state(() -> server.nowPlaying));
	}

	@Test
	public void playerKeysReportTheVolumeTheStandInReturns() {
		login();
		playOnServer(0);
		clickAndWait(R.id.buttonPlay, "音乐已经暂停播放!");
		assertTrue(state(() -> server.paused));
		// Volumes follow each key: 50, then maximum 100, minus to 90, plus to 100, mute to 0.
		clickAndWait(R.id.buttonPlay, "音乐已经开始播放![当前音量:50%]");
		assertFalse(state(() -> server.paused));
		clickAndWait(R.id.buttonNext, "后一曲命令已发送[当前音量:50%]");
		assertEquals("下课铃", state(() -> server.nowPlaying));
		clickAndWait(R.id.buttonPrev, "前一曲命令已发送[当前音量:50%]");
		assertEquals("上课铃", state(() -> server.nowPlaying));
		clickAndWait(R.id.buttonMaxVol, "最大音量已发送[当前音量:100%]");
		clickAndWait(R.id.buttonSubVol, "减小音量命令已发送[当前音量:90%]");
		clickAndWait(R.id.buttonAddVol, "增加音量命令已发送[当前音量:100%]");
		clickAndWait(R.id.buttonMute, "静音命令已发送[当前音量:0%]");
		// The line under the newest must not be the bare mute text.
		assertFalse(log(), log().split("\r\n")[1].endsWith("  静音命令已发送"));	// a result of 0 shows the text once
		assertEquals(0, (int) state(() -> server.volume));
		clickAndWait(R.id.buttonStop, "停止命令已发送[当前音量:0%]");
		assertEquals("停止命令已发送[当前音量:0%]", ShadowToast.getTextOfLatestToast());
		// Stop leaves the server with nothing playing.
		assertNull(state(() -> server.nowPlaying));
	}

	@Test
	public void setTimeMovesTheRemoteClockAndNowPlayingShowsItWithTheNextItemAndCountdown() {
		login();
		click(R.id.buttonSetTime);
		AlertDialog d = latest();
		assertEquals("设置远程时间", shadowOf(d).getTitle().toString());
		((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(2024, 2, 4);	// a Monday
		TimePicker time = d.findViewById(R.id.timePicker1);
		time.setHour(9);
		time.setMinute(0);
		press(d, DialogInterface.BUTTON_POSITIVE);
		// Seconds vary, so only the date, hour and minute are matched.
		waitFor("time set", () -> log().split("\r\n")[0].contains("设置远程时间为:2024年3月4日 09:00:"));
		synchronized (server) {
			assertEquals(LocalDate.of(2024, 3, 4), server.clockSet.toLocalDate());
			assertEquals(9 * 60, server.clockSet.getHour() * 60 + server.clockSet.getMinute());
		}
		waitFor("now-info refresh 2 s later", () -> requests(72) == 2);

		synchronized (server) {
			server.nowPlaying = "眼保健操";
			server.playingPlayer = 0;
			// 9*3600 + 120 seconds shows as 09:02:00; ending 3.5 s from now makes the remaining
			// time read 2 or 3 seconds.
			server.playStart = 9 * 3600 + 120;
			server.playUntil = System.currentTimeMillis() + 3500;
		}
		// Clearing toasts lets the wait below see only the status toast.
		ShadowToast.reset();
		click(R.id.buttonNowPlay);
		waitFor("status toast", () -> ShadowToast.getTextOfLatestToast() != null);
		String status = ShadowToast.getTextOfLatestToast();
		assertTrue(status, status.startsWith("当前远程时间:\n09:0"));
		// The next item comes from Monday's schedule, matching the date set above.
		assertTrue(status, status.endsWith("\n\n当前待播内容:\n09:40:00\n第2节下课 "));

		TextView now = activity.findViewById(R.id.textView_nowinfo);
		waitFor("now-info line", () -> visible(R.id.layout_nowinfo) && now.getText().length() > 0);
		assertTrue(now.getText().toString(), now.getText().toString().matches("09:02:00  眼保健操\\(剩余:[23]秒\\)"));
		int asked = requests(72);
		waitFor("countdown end hides the line", () -> !visible(R.id.layout_nowinfo));
		// When the countdown ends the line hides and another now-info request follows.
		assertTrue(requests(72) > asked);
	}

	@Test
	public void sunnyRainyLabelFollowsTheStandIn() {
		login();
		assertEquals("晴天模式", text(R.id.buttonQinYu));
		clickAndWait(R.id.buttonQinYu, "作息表成功切换到[雨天模式]!");
		assertEquals("雨天模式", text(R.id.buttonQinYu));
		assertFalse(state(() -> server.sunny));
		clickAndWait(R.id.buttonQinYu, "作息表成功切换到[晴天模式]!");
		assertEquals("晴天模式", text(R.id.buttonQinYu));
		assertTrue(state(() -> server.sunny));
	}

	@Test
	public void powerCommandsAreSentAfterConfirmation() {
		login();
		click(R.id.buttonReBoot);
		// Entry 2 asks to restart the software, sends 0x49 and stays on the main screen.
		pickItem(2);
		assertEquals("重启软件", shadowOf(latest()).getTitle().toString());
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		waitForNewest("铃声系统软件已经被重新启动!");
		assertEquals(0x49, (int) state(() -> server.lastPower));
		assertTrue(visible(R.id.layout_main));

		click(R.id.buttonReBoot);
		pickItem(0);
		assertEquals("远程重启", shadowOf(latest()).getTitle().toString());
		// Declining the 远程重启 confirmation sends nothing.
		press(latest(), DialogInterface.BUTTON_NEGATIVE);
		for (int mode = 0; mode < 2; mode++) {
			click(R.id.buttonReBoot);
			pickItem(mode);
			press(latest(), DialogInterface.BUTTON_POSITIVE);
			waitFor("login screen", () -> visible(R.id.layout_login));
			assertEquals(mode == 0 ? "重启指令已发送，现在自动切换到登录界面!" : "关机指令已发送，现在自动切换到登录界面!",
					ShadowToast.getTextOfLatestToast());
			int disconnects = mode + 1;
			waitFor("disconnect", () -> state(() -> server.disconnects) == disconnects);
			// Entry 0 sends 0x29 and entry 1 sends 0x2A; each returns to the login screen, so the
			// server counts 1 then 2 disconnects.
			assertEquals(mode == 0 ? 0x29 : 0x2A, (int) state(() -> server.lastPower));
			if (mode == 0) {
				// Logs in again after the first pass so the shutdown can be sent in the second.
				click(R.id.button_startlogin);
				waitForLog("已连接");
				waitFor("main screen", () -> visible(R.id.layout_main));
			}
		}
	}

	@Test
	public void missingRightsRefuseOnThePcAndOnThePhone() {
		login();
		synchronized (server) {	// the PC refuses what the phone's copy of the rights still allows
			server.rights[0] = 0;
			server.rights[1] = 0;
		}
		clickAndWait(R.id.buttonQinYu, DENIED);
		assertEquals("晴天模式", text(R.id.buttonQinYu));
		menu(0);
		pickItem((LocalDate.now().getDayOfWeek().getValue() + 1) % 7);
		// Splitting with -1 yields one more part than there are matches, so 3 means two refusals.
		waitFor("refusal", () -> log().split(DENIED, -1).length == 3);
		synchronized (server) {
			assertTrue(server.sunny);
			assertEquals(-1, server.weekday);
		}

		// Menu item id 0 returns to the login screen, so the rights below are read again at the
		// next login.
		activity.onOptionsItemSelected(new RoboMenuItem(0));	// 切换账号
		waitFor("login screen", () -> visible(R.id.layout_login));
		synchronized (server) {
			for (int r : new int[] {2, 3, 4, 5, 7, 8, 9, 14}) server.rights[r] = 0;
		}
		click(R.id.button_startlogin);
		waitForLog("已连接");
		waitFor("main screen", () -> visible(R.id.layout_main));
		synchronized (server) {	// only the phone's copy refuses now
			// After the login the server allows everything again, so only the rights the phone
			// received can refuse.
			Arrays.fill(server.rights, 1);
		}
		int[] buttons = {R.id.buttonCY, R.id.buttonLB, R.id.buttonYM, R.id.buttonPlay, R.id.buttonPrev, R.id.buttonNext,
				R.id.buttonStop, R.id.buttonMaxVol, R.id.buttonAddVol, R.id.buttonSubVol, R.id.buttonMute, R.id.buttonSetTime,
				R.id.buttonQinYu, R.id.buttonReBoot};
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			// The count restarts after the login: after button i the log holds i + 1 refusals, so
			// the split gives i + 2 parts.
			assertTrue("button " + i, log().split(DENIED, -1).length == i + 2);
		}
		for (int i : new int[] {0, 1, 2, 3, 6}) menu(i);
		// 14 buttons plus 5 menu entries make 19 refusals, 20 parts.
		assertEquals(buttons.length + 6, log().split(DENIED, -1).length);
		ShadowToast.reset();
		// Waiting for this status toast means any request the refused clicks might have sent would
		// already have arrived.
		click(R.id.buttonNowPlay);	// ungated: answered after anything the refusals might have queued
		waitFor("status toast", () -> ShadowToast.getTextOfLatestToast() != null);
		for (int op : new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 27, 28, 0x23, 0x24, 0x29, 0x2A, 0x2F, 0x33, 0x45, 0x49})
			assertEquals("request " + op, 0, requests(op) - (op == 2 || op == 0x2F ? 1 : 0));
	}

	@Test
	public void oldBellSystemPausesWithoutHoursDialogAndCannotViewSchedule() {
		synchronized (server) {
			// Version 960 is below the levels at which the hours dialog, the schedule view and the
			// now-info requests are used.
			server.version = 960;
		}
		login();
		click(R.id.buttonZxb);
		AlertDialog menu = latest();
		pickItem(2);
		assertSame(menu, latest());	// no hours/minutes dialog
		waitForNewest("作息表暂停运行[晴天模式]!");
		synchronized (server) {
			assertFalse(server.running);
			assertEquals(0, server.pauseMinutes);
			assertEquals(1, server.requests[3]);
			// The pause goes out as request 3 with 0 minutes, and no 0x45 request is made.
			assertEquals(0, server.requests[0x45]);
		}
		menu(4);
		assertEquals("铃声系统版本过低，不能查看作息表信息！", ShadowToast.getTextOfLatestToast());
		assertFalse(visible(R.id.layout_week));
		menu(3);
		waitForNewest("作息表开始运行[晴天模式]!");
		synchronized (server) {
			assertEquals(0, server.requests[66]);
			assertEquals(0, server.requests[72]);	// no now-info below 983
		}
	}

	@Test
	public void resultNamingAnotherPlayerAsksToSwitch() {
		login();
		playOnServer(1);
		String ask = "当前的主播放器没有播放音乐，切换到正在播放的副播放器1吗？";
		click(R.id.buttonNext);
		// The press on the main player makes the app ask whether to switch to 副播放器1.
		waitFor("switch question", () -> latest() != null && ask.equals(shadowOf(latest()).getMessage().toString()));
		press(latest(), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog declined = latest();
		click(R.id.buttonPlay);
		// Declining leaves the server on player 0, and the next key asks again in a new dialog.
		waitFor("switch question again", () -> latest() != declined && ask.equals(shadowOf(latest()).getMessage().toString()));
		assertEquals(0, (int) state(() -> server.player));
		AlertDialog accepted = latest();
		press(accepted, DialogInterface.BUTTON_POSITIVE);
		// Accepting logs the switch and relabels the controls before the server's player field
		// changes.
		assertTrue(log().split("\r\n")[0].endsWith("副播放器1设置为当前远程播放器"));
		assertEquals("副播放器1状态控制:", text(R.id.playerTextView));
		waitFor("player switched", () -> state(() -> server.player) == 1);
		clickAndWait(R.id.buttonNext, "后一曲命令已发送[当前音量:50%]");
		assertEquals("下课铃", state(() -> server.nowPlaying));
		clickAndWait(R.id.buttonStop, "停止命令已发送[当前音量:50%]");
		clickAndWait(R.id.buttonNext, "当前没有播放音乐,命令无效!");
		// With nothing playing on player 1 the next key only logs the invalid-command text and
		// opens no new dialog.
		assertSame(accepted, latest());	// nothing to switch to
	}
}
