/*
 * Drives RecorderActivity and TalkbackActivity under Robolectric after a login against the test
 * server, checking the rows, toasts and uploaded bytes each user action produces. Each test opens
 * a screen by intent through open and start, which replace screen and screenController. recorded
 * writes the bytes the microphone would produce into the file the recorder uses. The buttons,
 * touches and dialogs then make the screen send that file, and stored waits until the server holds
 * the upload. Reads of server fields happen under its monitor because its threads change them
 * while the test runs. The static RecorderActivity.recordings list is reset before every test.
 */
package cn.velvevik.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** RecorderActivity and TalkbackActivity, opened after MainActivity logged in, uploading over its connection. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest extends AppTestSupport {
	/**
	 * Name the server stores an upload under: the row title plus ".m4a", so the row 录音01 arrives
	 * as this name.
	 */
	static final String CLIP = "录音01.m4a";
	/**
	 * Replaced by every start call, so after a screen switch the helpers act on the newly started
	 * activity.
	 */
	Activity screen;
	ActivityController<? extends Activity> screenController;

	@Before
	public void newProcess() {
		// The shared list starts empty in a new process; the device's player decodes any recording.
		RecorderActivity.recordings = new ArrayList<>();
		// Gives every data source a 2000 ms duration and no preparation delay, so the play buttons
		// can start the recorded files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	/** Logs in, then opens the screen by intent with the player list MainActivity shows. */
	void open(String user, Class<? extends Activity> type, boolean autoRecord) {
		// Only USER uses PASSWORD; any other name logs in with "free1", which the free-user test
		// relies on.
		loginAs(user, user.equals(USER) ? PASSWORD : "free1");
		start(intent(type, autoRecord));
	}

	Intent intent(Class<? extends Activity> type, boolean autoRecord) {
		// PlayerSum is the player count minus one, e.g. 1 for two players. AutoRecorder true makes
		// the screen start recording on open, as the tests with true assert.
		return new Intent(RuntimeEnvironment.getApplication(), type)
				.putStringArrayListExtra("PlayerName", new ArrayList<>(server.players))
				.putExtra("PlayerSum", server.players.size() - 1).putExtra("AutoRecorder", autoRecord);
	}

	void start(Intent intent) {
		try {
			// Resolving the class from the intent's component lets intents captured with
			// getNextStartedActivity be started the same way; setup runs the activity through
			// create, start and resume.
			screenController = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup();
			screen = screenController.get();
		} catch (ClassNotFoundException e) {
			// Turns a class lookup failure into a test failure instead of a checked exception.
			throw new AssertionError(e);
		}
		idle();
	}

	String label(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void tap(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	/** Picks an entry of the screen's options menu as the user does. */
	void menu(int id, String title) {
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		// Checking the title first makes the test fail loudly if the menu ids move to other
		// entries.
		assertEquals(title, toolbar.getMenu().findItem(id).getTitle().toString());
		toolbar.getMenu().performIdentifierAction(id, 0);
		idle();
	}

	void touch(int action, float y) {
		// Only y varies: TalkbackActivity treats a release at y 50 after a press at 400 as a
		// slide-up cancel, and one at 390 as a normal release.
		screen.findViewById(R.id.recorderButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, y, 0));
		idle();
	}

	/** Row n of the recordings list, once the list shows it. */
	View row(int n) {
		ListView list = screen.findViewById(R.id.recorder_lv);
		// Rows appear after adapter work, so this waits until child n exists; n indexes visible
		// children, not adapter positions.
		waitFor("row " + n, () -> list.getChildCount() > n);
		return list.getChildAt(n);
	}

	String rowText(int n, int id) {
		return ((TextView) row(n).findViewById(id)).getText().toString();
	}

	/** What the device's microphone would have written into the recorder's file. */
	byte[] recorded(String name, int size) throws Exception {
		byte[] audio = new byte[size];
		// The value i * 7 truncated to a byte gives a varying pattern, e.g. i = 37 gives 259,
		// stored as 3, so a lost or reordered piece fails assertArrayEquals.
		for (int i = 0; i < size; i++)
			audio[i] = (byte) (i * 7);
		// Same location the tests delete from to make a row's file vanish before its upload.
		Files.write(new File(Environment.getExternalStorageDirectory(), name + ".m4a").toPath(), audio);
		return audio;
	}

	/** Holds the talk button while the device records the given bytes, then releases it. */
	byte[] talk(String name, int size) throws Exception {
		// The press must come first so recording is running when the file is written; the release
		// then stops it and starts the upload.
		touch(MotionEvent.ACTION_DOWN, 400);
		byte[] audio = recorded(name, size);
		touch(MotionEvent.ACTION_UP, 400);
		return audio;
	}

	/** Opens the upload dialog of row n and confirms it with a radio button checked. */
	AlertDialog uploadDialog(int n, int radio) {
		row(n).findViewById(R.id.imageButtonUpload).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the radio button before the positive button picks the upload mode the dialog
		// sends.
		dialog.findViewById(radio).performClick();
		return dialog;
	}

	void upload(int n, int radio) {
		uploadDialog(n, radio).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	void serverHas(String what, BooleanSupplier condition) {
		waitFor(what, () -> {
			// Holds the server's monitor while the condition reads its fields, like the
			// synchronized blocks the tests use when changing them.
			synchronized (server) {
				return condition.getAsBoolean();
			}
		});
	}

	void toast(String text) {
		// Only the latest toast counts, so an older toast with the same text is not mistaken for
		// the awaited one.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until the stand-in has stored the upload, forgets it there, and gives its bytes. */
	byte[] stored(String name) throws Exception {
		// remove returns true only once an upload of that name is recorded, and drops it, so a
		// second stored call for the same name waits for a fresh upload.
		serverHas(name + " uploaded", () -> server.uploads.remove(name));
		return Files.readAllBytes(new File(dataDir, name).toPath());
	}

	@Test
	public void recorderRecordsPausesResumesStopsAndPlays() throws Exception {
		open(USER, RecorderActivity.class, false);
		tap(R.id.recorderButton);
		// Stopping without any written file leaves the list empty, so the next recording becomes
		// row 0.
		tap(R.id.stopButton);	// nothing was recorded: no row
		tap(R.id.recorderButton);
		assertEquals("录音中", label(R.id.textViewTitle));
		SystemClock.sleep(1000);
		// While recording the time label carries a fraction after the seconds; the list row at 176
		// shows only "00:01".
		waitFor("elapsed time", () -> label(R.id.textViewTime).startsWith("00:01."));
		tap(R.id.pauseButton);
		assertEquals("暂停中", label(R.id.textViewTitle));
		tap(R.id.pauseButton);
		assertEquals("录音中", label(R.id.textViewTitle));
		recorded("录音01", 100);
		tap(R.id.stopButton);
		assertTrue(screen.findViewById(R.id.recorderButton).isShown());
		assertEquals("录音01", rowText(0, R.id.textViewTitle));
		assertEquals("00:01", rowText(0, R.id.textViewTime));
		tap(R.id.recorderButton);
		recorded("录音02", 100);
		tap(R.id.stopButton);
		assertEquals("录音02", rowText(1, R.id.textViewTitle));

		View play = row(0).findViewById(R.id.imageButtonPlay), stop = row(0).findViewById(R.id.imageButtonStop);
		play.performClick();
		assertTrue(stop.isShown() && !play.isShown());
		// Starting row 1 resets row 0's buttons, so only one recording plays at a time.
		row(1).findViewById(R.id.imageButtonPlay).performClick();	// stops the other one
		assertTrue(play.isShown() && !stop.isShown());
		row(1).findViewById(R.id.imageButtonStop).performClick();
		assertTrue(row(1).findViewById(R.id.imageButtonPlay).isShown());
	}

	@Test
	public void recorderUploadsWithEachModeOfTheDialog() throws Exception {
		open(USER, RecorderActivity.class, true);	// records at once
		assertEquals("录音中", label(R.id.textViewTitle));
		// With 1000-byte pieces, these 2500 bytes go as 1000, 1000 and 500.
		byte[] audio = recorded("录音01", 2500);
		tap(R.id.stopButton);
		upload(0, R.id.radioButtonAppend);
		assertArrayEquals(audio, stored(CLIP));	// 0x1D: 1000-byte pieces
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor("progress closed", () -> !progress.isShowing());
		// The progress dialog reaches 100 before it closes.
		assertEquals(100, progress.getProgress());
		upload(0, R.id.radioButtonInsert);
		stored(CLIP);
		upload(0, R.id.radioButtonOnlyUp);
		stored(CLIP);
		AlertDialog dialog = uploadDialog(0, R.id.radioButtonTime);
		assertTrue(dialog.findViewById(R.id.layoutTime).isShown());
		// TimePicker is the package's own class here, since it has a seconds field.
		TimePicker picker = dialog.findViewById(R.id.timePicker1);
		picker.setCurrentHour(21);
		picker.setCurrentMinute(30);
		picker.setCurrentSeconds(15);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		stored(CLIP);
		synchronized (server) {
			assertEquals(1, server.playQueue.size());
			assertEquals(CLIP, server.playQueue.get(0));
			assertEquals(CLIP, server.nowPlaying);
			assertEquals(CLIP, server.timed.get(0).title);
			// Seconds since midnight: 21*3600 + 30*60 + 15 = 77415.
			assertEquals(21 * 3600 + 30 * 60 + 15, server.timed.get(0).time);
		}
	}

	@Test
	public void talkbackUploadsOnReleaseCancelsOnSlideUpAndPlays() throws Exception {
		server.version = 1005;	// opcode 74: blocks of 1024 with acks
		server.ackInterval = 2;	// an ack after every second block
		open(USER, TalkbackActivity.class, true);
		touch(MotionEvent.ACTION_DOWN, 400);
		assertEquals("录音中", label(R.id.textViewTitle));
		recorded("录音01", 100);
		// Released 350 pixels above the press point: the recording is discarded and no row is
		// added.
		touch(MotionEvent.ACTION_UP, 50);	// slid up: cancelled
		assertEquals("对讲已经取消。", ShadowToast.getTextOfLatestToast());
		waitFor("empty list shown", () -> screen.findViewById(R.id.recorder_lv).isShown());
		assertEquals(0, RecorderActivity.recordings.size());

		touch(MotionEvent.ACTION_DOWN, 400);
		byte[] audio = recorded("录音01", 3000);
		// A release 10 pixels above the press still counts as a release, so this recording is kept
		// and sent at once.
		touch(MotionEvent.ACTION_UP, 390);
		assertEquals("录音01", rowText(0, R.id.textViewTitle));
		assertArrayEquals(audio, stored(CLIP));
		waitFor("row state", () -> rowText(0, R.id.textViewStatus).equals("上传完成"));
		synchronized (server) {
			assertEquals(CLIP, server.playQueue.get(0));
		}

		row(0).findViewById(R.id.imageButtonPlay).performClick();
		assertTrue(row(0).findViewById(R.id.imageButtonStop).isShown());
		upload(0, R.id.radioButtonInsert);
		stored(CLIP);
		serverHas("insert", () -> CLIP.equals(server.nowPlaying));

		synchronized (server) {
			// With this entry 0 the server refuses the next upload; it is set back to 1 below.
			server.rights[11] = 0;
		}
		// The refusal marks only this row as failed; the next recording must still be sent.
		talk("录音02", 3000);	// refused: its row fails, and the next recording still goes
		toast("您没有权限进行此操作!");
		waitFor("failed row", () -> rowText(1, R.id.textViewStatus).equals("上传失败"));
		synchronized (server) {
			server.rights[11] = 1;
		}
		assertArrayEquals(talk("录音03", 100), stored("录音03.m4a"));
		// Deleting the local file of row 2 makes the later upload of that row find nothing to
		// send; the next recording still arrives whole.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "录音03.m4a").delete());
		upload(2, R.id.radioButtonAppend);	// its file is gone: nothing is sent
		assertArrayEquals(talk("录音04", 100), stored("录音04.m4a"));
	}

	@Test
	public void menusChoosePlayerAndSwitchScreens() {
		open(USER, RecorderActivity.class, false);
		menu(4, "副播放器1");
		assertEquals("副播放器1设置为当前远程播放器", ShadowToast.getTextOfLatestToast());
		serverHas("player 1", () -> server.player == 1);
		menu(1, "对讲模式");
		// The menu starts another activity rather than changing this one, so the test starts the
		// captured intent itself.
		start(shadowOf(screen).getNextStartedActivity());
		assertTrue(screen instanceof TalkbackActivity);
		menu(3, "主播放器");
		assertEquals("主播放器设置为当前远程播放器", ShadowToast.getTextOfLatestToast());
		serverHas("player 0", () -> server.player == 0);
		menu(1, "录音模式");
		assertEquals(RecorderActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Back starts MainActivity and finishes this screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void recorderUploadRefusedShowsWhyAndTheConnectionGoesOn() throws Exception {
		server.version = 1005;
		server.ackInterval = 2;	// an ack after every second block
		open(USER, RecorderActivity.class, true);
		byte[] audio = recorded("录音01", 1500);
		tap(R.id.stopButton);
		upload(0, R.id.radioButtonAppend);
		assertArrayEquals(audio, stored(CLIP));
		synchronized (server) {
			server.rights[11] = 0;
		}
		upload(0, R.id.radioButtonAppend);
		toast("您没有权限进行此操作!");
		synchronized (server) {
			server.rights[11] = 1;
		}
		File blocked = new File(dataDir, CLIP);
		// A directory in place of the file makes the server fail to create it, which brings the
		// creation-failure toast.
		assertTrue(blocked.delete() && blocked.mkdir());	// the stand-in cannot create the file
		upload(0, R.id.radioButtonAppend);
		toast("服务端文件创建失败,上传失败!");
		menu(4, "副播放器1");
		// A player command after both failures still reaches the server, so the connection stays
		// usable.
		serverHas("queue takes commands", () -> server.player == 1);
		assertTrue(blocked.delete());
		upload(0, R.id.radioButtonInsert);
		assertArrayEquals(audio, stored(CLIP));
		tap(R.id.recorderButton);
		recorded("录音02", 100);
		tap(R.id.stopButton);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "录音02.m4a").delete());
		// Row 1's file is gone, so nothing is sent; the upload of row 0 then still arrives.
		upload(1, R.id.radioButtonAppend);	// its file is gone: nothing is sent
		upload(0, R.id.radioButtonAppend);
		stored(CLIP);
	}

	@Test
	public void recorderSentToTheBackgroundKeepsItsRecording() throws Exception {
		open(USER, RecorderActivity.class, true);	// records at once
		recorded("录音01", 100);
		SystemClock.sleep(1000);
		waitFor("elapsed time", () -> label(R.id.textViewTime).startsWith("00:01."));
		screenController.pause().stop();
		// Real time passes while stopped; the label still reading 00:01 shows the clock did not
		// run.
		Thread.sleep(300);
		idle();
		assertTrue(label(R.id.textViewTime).startsWith("00:01."));	// the clock stopped too
		// With AutoRecorder set, resuming starts a new recording while the first one stays in the
		// list.
		screenController.restart().resume();	// records the next one at once
		recorded("录音02", 100);
		tap(R.id.stopButton);
		assertEquals("录音01", rowText(0, R.id.textViewTitle));
		assertEquals("录音02", rowText(1, R.id.textViewTitle));
	}

	@Test
	public void recycledRowsShowTheirOwnRecordingsState() {
		for (int n = 1; n <= 30; n++) {	// made before: the first half uploaded, the rest waiting
			Recording recording = new Recording();
			recording.name = String.format("录音%02d", n);
			// State 2 shows 上传完成 and 0 shows 等待上传, matching the check in
			// scrolledRowsShowTheirState; the names run 录音01 to 录音30.
			recording.state = n <= 15 ? 2 : 0;
			RecorderActivity.recordings.add(recording);
		}
		open(USER, RecorderActivity.class, false);
		scrolledRowsShowTheirState();
		menu(1, "对讲模式");
		start(shadowOf(screen).getNextStartedActivity());
		scrolledRowsShowTheirState();
	}

	/** Scrolls to the end and back to the middle, where the rows of the first ones come back. */
	void scrolledRowsShowTheirState() {
		ListView list = screen.findViewById(R.id.recorder_lv);
		// Waits for the list to fill before scrolling, so setSelection has rows to act on.
		row(0);
		// Scrolling to the end and back makes the list reuse row views that showed other
		// recordings.
		list.setSelection(29);
		waitFor("last row", () -> list.getLastVisiblePosition() == 29);
		list.setSelection(15);
		waitFor("middle row", () -> list.getFirstVisiblePosition() == 15);
		// Child n is adapter position first + n; with 15 first, child 0 is 录音16, made with state
		// 0.
		for (int n = 0; n < list.getChildCount(); n++)
			assertEquals(list.getFirstVisiblePosition() + n < 15 ? "上传完成" : "等待上传", rowText(n, R.id.textViewStatus));
	}

	@Test
	public void closedTalkbackUploadsNoLaterRecording() throws Exception {
		open(USER, TalkbackActivity.class, true);
		talk("录音01", 100);
		stored(CLIP);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The talkback screen is destroyed before a new RecorderActivity starts without
		// auto-record.
		screenController.pause().stop().destroy();
		start(intent(RecorderActivity.class, false));
		tap(R.id.recorderButton);
		recorded("录音02", 100);
		tap(R.id.stopButton);
		Thread.sleep(500);	// a timer left running by the closed screen would have sent it by now
		synchronized (server) {
			// The first upload was already removed by stored at 369, so any entry here came from
			// the second recording.
			assertTrue(server.uploads.isEmpty());
		}
	}

	@Test
	public void talkbackUploadRefusedToFreeUserAndTheQueueGoesOn() throws Exception {
		open("free", TalkbackActivity.class, true);
		touch(MotionEvent.ACTION_DOWN, 400);
		recorded("录音01", 500);
		touch(MotionEvent.ACTION_UP, 400);
		// The free account logs in with "free1" through open, and the server refuses the talkback
		// upload.
		toast("免费用户不能进行该操作!");
		menu(4, "副播放器1");
		// A later player command still takes effect and no upload was stored.
		serverHas("queue takes commands", () -> server.player == 1 && server.uploads.isEmpty());
	}
}
