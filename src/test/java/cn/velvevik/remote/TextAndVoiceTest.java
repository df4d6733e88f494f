/*
 * Covers the main screen's text box and its four actions: amplifier commands, reading text aloud,
 * timed reading through a time dialog, and real-time voice. Each test logs in, types into
 * editPowerCmd, presses a button, then waits for the status log or the server object's recorded
 * lists, which it reads under the server's lock. The 默认 picker is opened after actions to check
 * which recent texts and presets are kept. Before each test the default time zone is shifted so
 * the local clock reads twelve o'clock, and every AudioRecord is fed a generated tone; both are
 * undone after the test.
 */
package cn.velvevik.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import bellserver.BellServer;

/** 功放, its picker, 朗读, 定时朗读 and 实时语音 on the main screen, with the checks they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TextAndVoiceTest extends AppTestSupport {
	/**
	 * The log line that ends a successful read-aloud, whether immediate or from a timed pick a few
	 * seconds ahead.
	 */
	static final String SPOKEN = "文本内容已成功发送并开始朗读!";
	TimeZone zone;

	/** A device microphone hearing a 440 Hz tone, read in real time; each recording starts anew. */
	static class Tone implements ShadowAudioRecord.AudioRecordSource {
		final int rate;
		/**
		 * Index of the next sample; it keeps counting across reads, so the tone stays continuous
		 * within one recording.
		 */
		long n;

		Tone(int rate) {
			this.rate = rate;
		}

		static short sample(long i, int rate) {
			// A 440 Hz sine at amplitude 8000, computed from the sample index alone, so the
			// encoder check can rebuild exactly the samples the app recorded.
			return (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
		}

		@Override
		public int readInShortArray(short[] pcm, int offset, int size, boolean blocking) {
			for (int i = 0; i < size; i++)
				pcm[offset + i] = sample(n++, rate);
			try {
				// Sleeps as long as those samples last, so reads run at real speed: 320 samples at
				// 16000 Hz sleep 1000 * 320 / 16000 = 20 ms.
				Thread.sleep(1000L * size / rate);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}

	/**
	 * The phone's zone is set so that its clock shows 12:xx: the app compares picked times within
	 * one day, and this keeps every picked time of the tests on the same day whatever the hour.
	 */
	@Before
	public void middayAndMicrophone() {
		zone = TimeZone.getDefault();
		// h is the whole-hour offset that turns the UTC hour into 12, kept within -12..11: UTC 03
		// gives floorMod(21, 24) - 12 = 9, UTC 20 gives floorMod(4, 24) - 12 = -8, and UTC 00
		// gives -12.
		int h = Math.floorMod(12 - LocalTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(h)));
		// The shadow asks for the source at every read: one Tone per recording keeps its phase.
		Map<AudioRecord, Tone> tones = new ConcurrentHashMap<>();
		ShadowAudioRecord.setSourceProvider(r -> tones.computeIfAbsent(r, x -> new Tone(x.getSampleRate())));
	}

	@After
	public void restore() {
		// The default zone is shared by the whole JVM, so the saved zone is restored to keep it
		// from leaking into later tests.
		TimeZone.setDefault(zone);
		ShadowAudioRecord.clearSource();
	}

	/** Seconds of the day from now. */
	static int at(int offset) {
		// Counts seconds from local midnight: at 12:30:00, at(120) is 45000 + 120 = 45120; near
		// noon, offsets of a few minutes stay within 0..86399.
		return LocalTime.now().toSecondOfDay() + offset;
	}

	void type(String text) {
		((EditText) activity.findViewById(R.id.editPowerCmd)).setText(text);
	}

	String box() {
		return text(R.id.editPowerCmd);
	}

	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	void serverHas(String what, BooleanSupplier condition) {
		waitFor(what, () -> {
			synchronized (server) {
				return condition.getAsBoolean();
			}
		});
	}

	/** Text shown by the waiting dialog, which must be the latest dialog. */
	static String waiting() {
		return ((TextView) latest().findViewById(R.id.textView_message)).getText().toString();
	}

	/** Opens 默认 and gives its rows' texts (empty when no dialog opened). */
	List<String> picker() {
		// The latest dialog is noted first: if clicking 默认 shows no new one, the picker did not
		// open and an empty list is returned.
		AlertDialog before = latest();
		click(R.id.buttonDefault);
		List<String> rows = new ArrayList<>();
		if (latest() == before) return rows;
		assertEquals("请选择内容", shadowOf(latest()).getTitle().toString());
		ListAdapter a = latest().getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			rows.add(((ListItem) a.getItem(i)).text);
		return rows;
	}

	void choose(List<String> rows, String row) {
		// Clicks by the row's index in the given list, so that list must come from the picker that
		// is still showing.
		shadowOf(latest()).clickOnItem(rows.indexOf(row));
		idle();
	}

	/** Picks the given second of the day in the latest time dialog and presses 确定. */
	static void pick(int secs) {
		AlertDialog d = latest();
		assertEquals("设定时间", shadowOf(d).getTitle().toString());
		TimePicker picker = (TimePicker) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
		// Splits the seconds of the day: 45120 gives hour 12, minute 752 % 60 = 32 and second 0.
		picker.setCurrentHour(secs / 3600);
		picker.setCurrentMinute(secs / 60 % 60);
		picker.setCurrentSeconds(secs % 60);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void amplifierCommandIsSentAndReported() {
		login();
		type("打开功放");
		click(R.id.buttonPower);
		AlertDialog wait = latest();
		assertEquals("功放操作中，请稍候...", waiting());
		// The waiting dialog must be gone once the success line is logged.
		waitForLog("功放控制运行成功!");
		assertFalse(wait.isShowing());
		synchronized (server) {
			assertEquals(List.of("打开功放"), server.amplifierCommands);
		}
		// After one command, the picker lists it first, then the two default plugin presets, then
		// a row that clears the command history.
		assertEquals(Arrays.asList("打开功放", "插件:天气预报:播报今明天气", "插件:网络校时:默认服务器校时", "清除功放控制记录..."),
				picker());
	}

	@Test
	public void pickerListsRecentEntriesAndPresetsFillsTheBoxAndClearsRecords() {
		prefs().edit().putString("SendPower0", "开功放").putString("SendPower1", "关功放").putString("SendText0", "上课了")
				.putString("PowerString", "插件:天气预报:播报今明天气\n静音").commit();
		login();
		List<String> rows = picker();
		// Order: recent amplifier commands, recent texts, each line of PowerString, then a
		// clearing row for each history that has entries.
		assertEquals(Arrays.asList("开功放", "关功放", "上课了", "插件:天气预报:播报今明天气", "静音", "清除功放控制记录...",
				"清除文本朗读记录..."), rows);
		choose(rows, "静音");
		assertEquals("静音", box());
		choose(rows = picker(), "上课了");
		assertEquals("上课了", box());

		choose(rows = picker(), "清除功放控制记录...");
		AlertDialog confirm = latest();
		assertEquals("真的要清理功放控制记录吗？", shadowOf(confirm).getMessage().toString());
		// Cancelling the confirmation leaves both histories, so the picker is unchanged.
		press(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(rows, picker());
		choose(rows, "清除功放控制记录...");
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("记录已经被清理！", ShadowToast.getTextOfLatestToast());
		rows = picker();
		// Only the text history and its clearing row remain; the presets stay.
		assertEquals(Arrays.asList("上课了", "插件:天气预报:播报今明天气", "静音", "清除文本朗读记录..."), rows);

		choose(rows, "清除文本朗读记录...");
		assertEquals("真的要清理文本朗读记录吗？", shadowOf(latest()).getMessage().toString());
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("插件:天气预报:播报今明天气", "静音"), picker());
		controller.pause().stop().destroy();
		// The concatenation shows both keys were stored as empty strings: a missing key returns
		// null, and the sum would read nullnull.
		assertEquals("", prefs().getString("SendPower0", null) + prefs().getString("SendText0", null));
	}

	@Test
	public void textIsReadAloudAndKeptAmongRecentTexts() {
		login();
		type("请同学们到操场集合");
		click(R.id.buttonSpeak);
		assertEquals("打开功放中，请稍候...", waiting());
		AlertDialog wait = latest();
		waitForLog(SPOKEN);
		assertFalse(wait.isShowing());
		synchronized (server) {
			assertEquals(List.of("请同学们到操场集合"), server.spoken);
		}
		assertEquals("请同学们到操场集合", picker().get(0));
	}

	@Test
	public void timedReadAloudAddsATimedEntry() {
		login();
		type("下午第一节课开始");
		click(R.id.buttonDelaySpeak);
		// Two minutes ahead of now; the midday zone keeps it on the same day.
		int secs = at(120);
		pick(secs);
		waitForLog("文本朗读内容已经成功添加到作息表中!");
		synchronized (server) {
			// A future time is not read now: it is added as a timed entry with the typed title and
			// the exact picked second.
			assertTrue(server.spoken.isEmpty());
			BellServer.Item item = server.timed.get(0);
			assertEquals("下午第一节课开始", item.title);
			assertEquals(secs, item.time);
		}
		assertEquals("下午第一节课开始", picker().get(0));
	}

	@Test
	public void timePickerRefusesPastTimesAndReadsNearTimesNow() {
		login();
		type("马上放学");
		click(R.id.buttonDelaySpeak);
		// A time two minutes in the past is refused with a log line, and a cancelled time dialog
		// does nothing.
		pick(at(-120));
		assertTrue(log().contains("设定的时间早于当前时间，操作无效!"));
		click(R.id.buttonDelaySpeak);
		press(latest(), DialogInterface.BUTTON_NEGATIVE);
		click(R.id.buttonDelaySpeak);
		// A time only two seconds ahead is read at once instead of scheduled, so nothing is added
		// to the timed list.
		pick(at(2));
		waitForLog(SPOKEN);
		synchronized (server) {
			assertEquals(List.of("马上放学"), server.spoken);
			assertTrue(server.timed.isEmpty());
		}
	}

	/** Checks of the text box, on a server too old for timed reading. */
	@Test
	public void emptyTooLongPluginAndOldVersionTextsAreHandled() {
		server.version = 950;
		login();
		String refused = log();
		click(R.id.buttonPower);
		waitForLog("请输入功放参数后再重试!");
		click(R.id.buttonSpeak);
		waitForLog("请输入需要朗读的内容！");
		click(R.id.buttonDelaySpeak);
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// occurrences; two means the timed button refused the empty box with the same message.
		assertEquals(2, log().split("请输入需要朗读的内容！", -1).length - 1);
		char[] c = new char[251];
		Arrays.fill(c, 'a');
		// 251 characters are refused and 250 are accepted, so 250 is the longest command sent.
		type(new String(c));
		click(R.id.buttonPower);
		waitForLog("输入的功放参数太长了,请修改后再重试!");
		type(new String(c, 0, 250));
		click(R.id.buttonPower);
		waitForLog("功放控制运行成功!");
		type("定时读这句");
		click(R.id.buttonDelaySpeak);
		waitForLog("铃声系统版本过低，不支持定时朗读！");
		// Text starting with 插件: goes out as a plugin call from both the amplifier and the
		// read-aloud buttons; neither lands in the amplifier or spoken lists.
		type("插件:网络校时:默认服务器校时");
		click(R.id.buttonPower);
		waitForLog("插件调用命令已经发送");
		type("插件:天气预报:播报今明天气");
		click(R.id.buttonSpeak);
		// Three pieces means the plugin message was logged twice.
		waitFor("second plugin", () -> log().split("插件调用命令已经发送", -1).length == 3);
		synchronized (server) {
			assertEquals(List.of(new String(c, 0, 250)), server.amplifierCommands);
			assertEquals(List.of("插件:网络校时:默认服务器校时", "插件:天气预报:播报今明天气"), server.pluginCommands);
			assertTrue(server.spoken.isEmpty() && server.timed.isEmpty());
		}
	}

	static void useWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the active network a connected Wi-Fi one, so the app uses the ModeWifi setting.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void realTimeVoiceStreamsSpeexUntilStopped() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		useWifi();
		// On Wi-Fi, ModeWifi 1 must give a 16 kHz stream, which the dialog title and voiceRate
		// confirm.
		prefs().edit().putInt("Mode3G", 0).putInt("ModeWifi", 1).commit();
		login();
		click(R.id.buttonRecord);
		waitForLog("实时语音命令已发送!");
		waitFor("voice dialog", () -> latest() != null && "实时语音广播".equals(shadowOf(latest()).getTitle().toString()));
		AlertDialog d = latest();
		assertEquals("WIFI网络，16kHz均衡模式", ((TextView) d.findViewById(R.id.textViewTitle)).getText().toString());
		TextView msg = d.findViewById(R.id.textViewMsg);
		d.findViewById(R.id.radio1).performClick();	// 500 ms packets
		int probes;
		synchronized (server) {
			// Probe count taken before streaming: it must not rise while the stream runs, and must
			// rise after it ends.
			probes = server.probes;
		}
		// The message shows elapsed time and kilobytes sent; the wait ends once 4 to 9 seconds
		// show.
		waitFor("4 s sent", () -> msg.getText().toString().matches("时间 00:0[4-9] ，发送:\\d+\\.\\dKB"));
		byte[] audio;
		synchronized (server) {
			assertTrue(server.voiceActive);
			assertEquals(16000, server.voiceRate);
			// More than three frames must have arrived, averaging over 500 bytes each.
			assertTrue(server.voiceFrames > 3 && server.voiceBytes > 500 * server.voiceFrames);
			assertEquals(probes, server.probes);	// none while streaming
		}
		// 停止, then a command at once: it goes out after the stream's end mark.
		press(d, DialogInterface.BUTTON_POSITIVE);
		click(R.id.buttonMaxVol);
		assertFalse(d.isShowing());
		assertTrue(log().contains("实时语音广播结束！"));
		serverHas("max volume", () -> server.volume == 100 && !server.voiceActive);
		synchronized (server) {
			assertEquals(1, server.voiceStreams);
			audio = server.voice.toByteArray();
		}
		// The stand-in got the tone as wideband Speex: the first packet is what a fresh encoder makes of it.
		Speex speex = new Speex();
		speex.initEncoder();
		speex.open(1 << 4 | 5);
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		short[] pcm = new short[speex.getFrameSize()];
		byte[] out = new byte[1024];
		// A new encoder fed three frames from sample 0, the start of a fresh Tone, gives the bytes
		// the received audio must begin with.
		for (int f = 0, n = 0; f < 3; f++) {
			for (int i = 0; i < pcm.length; i++)
				pcm[i] = Tone.sample(n++, 16000);
			first.write(out, 0, speex.encode(pcm, 0, out));
		}
		assertArrayEquals(first.toByteArray(), Arrays.copyOf(audio, first.size()));
		// Once streaming has ended, probes resume.
		serverHas("idle probe", () -> server.probes > probes);
	}

	@Test
	public void voiceNeedsTheMicrophoneAndIsRefusedToAFreeUserReadingToOneWithoutTheRight() {
		// Withdrawing right 12 makes both read-aloud buttons refuse this user.
		server.rights[12] = 0;
		loginAs("free", "free1");
		type("没有朗读权限");
		click(R.id.buttonSpeak);
		click(R.id.buttonDelaySpeak);
		// The immediate and the timed button each log the refusal once.
		assertEquals(2, log().split("您没有权限进行此操作!", -1).length - 1);
		click(R.id.buttonRecord);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// Recording asks for RECORD_AUDIO with request code 301.
		assertEquals(301, asked.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
		// A result of -1, PERMISSION_DENIED, logs that voice cannot start.
		activity.onRequestPermissionsResult(301, asked.requestedPermissions, new int[] {-1});
		waitForLog("获取录音权限失败，无法开始实时语音！");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// With the permission granted and a result of 0, PERMISSION_GRANTED, the command is sent,
		// but the server refuses a free user and no stream is opened.
		activity.onRequestPermissionsResult(301, asked.requestedPermissions, new int[] {0});
		waitForLog("免费用户不能进行该操作!");
		assertTrue(log().contains("实时语音命令已发送!"));
		synchronized (server) {
			assertEquals(0, server.voiceStreams);
		}
		synchronized (server) {
			assertTrue(server.spoken.isEmpty() && server.timed.isEmpty());
		}
	}
}
