/*
 * Exercises the main screen's MP3 recording dialog and its 上传文件 file browser under Robolectric
 * against the test's BellServer, and checks each upload by the server's lists, its timed items and
 * the bytes it wrote to dataDir. The record(), pick() and press() helpers drive a dialog and then
 * idle the main looper, so the assertions that follow see the work it posted. browse(), check()
 * and returnTo() must run in that order: browse() stores the started intent in started, and
 * returnTo() hands the browser's result back to the main activity by hand. Server fields are read
 * under the server's own lock, because its client threads change them under that lock.
 */
package cn.velvevik.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Comparator;

import bellserver.BellServer;

/** MP3录音 and 上传文件 on the main screen, with the refused and gated paths of their uploads. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTestSupport {
	/**
	 * The order matters: missingPermissionsAreAskedFor compares this array with the requested one,
	 * and its grant results {0, -1} apply by position, so storage is granted and recording is
	 * denied.
	 */
	static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
	/**
	 * The exact toast the app shows when a chosen time has already passed; both refusal paths
	 * compare against it.
	 */
	static final String PAST = "设定的时间早于当前时间，操作无效!";

	static void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
	}

	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Seconds of the day from now (the app compares times within one day: fails within 90 s of midnight). */
	static int at(int offset) {
		// floorMod wraps the sum into one day. At 08:00:00 (28800), at(-90) is 28710, which is
		// 07:58:30; at 00:00:30, at(-90) is floorMod(-60, 86400) = 86340, which the app would
		// treat as later in the day rather than past.
		return Math.floorMod(LocalTime.now().toSecondOfDay() + offset, 86400);
	}

	/** Opens the MP3 dialog and waits until it shows the recording time. */
	AlertDialog record() {
		click(R.id.buttonMp3Record);
		// A dialog opened before this click could be returned here instead, so the title check
		// makes sure it is the recording dialog.
		AlertDialog d = latest();
		assertEquals("MP3录音", shadowOf(d).getTitle().toString());
		TextView time = d.findViewById(R.id.textViewMsg);
		// Waiting for the timer text, not just for the dialog, means recording has begun, so a
		// call to recording() right after this finds the new file.
		waitFor("recording time", () -> time.getText().toString().startsWith("时间 00:0"));
		return d;
	}

	/** The recording being written: the newest MP3 in external storage. */
	static File recording() {
		// Each test leaves several recordings in the folder (only cancelled ones are deleted), so
		// the one just started is picked as the newest. get() throws if there is no MP3 at all.
		return Arrays.stream(Environment.getExternalStorageDirectory().listFiles((d, n) -> n.endsWith(".mp3")))
				.max(Comparator.comparingLong(File::lastModified)).get();
	}

	static void press(Dialog d, int id) {
		press(d.findViewById(id));
	}

	static void press(View v) {
		v.performClick();
		// The idle lets dialogs, toasts and log lines posted by the click appear before the caller
		// asserts on them.
		idle();
	}

	/** Scrolls the latest time dialog's pickers to the given second of the day and presses 确定. */
	static void pick(int secs) {
		AlertDialog d = latest();
		// This relies on the time dialog's layout: its custom view holds one group whose children
		// 0, 2 and 4 are the hour, minute and second pickers.
		ViewGroup picker = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
		// For example, 30630 seconds gives {8, 30, 30}, which is 08:30:30. The % 24 changes
		// nothing for the values that at() returns, which stay below 86400.
		int[] v = {secs / 3600 % 24, secs / 60 % 60, secs % 60};
		for (int i = 0; i < 3; i++)
			((NumberPicker) picker.getChildAt(2 * i)).setValue(v[i]);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	void assertStored(File f) throws Exception {
		// The server writes each upload under its own name in dataDir, so the local file and the
		// stored file must match byte for byte.
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(dataDir, f.getName()).toPath()));
	}

	@Test
	public void mp3RecordingIsCancelledInsertedAddedOrDelayed() throws Exception {
		grant();
		login();
		AlertDialog d = record();
		File cancelled = recording();
		// Cancelling must delete the half-written recording. This also keeps it from being taken
		// as the newest file later on.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(cancelled.exists());

		press(d = record(), R.id.button_insert);
		File f = recording();
		assertFalse(d.isShowing());
		waitForLog("音乐文件上传成功，已开始插播！");
		synchronized (server) {
			// nowPlaying is set only by the server's play(), which an upload reaches with the
			// play-now mode, so this proves the insert actually started playback.
			assertEquals(f.getName(), server.nowPlaying);
		}
		assertStored(f);

		press(record(), R.id.button_add);
		waitForLog("音乐文件上传成功，已添加到播放列表！");
		String added = recording().getName();
		synchronized (server) {
			assertTrue(server.playQueue.contains(added));
		}

		press(record(), R.id.button_delay);
		// Thirty seconds ahead is late enough not to be refused as past and early enough to fall
		// on today's schedule.
		int secs = at(30);
		pick(secs);
		waitForLog("音乐文件上传成功，添加到临时作息项！");
		synchronized (server) {
			BellServer.Item item = server.timed.get(server.timed.size() - 1);
			assertEquals(recording().getName(), item.title);
			assertEquals(secs, item.time);
			// Three uploads are counted: insert, add and delay. The cancelled recording never
			// reaches the server.
			assertEquals(3, server.uploads.size());
		}
	}

	/**
	 * Only the list's child views are read, which are the rows laid out on screen, not every
	 * adapter item. Each row comes out as "name detail;".
	 */
	static String rows(ListView list) {
		idle();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			s.append(((TextView) row.findViewById(R.id.file_name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.file_detail)).getText()).append(';');
		}
		return s.toString();
	}

	/**
	 * This is set by browse() and read by returnTo() to answer the same request.
	 */
	ShadowActivity.IntentForResult started;

	/** Starts the browser from 上传文件, as MainActivity asked for it. */
	OpenFileActivity browse() {
		click(R.id.buttonUploadRecord);
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, started.requestCode);
		// The browser is built from the intent the main activity asked to start, because nothing
		// launches it on its own under Robolectric.
		return Robolectric.buildActivity(OpenFileActivity.class, started.intent).setup().get();
	}

	void check(OpenFileActivity browser, String name) {
		ListView list = browser.findViewById(R.id.of_lv);
		idle();
		list.getChildAt(shadowOf(list).findIndexOfItemContainingText(name)).findViewById(R.id.file_check).performClick();
		idle();
		// The toolbar appears once a file is checked, and its buttons are the ones pressed next.
		assertTrue(browser.findViewById(R.id.linearLayout_Toolbar).isShown());
	}

	void returnTo(OpenFileActivity browser) {
		assertTrue(browser.isFinishing());
		ShadowActivity b = shadowOf(browser);
		// The browser's result code and intent are delivered to the main activity by hand, as if
		// the system had returned them.
		shadowOf(activity).receiveResult(started.intent, b.getResultCode(), b.getResultIntent());
		idle();
	}

	/** The only test that opens OpenFileActivity: its root folder is static, fixed at first use. */
	@Test
	public void fileChosenInBrowserIsUploaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory(), dir = new File(root, "音乐"), song = new File(dir, "歌.mp3");
		dir.mkdirs();
		// With 2500 seeded random bytes, both the content and the listed size are fixed: 2500 /
		// 1024 = 2.44 KB, which is the row checked below.
		byte[] bytes = new byte[2500];
		new java.util.Random(7).nextBytes(bytes);
		Files.write(song.toPath(), bytes);
		// A non-MP3 file of the same size must not be listed, and the exact row string below
		// checks that.
		Files.write(new File(dir, "说明.txt").toPath(), bytes);
		grant();
		login();
		OpenFileActivity browser = browse();
		ListView list = browser.findViewById(R.id.of_lv);
		assertTrue(rows(list).contains("音乐 目录;"));
		shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("音乐"));
		// The folder shows a parent row first and then only the MP3 file.
		assertEquals(".. 上一级;歌.mp3 2.44 KB;", rows(list));
		// The parent row leads back to the root, which the title shows as its path. The back key
		// then does the same after re-entering 音乐.
		shadowOf(list).performItemClick(0);
		assertEquals(root.getPath(), browser.getTitle().toString());
		shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("音乐"));
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(rows(list).contains("音乐 目录;"));
		shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("音乐"));
		check(browser, "歌.mp3");

		press(browser.findViewById(R.id.time_button));
		// A refused time only shows a toast; the browser stays open, so the time button can be
		// used again.
		pick(at(-90));
		assertEquals(PAST, ShadowToast.getTextOfLatestToast());
		assertFalse(browser.isFinishing());
		press(browser.findViewById(R.id.time_button));
		int secs = at(30);
		pick(secs);
		returnTo(browser);
		waitForLog("音乐文件上传成功，添加到临时作息项！");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The upload progress dialog must reach 100 and close once the server has taken the file.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		synchronized (server) {
			BellServer.Item item = server.timed.get(server.timed.size() - 1);
			assertEquals("歌.mp3", item.title);
			assertEquals(secs, item.time);
		}
		assertStored(song);

		check(browser = browse(), "歌.mp3");
		press(browser.findViewById(R.id.onlyup_button));
		returnTo(browser);
		waitForLog("音乐文件上传成功，仅上传不播放！");
		synchronized (server) {
			// The same name is uploaded twice. The server records both uploads but keeps only one
			// entry in its music list.
			assertEquals(Arrays.asList("歌.mp3", "歌.mp3"), server.uploads);
			assertTrue(server.music.contains("歌.mp3"));
		}
		click(R.id.buttonYM);
		ListView music = latest().getListView();
		// The server appends new files at the end of its music list, so the uploaded song is the
		// last item of the 音乐 list dialog.
		assertEquals("歌.mp3", ((ListItem) music.getAdapter().getItem(music.getCount() - 1)).text.trim());
		latest().dismiss();

		// the folder browsed last is deleted: the next open closes once, then starts at the root
		Files.delete(song.toPath());
		Files.delete(new File(dir, "说明.txt").toPath());
		Files.delete(dir.toPath());
		assertTrue(browse().isFinishing());
		assertEquals(root.getPath(), browse().getTitle().toString());
	}

	@Test
	public void missingPermissionsAreAskedFor() {
		login();
		click(R.id.buttonMp3Record);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(300, asked.requestCode);
		assertArrayEquals(PERMS, asked.requestedPermissions);
		// 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED: storage is granted and recording
		// is denied, which must stop the MP3 job.
		activity.onRequestPermissionsResult(300, PERMS, new int[] {0, -1});
		waitForLog("获取权限失败，无法开始MP3录音！");
		click(R.id.buttonUploadRecord);
		asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(302, asked.requestCode);
		activity.onRequestPermissionsResult(302, asked.requestedPermissions, new int[] {-1});
		waitForLog("获取磁盘权限失败，无法上传文件！");
		// Robolectric records each permission request as a started activity. Draining them and
		// checking their action proves that no browser was started after the refusals.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;)
			assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", i.getAction());

		grant();
		// Once both permissions are granted, answering request 300 again opens the recording
		// dialog without another click.
		activity.onRequestPermissionsResult(300, PERMS, new int[] {0, 0});
		AlertDialog d = latest();
		assertEquals("MP3录音", shadowOf(d).getTitle().toString());
		// A delayed upload set in the past is refused and sends nothing.
		press(d, R.id.button_delay);
		pick(at(-90));
		assertEquals(PAST, ShadowToast.getTextOfLatestToast());
		idle();
		synchronized (server) {
			assertTrue(server.uploads.isEmpty());
		}
	}

	@Test
	public void uploadsRefusedByTheServerSayWhyAndCommandsStillGo() throws Exception {
		// Below 960, the server answers repeated version requests with the list-1 checksum, and
		// with this version the dialog offers no delayed upload, as the next line checks.
		server.version = 950;
		grant();
		login();
		AlertDialog d = record();
		assertEquals(View.GONE, d.findViewById(R.id.button_delay).getVisibility());
		synchronized (server) {
			// Index 11 of rights guards opcodes 0x1D and 74, the two upload requests, so the
			// server answers the upload with -3.
			server.rights[11] = 0;
		}
		press(d, R.id.button_insert);
		waitForLog("您没有权限进行此操作!");
		synchronized (server) {
			server.rights[11] = 1;
			// A free user gets -4 from the server for the upload, which the app reports with its
			// own message.
			server.freeUsers.add(USER);
		}
		press(record(), R.id.button_add);
		waitForLog("免费用户不能进行该操作!");
		synchronized (server) {
			server.freeUsers.remove(USER);
		}
		d = record();
		// A directory with the recording's name makes the server's FileOutputStream fail, so the
		// upload is answered with -1.
		new File(dataDir, recording().getName()).mkdir();
		press(d, R.id.button_insert);
		waitForLog("服务端文件创建失败,上传失败!");
		// After three refused uploads, the same connection must still carry an ordinary command
		// through to the server.
		click(R.id.buttonMaxVol);
		waitFor("max volume", () -> {
			synchronized (server) {
				return server.volume == 100;
			}
		});
		synchronized (server) {
			// A refused upload returns before the server records it, so none of the three appears
			// here.
			assertTrue(server.uploads.isEmpty());
		}
	}

	@Test
	public void uploadRightAtZeroRefusesBothJobs() {
		// This is set before login, when no client thread is touching the server yet, so the app
		// sees the refused right from its first connection.
		server.rights[11] = 0;
		grant();
		login();
		AlertDialog before = latest();
		click(R.id.buttonMp3Record);
		waitForLog("您没有权限进行此操作!");
		click(R.id.buttonUploadRecord);
		// The same dialog is still the latest and no activity was started, so the file browser
		// never opened.
		assertSame(before, latest());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The split with limit -1 keeps trailing empty pieces, so the number of pieces minus 1
		// counts the messages even when the log ends with one. For example, "a M b M" splits into
		// 3 pieces, which is 2 messages.
		assertEquals(2, log().split("您没有权限进行此操作!", -1).length - 1);
	}
}
