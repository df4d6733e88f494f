// Stand-in for the PC bell/broadcast system (铃声系统 with its remote plug-in) and its web-remote
// relay, which cannot be had here. It speaks the wire protocol as the app's code implies it,
// on 127.0.0.1 only, and computes every answer from its state and input.
package bellserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Direct port: CRC32 login (or the relay's redirected login), then one-byte requests. Relay port:
 * name + md5, then a redirect to the direct port. Every client connection runs on its own thread;
 * the state below is guarded by this object (tests may lock it while they read or change it).
 */
public class BellServer {
	static final Charset GB = Charset.forName("GB2312"), GBK = Charset.forName("GBK");
	/** Seconds a track, list entry or music file plays for. */
	static final int TRACK_SECONDS = 180;
	/** Rights (request 71) index that guards each opcode; inferred in part. */
	static final Map<Integer, Integer> RIGHT = new HashMap<>();
	static {
		int[][] table = {{0, 0x2F, 0x24, 0x33}, {1, 1, 2}, {2, 3, 4, 0x45}, {3, 5}, {4, 6}, {5, 27, 28},
				{7, 7, 8, 9, 10}, {8, 11, 12, 13, 14}, {9, 0x23}, {10, 0x10}, {11, 0x1D, 74}, {12, 26, 62},
				{13, 0x2B, 0x2E, 0x30}, {14, 0x29, 0x2A, 0x49}};
		for (int[] row : table)
			for (int i = 1; i < row.length; i++) RIGHT.put(row[i], row[0]);
	}

	/** One schedule row: a bell or broadcast at a time of day. */
	public static class Item {
		public int schedule;	// index in schedules, -1 for a timed entry added remotely
		public int day;			// 0 = Sunday … 6 = Saturday, 7 = other
		public int time;		// seconds since midnight
		public String title, kind;
		public int length;		// seconds

		public Item(int schedule, int day, int time, String title, String kind, int length) {
			this.schedule = schedule;
			this.day = day;
			this.time = time;
			this.title = title;
			this.kind = kind;
			this.length = length;
		}
	}

	// ---- settings ----
	public final Map<String, String> accounts = new LinkedHashMap<>();
	public final Set<String> freeUsers = new HashSet<>();
	public final File dataDir;
	public int version;
	/** Blocks of a 74 upload between two acks; sent to the client before the file length. */
	public int ackInterval;
	/** Wait answers the redirected login gets before "ready" (the relay wait loop). */
	public int relayWaits;

	// ---- system state ----
	public boolean remoteAllowed = true;	// false: logins answer -3 (not a remote-control time)
	public boolean running = true;
	public int pauseMinutes;				// pause length of the last 0x45; 0 = until resumed
	public long pausedAt;
	public boolean weatherInfo = true, sunny = true;
	public boolean amplifierOnline = true, amplifierManual;
	public int weekday = -1;				// temporary weekday switch, -1 = none
	public int shiftMinutes;
	public long clockOffset;				// remote clock minus local clock, ms
	public LocalDateTime clockSet;			// last value of 0x23
	public int selectedSchedule;
	public final int[] rights = new int[15];
	public int volume = 50, player;
	public String nowPlaying;				// null = nothing loaded
	public int playingPlayer = -1, playList, playIndex, playStart;
	public boolean paused;
	public long playUntil, pausedLeft;
	public final List<String> playQueue = new ArrayList<>();
	public final List<String> spoken = new ArrayList<>();
	public final List<Item> timed = new ArrayList<>();
	public final List<String> amplifierCommands = new ArrayList<>(), pluginCommands = new ArrayList<>();
	public int lastPower;					// 0x29, 0x2A or 0x49; 0 = none
	public boolean deskAllowed = true;
	public int deskPage, deskColumns = 3, deskRows = 8;
	public final List<String> requestedSongs = new ArrayList<>();
	public final List<String> uploads = new ArrayList<>();
	public boolean voiceActive;
	public int voiceRate, voiceStreams, voiceFrames, voiceBytes;
	public final ByteArrayOutputStream voice = new ByteArrayOutputStream();
	public int logins, probes, disconnects;
	public final int[] requests = new int[256];	// how often each request opcode was answered

	// ---- lists 1-5 and 7, the song desk and the timetable ----
	public final List<String> commonTracks = new ArrayList<>(), listTracks = new ArrayList<>(), music = new ArrayList<>(),
			schedules = new ArrayList<>(), deskPages = new ArrayList<>(), players = new ArrayList<>();
	public final List<List<String>> deskSongs = new ArrayList<>();
	public final List<Item> items = new ArrayList<>();

	private final ServerSocket direct, relay;
	private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());
	private final Map<String, String> tokens = new HashMap<>();	// relay token -> user
	private final SecureRandom random = new SecureRandom();
	private volatile boolean stopped;

	private BellServer(Properties p) throws IOException {
		for (String a : p.getProperty("accounts", "admin:123456").split(",")) {
			int c = a.indexOf(':');
			if (c > 0) accounts.put(a.substring(0, c).trim(), a.substring(c + 1).trim());
		}
		for (String u : p.getProperty("freeUsers", "").split(","))
			if (!u.trim().isEmpty()) freeUsers.add(u.trim());
		String d = p.getProperty("dataDir");
		dataDir = d == null ? Files.createTempDirectory("bellserver").toFile() : new File(d);
		dataDir.mkdirs();
		version = Integer.parseInt(p.getProperty("version", "983"));
		relayWaits = Integer.parseInt(p.getProperty("relayWaits", "0"));
		ackInterval = Integer.parseInt(p.getProperty("ackInterval", "1"));
		Arrays.fill(rights, 1);
		Collections.addAll(commonTracks, "上课铃", "下课铃", "预备铃", "眼保健操", "广播体操");
		Collections.addAll(listTracks, "校歌.mp3", "运动员进行曲.mp3", "春天在哪里.mp3", "茉莉花.mp3");
		String[] files = dataDir.list();
		if (files != null) {
			Arrays.sort(files);
			for (String f : files)
				if (new File(dataDir, f).isFile()) music.add(f);
		}
		Collections.addAll(schedules, "夏季作息表", "冬季作息表", "考试作息表");
		for (int s = 0; s < schedules.size(); s++)
			for (int day = 1; day <= 5; day++)
				for (int n = 0; n < 7; n++) {
					int start = (n < 4 ? 8 * 3600 + n * 55 * 60 : 14 * 3600 + (n - 4) * 55 * 60) + s * 30 * 60;
					items.add(new Item(s, day, start, "第" + (n + 1) + "节上课", "上课铃", 20));
					items.add(new Item(s, day, start + 45 * 60, "第" + (n + 1) + "节下课", "下课铃", 20));
				}
		Collections.addAll(deskPages, "流行歌曲", "经典老歌", "儿童歌曲");
		deskSongs.add(new ArrayList<>(List.of("小幸运", "平凡之路", "", "追光者")));
		deskSongs.add(new ArrayList<>(List.of("月亮代表我的心", "甜蜜蜜")));
		deskSongs.add(new ArrayList<>(List.of("两只老虎", "", "小星星")));
		Collections.addAll(players, "主播放器", "副播放器1");
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		direct = new ServerSocket(Integer.parseInt(p.getProperty("port", "2010")), 50, lo);
		try {
			relay = new ServerSocket(Integer.parseInt(p.getProperty("relayPort", "1600")), 50, lo);
		} catch (IOException e) {
			direct.close();
			throw e;
		}
	}

	public static BellServer start(Properties settings) throws IOException {
		BellServer s = new BellServer(settings);
		s.acceptOn(s.direct, false);
		s.acceptOn(s.relay, true);
		return s;
	}

	public int port() {
		return direct.getLocalPort();
	}

	public int relayPort() {
		return relay.getLocalPort();
	}

	public void stop() {
		stopped = true;
		try {
			direct.close();
			relay.close();
		} catch (IOException e) {
		}
		synchronized (open) {
			for (Socket s : open)
				try {
					s.close();
				} catch (IOException e) {
				}
			open.clear();
		}
	}

	/** Starts from a settings file (Properties, UTF-8) given as the argument, or from defaults. */
	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		if (args.length > 0)
			try (InputStreamReader r = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
				p.load(r);
			}
		BellServer s = start(p);
		System.out.println("BellServer on 127.0.0.1: port " + s.port() + ", relay port " + s.relayPort()
				+ ", data " + s.dataDir + ", accounts " + s.accounts.keySet());
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		Thread.currentThread().join();
	}

	private void acceptOn(ServerSocket ss, boolean isRelay) {
		Thread t = new Thread(() -> {
			while (!stopped) {
				try {
					Socket c = ss.accept();
					open.add(c);
					Thread h = new Thread(() -> {
						try {
							if (isRelay) relayLogin(c);
							else new Session(c).run();
						} catch (IOException e) {
							// peer gone or stop(): the session simply ends
						} finally {
							open.remove(c);
							try {
								c.close();
							} catch (IOException e) {
							}
						}
					}, "bellserver-client");
					h.setDaemon(true);
					h.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "bellserver-accept-" + ss.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	// ---- relay ----

	private void relayLogin(Socket c) throws IOException {
		DataInputStream in = new DataInputStream(c.getInputStream());
		String user = new String(bytes(in, i32(in)), GB);
		String hash = new String(bytes(in, i32(in)), StandardCharsets.US_ASCII);
		Out o = new Out();
		synchronized (this) {
			String pass = accounts.get(user);
			if (pass == null || !md5(pass).equalsIgnoreCase(hash)) {
				byte[] msg = (pass == null ? "用户" + user + "不存在!" : "用户" + user + "密码错误!").getBytes(GB);
				o.i32(pass == null ? 1 : 2).i32(msg.length).raw(msg);
			} else {
				byte[] t = new byte[8];
				random.nextBytes(t);
				String token = hex(t);
				tokens.put(token, user);
				byte[] host = "127.0.0.1".getBytes(GBK);
				o.i32(5).i32(token.length()).raw(token.getBytes(StandardCharsets.US_ASCII));
				o.i32(host.length).raw(host).i32(port()).i32(64).raw(rsp(token, user));
			}
		}
		o.send(c.getOutputStream());
	}

	/** The 64-byte proof the relay hands out with a token, checked when the client comes back. */
	private byte[] rsp(String token, String user) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((token + user + accounts.get(user)).getBytes(StandardCharsets.UTF_8));
			return hex(d).getBytes(StandardCharsets.US_ASCII);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static int crc(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return (int) c.getValue();
	}

	// ---- state helpers (called with the lock held) ----

	/** The login status byte from the current state; bit 0 stays clear. */
	int status() {
		return (weatherInfo ? 0x04 : 0) | (weatherInfo && sunny ? 0x08 : 0) | (running() ? 0x10 : 0)
				| (amplifierOnline ? 0x20 : 0) | (amplifierManual ? 0x40 : 0) | (players.size() > 1 ? 0x80 : 0);
	}

	boolean running() {
		if (!running && pauseMinutes > 0 && System.currentTimeMillis() >= pausedAt + pauseMinutes * 60000L) {
			running = true;
			pauseMinutes = 0;
		}
		return running;
	}

	/** Pause/resume/load answer: 2 sunny, 3 rainy, 1 no weather information. */
	int weatherCode() {
		return weatherInfo ? (sunny ? 2 : 3) : 1;
	}

	LocalDateTime now() {
		return LocalDateTime.now().plus(Duration.ofMillis(clockOffset));
	}

	int nowSecs() {
		return now().toLocalTime().toSecondOfDay();
	}

	int today() {
		return weekday >= 0 ? weekday : now().getDayOfWeek().getValue() % 7;
	}

	List<String> list(int n) {
		switch (n) {
		case 1: return commonTracks;
		case 2: return listTracks;
		case 3: return music;
		case 4: return schedules;
		case 5: return deskPages;
		default: return players;
		}
	}

	/** Checksum of a list's content, never 0 (0 is the client's "nothing cached"). */
	int checksum(int n, List<String> l) {
		CRC32 c = new CRC32();
		c.update(n);
		for (String s : l) {
			c.update(s.getBytes(GB));
			c.update(0);
		}
		return c.getValue() == 0 ? 1 : (int) c.getValue();
	}

	List<String> pageSongs() {
		return deskPage < deskSongs.size() ? deskSongs.get(deskPage) : Collections.emptyList();
	}

	void play(int listNo, int index, String name) {
		nowPlaying = name;
		playList = listNo;
		playIndex = index;
		playingPlayer = player;
		paused = false;
		playStart = nowSecs();
		playUntil = System.currentTimeMillis() + TRACK_SECONDS * 1000L;
	}

	/** Ends the current track when its time is up and starts the next queued one. */
	void tick() {
		if (nowPlaying != null && !paused && System.currentTimeMillis() >= playUntil) {
			nowPlaying = null;
			playingPlayer = -1;
			if (!playQueue.isEmpty()) {
				String next = playQueue.remove(0);
				play(3, music.indexOf(next), next);
			}
		}
	}

	/** Today's rows of the selected schedule (shifted) and the timed entries, by time. */
	List<Item> todayItems() {
		List<Item> l = new ArrayList<>();
		int day = today();
		for (Item i : items)
			if (i.schedule == selectedSchedule && i.day == day)
				l.add(new Item(i.schedule, day, i.time + shiftMinutes * 60, i.title, i.kind, i.length));
		for (Item i : timed)
			if (i.day == day) l.add(i);
		l.sort((a, b) -> a.time - b.time);
		return l;
	}

	/** Request 67's text: "time*kind*title*length" records (the view's 时间 类型 内容 时长) joined by "**". */
	String weekText(int day) {
		List<Item> l = new ArrayList<>();
		for (Item i : items)
			if (i.schedule == selectedSchedule && i.day == day) l.add(i);
		for (Item i : timed)
			if (i.day == day) l.add(i);
		l.sort((a, b) -> a.time - b.time);
		StringBuilder sb = new StringBuilder();
		for (Item i : l) {
			if (sb.length() > 0) sb.append("**");
			sb.append(String.format("%02d:%02d:%02d*%s*%s*%d秒", i.time / 3600, i.time / 60 % 60, i.time % 60,
					field(i.kind), field(i.title), i.length));
		}
		return sb.toString();
	}

	static String field(String s) {
		s = s.replace('*', '＊');
		return s.isEmpty() ? "-" : s;
	}

	// ---- one client connection on the direct port ----

	class Session {
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		String user;
		boolean versionSent;

		Session(Socket s) throws IOException {
			socket = s;
			in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
		}

		void run() throws IOException {
			if (!login()) return;
			while (!stopped) {
				int op = in.read();
				if (op < 0) return;
				int a = 0;
				byte[] data = null;
				switch (op) {
				case 5: case 6: case 0x2F: case 0x32: case 0x3B: case 0x3C: case 66: case 67:
					a = in.readUnsignedByte();
					break;
				case 27: case 28: case 36:
					a = in.readUnsignedByte() | in.readUnsignedByte() << 8;
					break;
				case 0x33: case 0x45:
					a = i32(in);
					break;
				case 0x10:
					data = bytes(in, in.readUnsignedByte());
					break;
				case 26:
					data = bytes(in, i32(in));
					break;
				case 62:
					a = i32(in);
					data = bytes(in, i32(in));
					break;
				case 0x23:
					data = bytes(in, 16);
					break;
				case 0x1D: case 74:
					upload(op);
					continue;
				case 0x2B: case 0x2E: case 0x30:
					voice(op);
					continue;
				case 0xFE:
					synchronized (BellServer.this) {
						disconnects++;
					}
					return;
				}
				Out o = new Out();
				synchronized (BellServer.this) {
					if (!answer(op, a, data, o)) {
						System.err.println("bellserver: unknown request " + op + ", closing");
						return;
					}
				}
				o.send(out);
			}
		}

		/** Direct CRC32 login, or the client coming back from the relay with its token. */
		boolean login() throws IOException {
			int first = i32(in);
			Out o = new Out();
			boolean ok;
			if (first > 0 && first <= 256) {
				byte[] name = bytes(in, first);
				String token = new String(bytes(in, checkLen(i32(in), 100)), StandardCharsets.US_ASCII);
				i32(in);	// rspLen as the relay sent it; 64 bytes follow whatever it says
				byte[] rsp = bytes(in, 64);
				int waits;
				synchronized (BellServer.this) {
					user = tokens.remove(token);
					ok = user != null && user.equals(new String(name, GB)) && Arrays.equals(rsp, rsp(token, user));
					waits = relayWaits;
				}
				while (true) {	// the wait loop: the client sends 0 and reads one byte
					if (in.read() != 0) return false;
					if (!ok || waits == 0) break;
					waits--;
					out.write(1);
					out.flush();
				}
				o.b(ok ? 0 : -1);
				if (!ok) {
					o.send(out);
					return false;
				}
			} else {
				int pass = i32(in);
				synchronized (BellServer.this) {
					for (Map.Entry<String, String> e : accounts.entrySet())
						if (crc(e.getKey().getBytes(GB)) == first && crc(e.getValue().getBytes(GB)) == pass) user = e.getKey();
				}
				if (user == null) {
					o.b(-1).send(out);
					return false;
				}
			}
			synchronized (BellServer.this) {
				ok = remoteAllowed;
				o.b(ok ? status() : -3);
				if (ok) logins++;
			}
			o.send(out);
			return ok;
		}

		/** Builds the reply to one request; false for a request this protocol does not have. */
		boolean answer(int op, int a, byte[] data, Out o) {
			requests[op]++;
			tick();
			Integer right = RIGHT.get(op);
			boolean denied = right != null && rights[right] == 0;
			switch (op) {
			case 0x00:	// idle probe
				probes++;
				o.b(status());
				return true;
			case 18:	// version; below 960 later 18s are the list-1 checksum
				if (versionSent && version < 960) o.i32(checksum(1, commonTracks));
				else o.i32(version);
				versionSent = true;
				return true;
			case 61: case 19: case 20: case 21: case 54: case 64: {
				int n = op == 61 ? 1 : op == 54 ? 5 : op == 64 ? 7 : op - 17;
				o.i32(checksum(n, list(n)));
				return true;
			}
			case 22: case 23: case 24: case 25: case 56: case 65:
				records(o, list(op == 56 ? 5 : op == 65 ? 7 : op - 21));
				return true;
			case 55: {
				CRC32 c = new CRC32();
				c.update(deskPage);
				for (String s : pageSongs()) {
					c.update(s.getBytes(GB));
					c.update(0);
				}
				o.i32(c.getValue() == 0 ? 1 : (int) c.getValue());
				return true;
			}
			case 57: case 58:
				o.b(deskAllowed ? 1 : 0).i32(deskPage).i32(deskColumns).i32(deskRows);
				if (op == 58) records(o, pageSongs());
				return true;
			case 71:
				for (int r : rights) o.i32(r);
				return true;
			case 72: {
				byte[] name = nowPlaying == null ? new byte[0] : nowPlaying.getBytes(GBK);
				long left = paused ? pausedLeft : playUntil - System.currentTimeMillis();
				o.i32(name.length).raw(name).i32(nowPlaying == null ? 0 : playStart).i32(nowPlaying == null ? 0 : (int) Math.max(0, left / 1000));
				return true;
			}
			case 0x44:
				o.i32(selectedSchedule);
				return true;
			case 0x31:
				o.b(players.size() - 1);
				return true;
			case 0x21: {
				List<Item> l = todayItems();
				int now = nowSecs();
				Item next = null;
				for (Item i : l)
					if (i.time > now) {
						next = i;
						break;
					}
				if (!running()) o.i32(-2);
				else if (l.isEmpty()) o.i32(-1);
				else if (next == null) o.i32(0);
				else {
					byte[] t = (next.title + "\0").getBytes(GB);
					o.i32(next.time).i32(now).i32(t.length).raw(t);
				}
				return true;
			}
			case 66: case 67: {
				byte[] t = a <= 7 ? weekText(a).getBytes(GB) : new byte[0];
				if (op == 66) {
					CRC32 c = new CRC32();
					c.update(a);
					c.update(t);
					o.i32(c.getValue() == 0 ? 1 : (int) c.getValue());
				} else o.i32(t.length).raw(t);
				return true;
			}
			case 1: case 2:
				o.b(denied ? -3 : !weatherInfo ? 0 : !running() ? -1 : 1);
				if (!denied && weatherInfo && running) sunny = op == 1;
				return true;
			case 3: case 4: case 0x45:
				if (!denied) {
					running = op == 4;
					pauseMinutes = op == 0x45 ? Math.max(0, a) : 0;
					pausedAt = System.currentTimeMillis();
				}
				o.b(denied ? -3 : weatherCode());
				return true;
			case 36:
				if (denied) o.b(-3);
				else if (a >= schedules.size()) o.b(0);
				else {
					selectedSchedule = a;
					o.b(running() ? weatherCode() : -1);
				}
				return true;
			case 0x2F:
				if (denied || a > 6) o.b(denied ? -3 : 0);
				else if (a == now().getDayOfWeek().getValue() % 7) {
					weekday = -1;	// today's own weekday: back to normal
					o.b(0);
				} else {
					weekday = a;
					o.b(1);
				}
				return true;
			case 0x33:	// no reply
				if (!denied) shiftMinutes = a == 0 ? 0 : shiftMinutes + a;
				return true;
			case 0x32:	// no reply
				if (a < players.size()) player = a;
				return true;
			case 5: case 6: {
				List<String> l = op == 5 ? commonTracks : listTracks;
				if (denied || a >= l.size()) o.b(denied ? -3 : 0);
				else {
					play(op - 4, a, l.get(a));
					o.b(1);
				}
				return true;
			}
			case 27: case 28:
				if (denied || a >= music.size()) o.b(denied ? -3 : 0);
				else if (!new File(dataDir, music.get(a)).isFile()) o.b(-1);
				else {
					if (op == 27) playQueue.add(music.get(a));
					else play(3, a, music.get(a));
					o.b(1);
				}
				return true;
			case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14:
				o.b(denied ? -3 : transport(op));
				return true;
			case 0x10: {
				String t = text(data);
				if (denied) o.b(-3);
				else if (t.isEmpty()) o.b(0);
				else if (t.startsWith("插件")) {
					pluginCommands.add(t);
					o.b(1);
				} else if (!amplifierOnline) o.b(-1);
				else {
					amplifierCommands.add(t);
					o.b(1);
				}
				return true;
			}
			case 26: {
				String t = text(data);
				if (!denied && !t.isEmpty()) spoken.add(t);
				o.b(denied ? -3 : t.isEmpty() ? 0 : 1);
				return true;
			}
			case 62: {
				String t = text(data);
				boolean ok = !t.isEmpty() && a >= 0 && a < 86400;
				if (!denied && ok) timed.add(new Item(-1, today(), a, t, "朗读", Math.max(1, t.length() / 4)));
				o.b(denied ? -3 : ok ? 1 : 0);
				return true;
			}
			case 0x23: {
				int[] v = new int[8];
				for (int i = 0; i < 8; i++) v[i] = (data[2 * i] & 0xFF) | (data[2 * i + 1] & 0xFF) << 8;
				LocalDateTime t = null;
				try {
					t = LocalDateTime.of(v[0], v[1], v[3], v[4], v[5], v[6], v[7] * 1000000);
				} catch (RuntimeException e) {
					// not a date: answered 0
				}
				if (!denied && t != null) {
					clockSet = t;
					clockOffset = Duration.between(LocalDateTime.now(), t).toMillis();
				}
				o.b(denied ? -3 : t == null ? 0 : 1);
				return true;
			}
			case 0x29: case 0x2A: case 0x49:
				if (!denied) lastPower = op;
				o.b(denied ? -3 : 1);
				return true;
			case 0x3B: {
				List<String> l = pageSongs();
				if (!deskAllowed) o.b(-3);
				else if (a >= l.size() || l.get(a).isEmpty()) o.b(0);
				else {
					requestedSongs.add(l.get(a));
					o.b(1);
				}
				return true;
			}
			case 0x3C:
				if (!deskAllowed) o.b(-3);
				else if (a >= deskPages.size()) o.b(-1);
				else {
					deskPage = a;
					o.b(a);
				}
				return true;
			}
			return false;
		}

		/** Play/pause, prev, next, stop and the volume keys: the volume, -56 paused, -1 nothing playing. */
		int transport(int op) {
			if (nowPlaying != null && playingPlayer != player) return -(100 + playingPlayer);
			switch (op) {
			case 7:
				if (nowPlaying == null) {
					if (playQueue.isEmpty()) return -1;
					String next = playQueue.remove(0);
					play(3, music.indexOf(next), next);
				} else if (paused) {
					paused = false;
					playUntil = System.currentTimeMillis() + pausedLeft;
				} else {
					paused = true;
					pausedLeft = playUntil - System.currentTimeMillis();
					return -56;
				}
				break;
			case 8: case 9: {
				if (nowPlaying == null) return -1;
				List<String> l = list(playList);
				if (!l.isEmpty()) {
					int i = Math.floorMod(playIndex + (op == 9 ? 1 : -1), l.size());
					play(playList, i, l.get(i));
				}
				break;
			}
			case 10:
				if (nowPlaying == null) return -1;
				nowPlaying = null;
				playingPlayer = -1;
				break;
			case 11: volume = Math.min(100, volume + 10); break;
			case 12: volume = Math.max(0, volume - 10); break;
			case 13: volume = 0; break;
			case 14: volume = 100; break;
			}
			return volume;
		}

		/** 0x1D (old framing) and 74 (length-prefixed blocks with acks), then the mode byte. */
		void upload(int op) throws IOException {
			String name = text(bytes(in, i32(in)));
			int status, interval;
			synchronized (BellServer.this) {
				Integer right = RIGHT.get(op);
				status = rights[right] == 0 ? -3 : freeUsers.contains(user) ? -4 : 1;
				interval = ackInterval;
			}
			File f = new File(dataDir, name);
			if (status == 1 && (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..")))
				status = -1;
			FileOutputStream fo = null;
			if (status == 1)
				try {
					fo = new FileOutputStream(f);
				} catch (IOException e) {
					status = -1;
				}
			Out o = new Out().b(status);
			// One ack after every interval-th block, as the client expects.
			if (status == 1 && op == 74) o.i32(interval);
			o.send(out);
			if (status != 1) return;
			try (FileOutputStream w = fo) {
				int len = i32(in);
				if (op == 0x1D) w.write(bytes(in, len));
				else
					for (int n, k = 1; (n = i32(in)) > 0; k++) {
						w.write(bytes(in, n));
						if (k % interval == 0) {
							out.write(1);
							out.flush();
						}
					}
			}
			int mode = in.read();
			int secs = mode == 63 ? i32(in) : 0;
			synchronized (BellServer.this) {
				uploads.add(name);
				if (!music.contains(name)) music.add(name);
				if (mode == 30) playQueue.add(name);
				else if (mode == 31) play(3, music.indexOf(name), name);
				else if (mode == 63) timed.add(new Item(-1, today(), secs, name, "音乐", TRACK_SECONDS));
			}
		}

		/** Voice start: answer, then u16le-framed audio until a u16le 0. */
		void voice(int op) throws IOException {
			int r;
			synchronized (BellServer.this) {
				r = rights[RIGHT.get(op)] == 0 ? -3 : freeUsers.contains(user) ? -4 : voiceActive ? -1 : 1;
				if (r == 1) {
					voiceActive = true;
					voiceRate = op == 0x2E ? 8000 : op == 0x2B ? 16000 : 32000;
					voiceStreams++;
				}
			}
			new Out().b(r).send(out);
			if (r != 1) return;
			try {
				for (int n; (n = in.readUnsignedByte() | in.readUnsignedByte() << 8) > 0;) {
					byte[] b = bytes(in, n);
					synchronized (BellServer.this) {
						voiceFrames++;
						voiceBytes += n;
						voice.write(b, 0, n);
					}
				}
			} finally {
				synchronized (BellServer.this) {
					voiceActive = false;
				}
			}
		}
	}

	static void records(Out o, List<String> l) {
		for (String s : l) {
			byte[] b = s.getBytes(GB);
			b = Arrays.copyOf(b, Math.min(b.length, 255) + 1);	// text + NUL, at most 256 bytes
			o.i32(b.length).raw(b);
		}
		o.i32(0);
	}

	/** A client string: GB2312 with its trailing NUL dropped. */
	static String text(byte[] b) {
		int n = b.length;
		while (n > 0 && b[n - 1] == 0) n--;
		return new String(b, 0, n, GB);
	}

	static int i32(DataInputStream in) throws IOException {
		byte[] b = new byte[4];
		in.readFully(b);
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}

	static int checkLen(int n, int max) throws IOException {
		if (n < 0 || n > max) throw new IOException("bad length " + n);
		return n;
	}

	static byte[] bytes(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[checkLen(n, 64 << 20)];
		in.readFully(b);
		return b;
	}

	/** A reply, built whole and sent with one write. */
	static class Out extends ByteArrayOutputStream {
		Out b(int v) {
			write(v);
			return this;
		}

		Out i32(int v) {
			write(v);
			write(v >> 8);
			write(v >> 16);
			write(v >> 24);
			return this;
		}

		Out raw(byte[] b) {
			write(b, 0, b.length);
			return this;
		}

		void send(OutputStream os) throws IOException {
			if (size() == 0) return;
			writeTo(os);
			os.flush();
		}
	}
}
