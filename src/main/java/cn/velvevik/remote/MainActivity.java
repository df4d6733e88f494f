package cn.velvevik.remote;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

/**
 * 主界面，负责登录和显示当前状态。
 * Suppresses warnings for the deprecated ProgressDialog and TimePicker hour and minute getters
 * used here.
 */
@SuppressLint("HandlerLeak")
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements NetBroadcastReceiver.NetworkChangeListener {

    static byte KEY_SPACE = 0x20;
	static byte DEFAULT_SEED = 0x25;
    static byte KEY_AMPERSAND = 0x26;
    static byte KEY_QUOTE = 0x27;
    static byte KEY_PAREN = 0x28;
    static byte cmdByteR = 0x2C;

	// 铃声系统版本号
	public static int protocolVersion;

	/**
	 * Only compared with -1 in openFileBrowser, where -1 keeps the file browser from opening.
	 */
	private int fileRequestCode;
	private ArrayAdapter<String> pathAdapter;
	/**
	 * Spinner adapter for song pages, built in onCreate over musicNames. loadSavedItems(5) fills
	 * it from the cache, and a type-5 download refills musicNames and then notifies it.
	 */
	private ArrayAdapter<String> pageAdapter;
	private int rateIndex;
	/**
	 * Checksum of the player-name list last stored. It is saved as crc7, and an equal server value
	 * skips the type-7 download.
	 */
	private int playerCrc;
	private int buttonWidth;
	private int buttonHeight;
	private int dayIndex, pageIndex, pageCount;
	private int reconnectCount;
	private String loginCode;
	/**
	 * Shared input box: the power button sends its text as an amplifier command, and the speak
	 * buttons read it aloud.
	 */
	private EditText commandEdit;
	/**
	 * Log view; showMessage prepends each new line to currentText and shows the whole text here.
	 */
	private TextView statusText;
	/**
	 * Names the player that commands go to. Tapping it opens the options menu (where players are
	 * chosen) only while connected.
	 */
	private TextView controlStatusView;
	/**
	 * Current-item state filled by readNowInfo: text, start time in seconds of the day, duration
	 * in seconds, and the local clock at receipt, which updateNowInfo counts down from.
	 */
	private String nowInfoText;
	private int nowDuration;
	private int nowStartSeconds;
	private long nowReceivedTime;
	private TextView nowInfoLabel;
	private TextView messageText, modeText;
	private ImageView busyIcon, statusIcon;
	private Spinner musicSpinner, daySpinner;
	private long lastActionTime;
	/**
	 * setMode shows exactly one of the splash, login, main, song and week layouts for modes 0 to
	 * 4; netNoneLayout is a separate network banner driven by arg1 13 messages.
	 */
	private LinearLayout splashLayout, loginLayout, mainLayout, djLayout, weekLayout, netNoneLayout;
	private TextView emptyView;
	private TableLayout scheduleTable;
	private LinearLayout scheduleLayout;
	// 是否自动登录
	private boolean autoLogin;
	/**
	 * Where the song page's two control rows go: false places them above the 40 song rows, true
	 * below. Saved as BtBottom and changed from the setup screen.
	 */
	private boolean bottomButtonsEnabled;
	/**
	 * Voice quality per network, 0 to 2: sendSpeechCommand picks 32 kHz for 2, 16 kHz for 1 and 8
	 * kHz otherwise. Saved as Mode3G and ModeWifi.
	 */
	private int mode3G;
	private int modeWifi;
	/**
	 * Newline-separated preset commands; loadSettings and onActivityResult split it into
	 * presetCommands, which the picker lists and the recent lists skip.
	 */
	private String powerString;
	private boolean bottomBarVisible;
	private boolean keyboardShown;
	private Button confirmButton;
	private ImageView playIcon, stopIcon;
	private TextView titleText;
	private String remoteHost;
	private boolean multiClient;
	Toolbar toolbar;
	/**
	 * Mirrors the last setMode value: 0 splash, 1 login, 2 main, 3 song page, 4 week page. Message
	 * routing and permission messages depend on it.
	 */
	private int loginState = 0;
	private final ArrayList<String> songNames = new ArrayList<>();
	private final ArrayList<String> songPaths = new ArrayList<>();
	private String[] channelNames = new String[3];
	private String[] channelStatus = new String[3];
	private ArrayList<String> pendingNames = new ArrayList<>();
	private TextView[] labelsA = new TextView[3], labelsB = new TextView[3];
	LinearLayout currentPanel = null, layoutBottom = null;
	/**
	 * Static so the static read helpers (readSocket, readInt, readByte), the command loop,
	 * UploadThread and RemoteConnection all use one connection; connectToServer replaces it and
	 * action 105 closes it and sets it to null.
	 */
	static Socket socket = null;		// Socket connected to the server.
	static boolean recorderActive;
	/**
	 * Parsed from portString only for direct logins; relay logins always use port 1600 and a
	 * redirect supplies its own port.
	 */
	private int port = 2010;			// Server port.
	// selected item index
	private int selectedIndex = -1;
	private boolean loggedIn = false;
	private int channelCount = 0, channelCount2 = 0, channelCount3 = 0;
	/**
	 * Kept so showMessage can cancel the toast still on screen before showing the next one.
	 */
	private Toast toast = null;
	private String currentText2 = "";
	private int playerIndex = 0;
	/**
	 * Player names for the options menu and setup screen; entry 0 is the main player, and
	 * menuCount is usually the size minus one.
	 */
	private ArrayList<String> playerNames = new ArrayList<>();
	private boolean reconnecting = false;
	private boolean exiting = false;
	private boolean talking = false;
	private boolean talkStarted = false;
	private String serverCode = "";
	private boolean saveAccount = false;
	private boolean autoConnect = false;
	AlertDialog talkDialog = null;
	View talkView = null;
	// 保存的登录账号列表
	private ArrayList<HistoryEntry> accounts = new ArrayList<>();

    /**
     * Constructed with the activity on the main thread, so its messages run there; background
     * threads route every view change through it by arg1 code.
     */
    private MessageHandler messageHandler = new MessageHandler();
	/**
	 * Static, but the instance initializer below replaces it for each new activity, and onCreate
	 * starts it.
	 */
	static CommandThread commandThread;
	{
		// CommandThread is an inner class, so each thread checks the connected flag and uses the
		// views of the activity that created it.
		commandThread = new CommandThread();
	}
	/**
	 * Created on the main thread so upload progress messages from UploadThread can open, update
	 * and dismiss the progress dialog.
	 */
	private UploadHandler progressHandler = new UploadHandler();

	/**
	 * Main-thread handler that runs talkTimer while a record or broadcast dialog is open.
	 */
	Handler timerHandler = new Handler();
	// Refreshes the talk time every second while the talk dialog is open.
	Runnable talkTimer = new Runnable() {
		@Override
		public void run() {
			try {
				// alertBuilder is set while the MP3 record or voice broadcast dialog is open and
				// set to null on close, which ends this loop.
				if (alertBuilder != null) {
					// Rescheduled before the text update, so an exception from setText does not
					// stop the timer; it stops only once alertBuilder is null.
					timerHandler.postDelayed(this, 1000L);
					// Whole seconds since startTime; for example 125 seconds shows 时间 02:05.
					long seconds = (System.currentTimeMillis() - startTime) / 1000L;
					String text = String.format("时间 %02d:%02d", seconds / 60L, seconds % 60L);
					recordMessageView.setText(text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

    /**
     * Does nothing while busy or when checkPermission(timeAccess) returns true.
     */
    private void showSetTimeDialog(){
		// A busy flag means the connection is being recovered, so no dialog opens.
		if (busy) return;
		// checkPermission returns true when the access value is 0, after showing the no-permission
		// message.
		if (checkPermission(timeAccess)) return;

		View layout = LayoutInflater.from(this).inflate(R.layout.settime, null);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("设置远程时间");
		alertDialog.setView(layout);
		final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datePicker1);
		final android.widget.TimePicker timePicker = (android.widget.TimePicker) layout.findViewById(R.id.timePicker1);
		// 24-hour view so getCurrentHour gives 0 to 23 without an AM/PM step.
		timePicker.setIs24HourView(true);
		alertDialog.setPositiveButton("确定",
				// Set remote server time.
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						short[] timeValues = new short[8];	// Store date and time values.
						// Eight 16-bit values, two little-endian bytes each, fill the 16 bytes.
						byte[] buffer = new byte[16];
						Calendar calendar = Calendar.getInstance();
						int year = datePicker.getYear();
						// DatePicker months start at 0, so 1 is added to get 1 to 12.
						int month = datePicker.getMonth() + 1;
						int day = datePicker.getDayOfMonth();
						// January and February count as months 13 and 14 of the previous year in this formula.
						int calcMonth = month < 3 ? month + 12 : month;
						int calcYear = month < 3 ? year - 1 : year;
						// Traced for the first of March of a year 2024: calcMonth 3 and calcYear
						// 2024 give 2024 + 506 - 20 + 5 + 6 + 2 + 1 = 2524. 2524 % 7 = 4, plus 1
						// gives 5, a Friday with Sunday as 0.
						int weekday = (calcYear + calcYear/4 - calcYear/100 + calcYear/400 + 2*calcMonth + 3*(calcMonth+1)/5 + day) % 7 + 1;	// Weekday: 0 for Sunday, 1 for Monday, ...
						// The formula gives 1 for Monday through 7 for Sunday, so 7 is folded to
						// 0.
						weekday = weekday > 6 ? 0 : weekday;
						timeValues[0] = (short)year;
						timeValues[1] = (short)month;
						timeValues[2] = (short)weekday;
						timeValues[3] = (short)day;
						timeValues[4] = timePicker.getCurrentHour().shortValue();
						timeValues[5] = timePicker.getCurrentMinute().shortValue();
						// Seconds and milliseconds come from the phone clock, since the picker has
						// only hours and minutes.
						timeValues[6] = (short)calendar.get(Calendar.SECOND);
						timeValues[7] = (short)calendar.get(Calendar.MILLISECOND);

						// For example the year 2024, which is 0x07E8, is written as 0xE8 then
						// 0x07.
						for (int i = 0; i < timeValues.length; i++) {
							buffer[i * 2] = (byte) (timeValues[i] & 0xFF);
							buffer[i * 2 + 1] = (byte) ((timeValues[i] >> 8) & 0xFF);
						}
						// Action 9 writes code 0x23 and then the 16 raw bytes with no length
						// prefix, and reads one result byte.
						Command command = new Command();
						command.action = 9;
						command.code = 0x23;
						command.param = buffer;
						command.okText = String.format("设置远程时间为:%d年%d月%d日 %02d:%02d:%02d", timeValues[0], timeValues[1], timeValues[3], timeValues[4], timeValues[5], timeValues[6]);
						command.failText = "远程时间设置失败!";
						command.errorText = "远程时间设置失败!";
						command.noPermissionText = "您没有权限进行此操作!";
						commandThread.enqueue(command);

						// Protocol 983 and later also refresh the now-playing row; code 2 makes
						// action 106 wait two seconds before reading.
						if(protocolVersion >= 983){
							sendCommand(0x6A, (byte) 2);
						}
					}
				});
		alertDialog.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		alertDialog.show();
	}

    private void exitApp() {
        // Only queues the disconnect (action 105); settings are saved synchronously and the
        // process is then killed.
        sendSyncRequest();
        saveSettings();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void openFileBrowser() {
        // connected is set only by a successful handleLoginResult and cleared by action 105.
        if (!connected) {
            showMessage("还未连接到远程铃声系统！", false, 1);
            return;
        }
        // Request code 302 is PERMISSION_REQUEST + 2, whose result handler opens the file browser
        // once storage access is granted.
        if (!checkPermission(uploadAccess) && fileRequestCode != -1) {
            if (!(hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                requestPermissions(this,	// Request storage permission at runtime.
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, 302 );
            } else {
                Intent intent = new Intent(this, OpenFileActivity.class);
                // Request code 0: onActivityResult reads the chosen file, mode and time and starts
                // an UploadThread.
                startActivityForResult(intent, 0);
            }
        }
    }

    private void openSetupActivity() {
        // Request code 1: onActivityResult reads Mode3G, ModeWifi, PowerString and BtBottom back
        // from the result.
        Intent intent = new Intent(this, SetupActivity.class);
        intent.putStringArrayListExtra("PlayerName", playerNames);
        intent.putExtra("PowerString", powerString);
        intent.putExtra("Mode3G", mode3G);
        intent.putExtra("ModeWifi", modeWifi);
        intent.putExtra("PlayerSum", menuCount);
        intent.putExtra("BtBottom", bottomButtonsEnabled);
        startActivityForResult(intent, 1);
    }
    private int getStatusBarHeight() {//获取手机顶部状态栏高度
        int statusHeight = 0;
        try{
            // Reads the hidden status_bar_height dimension by reflection; any failure leaves 0, so
            // the toolbar gets no extra top padding.
            Class<?> class1 = Class.forName("com.android.internal.R$dimen");
            Object object = class1.newInstance();
            int i5 = Integer.parseInt(class1.getField("status_bar_height").get(object).toString());
            statusHeight = getResources().getDimensionPixelSize(i5);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }

    private void notifyTalkStart() {
        // arg1 5 makes MessageHandler clear the log text.
        Message msg = new Message();
        msg.arg1 = 5;
        messageHandler.sendMessage(msg);
    }

    private void notifyTalkStop() {
        // arg1 6 makes MessageHandler redraw the song grid from gridLabels.
        Message msg = new Message();
        msg.arg1 = 6;
        messageHandler.sendMessage(msg);
    }

    // Reads the currently playing item (name, start time and duration) from the server.
    private void readNowInfo() {
        // Command 72; if the write fails nothing else is read and the fields keep their old
        // values.
        if (!sendByte((byte) 72, true)) return;
        int length = readInt();
        // readInt gives -1 when the connection is closed, so the length is clamped to 0 before the
        // array is made.
        byte[] buffer = new byte[Math.max(length, 0)];
        readSocket(buffer);
        try {
            nowInfoText = new String(buffer, "gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            nowInfoText = "";
        }
        // After the text come the start time of the item in seconds of the day and its duration in
        // seconds.
        nowStartSeconds = readInt();
        nowDuration = readInt();
        nowReceivedTime = System.currentTimeMillis();
        // An empty text hides the row; otherwise an immediate arg1 11 message starts the countdown
        // on the main thread.
        if (length <= 0) {
            showNowInfo(View.GONE);
        } else {
            sendDelayedMessage(0);
            showNowInfo(View.VISIBLE);
        }
    }

    // readNowInfo runs on the login and command threads; views change only on the main thread.
    private void showNowInfo(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.layout_nowinfo).setVisibility(visibility);
            }
        });
    }

    // Shows the start time of the current item together with its remaining time.
    private void updateNowInfo() {
        // Both times 0 with some text means there is no timing to show, so the text is shown as is
        // and no countdown is scheduled.
        if (nowDuration == 0 && nowStartSeconds == 0 && nowInfoText.length() > 0) {
            nowInfoLabel.setText(nowInfoText);
            return;
        }
        // For example a duration of 300 seconds received 20 seconds ago leaves 280.
        int remaining = (int) (nowDuration - (System.currentTimeMillis() - nowReceivedTime) / 1000L);
        if (remaining <= 0) {
            // At zero, action 106 fetches the next item instead of drawing; sendCommand also drops
            // any pending arg1 11 tick.
            sendCommand(106, (byte) 0);
        } else {
            int start = nowStartSeconds;
            // For example 3725 seconds gives 1 hour, 125 seconds left over, then 2 minutes and 5
            // seconds, shown as 01:02:05.
            int startHours = start / 3600;
            int startRest = start - startHours * 3600;
            int startMinutes = startRest / 60;
            int startSeconds = startRest % 60;
            int leftHours = remaining / 3600;
            int leftRest = remaining - leftHours * 3600;
            int leftMinutes = leftRest / 60;
            int leftSeconds = leftRest % 60;
            String left;
            // Leading zero units are left out: 3725 seconds reads 1小时2分5秒, 65 reads 1分5秒 and 9
            // reads 9秒.
            if (leftHours > 0) {
                left = leftHours + "小时" + leftMinutes + "分" + leftSeconds + "秒";
            } else if (leftMinutes > 0) {
                left = leftMinutes + "分" + leftSeconds + "秒";
            } else {
                left = leftSeconds + "秒";
            }
            String text = String.format("%02d:%02d:%02d  %s(剩余:%s)", startHours, startMinutes, startSeconds, nowInfoText, left);
            nowInfoLabel.setText(text);
            // Ticks once a second; a new readNowInfo or any sendCommand removes pending what 11
            // messages, so only one countdown runs.
            sendDelayedMessage(1000);
        }
    }

	// 上传进度条消息处理
    public class UploadHandler extends Handler
	{
		/**
		 * Created by message 1; message 2 updates it, so the start message must come before any
		 * progress message.
		 */
		ProgressDialog progressDialog;
		@Override
		public void handleMessage(Message msg) {

			switch (msg.arg1)
			{
				// Start uploading the file.
				case 1:
					progressDialog = new ProgressDialog(MainActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMessage("文件正在上传中...");
					progressDialog.show();
					break;
				// Update the upload progress.
				case 2:
					// arg2 is the percentage from 0 to 100 computed in uploadFile.
					progressDialog.setProgress(msg.arg2);
					break;
				// Show a message.
				case 3:
					showMessage((String)msg.obj, true, 1);
					break;
				// Dismiss progress when upload finished.
				case 4:
					// Null when the upload never started, for example when the server refused the
					// file name.
					if (progressDialog != null) progressDialog.dismiss();
					break;
			}
		}
	}

    /**
     * Sends command 0x1D, the name length, the NUL-terminated gb2312 name, then reads one reply
     * byte. Reply 1 means the server is ready, and the file size and data in 1000-byte blocks
     * follow. Returns 0 on success, -1 on a create or I/O failure, -2 without permission and -3
     * for free users. Any other reply falls through and returns 0 with no data sent. Progress is
     * reported through progressHandler.
     */
    private int uploadFile(String path, String fileName) {
        File file = null;
        file = new File(path + fileName);
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            // The size sent to the server is taken from available() before any bytes are read.
            int fileLength = fileInputStream.available();
            // The trailing NUL is counted in the length sent just below.
            byte[] fileNameBuf = (fileName  + '\0').getBytes("gb2312");
            int fileNameLength = fileNameBuf.length;

            // Send the upload file command.
            if (!sendByte((byte) 0x1D, false)) return -1;
            // The length is written without a flush so it goes out together with the name.
            writeBytes(intToBytes(fileNameLength), false);  // Write the filename size.
            writeBytes(fileNameBuf, true);                  // Write the filename.
            byte result = readByte();
            if (result == -1) {     // File creation error.
                fileInputStream.close();
                Message msg = new Message();
                msg.arg1 = 3;
                msg.obj = "服务端文件创建失败,上传失败!";
                progressHandler.sendMessage(msg);
                return -1;
            } else if (result == -3) {
                fileInputStream.close();
                Message msg = new Message();
                msg.arg1 = 3;
                msg.obj = "您没有权限进行此操作!";
                progressHandler.sendMessage(msg);
                return -2;
            } else if (result == -4) {
                fileInputStream.close();
                Message msg = new Message();
                msg.arg1 = 3;
                msg.obj = "免费用户不能进行该操作!";
                progressHandler.sendMessage(msg);
                return -3;
            } else if (result == 1) {    // Continue writing the file size.
                // Progress messages start the dialog before the size is sent.
                byte[] buf = new byte[1000];        // 1000 bytes per read/write iteration.
                Message msg = new Message();
                msg.arg1 = 1;
                progressHandler.sendMessage(msg);

                writeBytes(intToBytes(fileLength), true); // Write the file size.
                int fileSize = fileLength, length = 0, readLength = 0;
                // For example a 2500-byte file is read as 1000, 1000 and 500 bytes, with progress
                // 40, 80 and 100.
                while (fileSize > 0) {
                    if (fileSize > 1000) {
                        length = fileInputStream.read(buf, 0, 1000);
                    } else {
                        length = fileInputStream.read(buf, 0, fileSize);
                    }
                    fileSize -= length;
                    // A failed write throws to the catch below, which reports failure and closes
                    // the progress dialog.
                    if (!writeBytes(buf, length, true)) throw new IOException("send failed"); // Write data.
                    readLength += length;

                    // Update the progress bar.
                    msg = new Message();
                    msg.arg1 = 2;
                    // The long multiply keeps readLength * 100 from passing the int range, which
                    // would happen above about 21 MB.
                    msg.arg2 = (int) ((long) readLength * 100 / fileLength);
                    progressHandler.sendMessage(msg);
                }
                fileInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.arg1 = 3;
            msg.obj = "文件上传失败!";
            progressHandler.sendMessage(msg);
            msg = new Message();
            msg.arg1 = 4;
            progressHandler.sendMessage(msg);
            return -1;
        } finally {
            try {
                // Runs on every exit path; close on an already closed stream has no effect.
                if (fileInputStream != null) fileInputStream.close();
            } catch (IOException e) {
            }
        }
        return 0;
    }

    /**
     * Returns upper-case hex; the relay login lower-cases it before sending.
     */
    private String md5(String s) {
		try {
			// Hash the UTF-8 bytes of the string and convert the digest to hex.
			return bytesToHex(MessageDigest.getInstance("MD5").digest(s.getBytes("utf-8")));

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
    private String bytesToHex(byte[] bytes) {
        final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i=0; i<bytes.length; i++) {
            // Masking with 0x0f removes the sign bits of negative bytes; for example 0xA5 gives
            // 'A' then '5'.
            ret.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
            ret.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return ret.toString();
    }

	/**
	 * weekday must be 0 to 6 with Sunday first, as it indexes WEEKDAYS and is sent as subCode with
	 * action 2, code 0x2F.
	 */
	private void notifyTemporarySwitch(byte weekday)
	{
		String[] WEEKDAYS = new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
		Command switchCommand = new Command();
		switchCommand.action = 2;
		switchCommand.code = 0x2F;
		switchCommand.subCode = weekday;
		switchCommand.okText = "临时切换到" + WEEKDAYS[weekday] + "成功!";
		switchCommand.failText = "取消切换，回到正常状态!";
		switchCommand.noPermissionText = "您没有权限进行此操作!";
		commandThread.enqueue(switchCommand);
	}

	/**
	 * True while the first radio button in the schedule shift dialog is checked.
	 */
	private boolean delayAddChecked;

	/**
	 * Log text with the newest line first; cleared on entering the login layout, on successful
	 * login and by the clear button.
	 */
	private String currentText = "";
	private ArrayList<String> recordList = new ArrayList<>();
	
	/**
	 * The waiting dialog, reused while shown and set back to null when dismissed.
	 */
	AlertDialog alertDialog = null;

	/**
	 * id is the index tapped in menuItems: 0 weekday switch, 1 time shift, 2 pause, 3 resume, 4
	 * view schedule, and 5 or more loads server schedule id - 5.
	 */
	private void dispatchCommand(char id) {
		Command command;
		switch (id) {
		case 0:
			// A denied check has already shown its message, so the case only breaks.
			if (checkPermission(scheduleAccess))
				break;
			showWeekDialog();
			break;
		case 1:
			if (checkPermission(scheduleAccess))
				break;
			showDelayDialog();
			break;
		case 2:
			if (checkPermission(weekCommandAccess))
				break;

			// From protocol 980 the pause asks for a resume time; older servers get the plain stop
			// code.
			if (protocolVersion >= 980) {
				// 弹出停止作息窗口
				LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
				View viewDialog = inflater.inflate(R.layout.dlg_stop, null);
				final EditText editHour = (EditText) viewDialog
						.findViewById(R.id.editHour);
				final EditText editMinute = (EditText) viewDialog
						.findViewById(R.id.editMinute);
				final CheckBox checkBox = (CheckBox) viewDialog
						.findViewById(R.id.checkBoxReStart);
				ImageView img1 = (ImageView) viewDialog
						.findViewById(R.id.imageView_Hour);
				ImageView img2 = (ImageView) viewDialog
						.findViewById(R.id.imageView_Minute);
				
				// The default restart time is 1 hour 0 minutes.
				editHour.setText("1");
				editMinute.setText("0");
				// Editing either time field ticks the restart box, since a typed time only matters
				// when restart is on.
				editHour.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
	
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}
	
					@Override
					public void afterTextChanged(Editable s) {
						checkBox.setChecked(true);
					}
				});
				
				editMinute.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
	
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}
	
					@Override
					public void afterTextChanged(Editable s) {
						checkBox.setChecked(true);
					}
				});
				
				img1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ArrayList<ListItem> items = new ArrayList<ListItem>();
						// Choice i is i hours, so the list position is written straight into the
						// hour field.
						for (int i = 0; i < 24; i++) {
							ListItem item = new ListItem();
							item.text = i + "小时";
							item.color = Color.BLACK;
							item.icon = getBaseContext().getResources().getDrawable(
									R.drawable.icon_time);
							items.add(item);
						}
						
						AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
						b.setTitle("选择暂停运行时间");
						b.setSingleChoiceItems(new ChoiceAdapter(MainActivity.this,
								items, 0, -1), -1, new DialogInterface.OnClickListener() {									
							@Override
							public void onClick(DialogInterface dialog, int which) {
								editHour.setText("" + which);
								checkBox.setChecked(true);
								dialog.dismiss();
							}
						});
						b.show();
					}
				});
				
				img2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ArrayList<ListItem> items = new ArrayList<ListItem>();
						// Choice i is i minutes, 0 to 59.
						for (int i = 0; i < 60; i++) {
							ListItem item = new ListItem();
							item.text = i + "分钟";
							item.color = Color.BLACK;
							item.icon = getBaseContext().getResources().getDrawable(
									R.drawable.icon_time);
							items.add(item);
						}
						
						AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
						b.setTitle("选择暂停运行时间");
						b.setSingleChoiceItems(new ChoiceAdapter(MainActivity.this,
								items, 0, -1), -1, new DialogInterface.OnClickListener() {									
							@Override
							public void onClick(DialogInterface dialog, int which) {
								editMinute.setText("" + which);
								checkBox.setChecked(true);
								dialog.dismiss();
							}
						});
						b.show();
						
					}
				});
				
				AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
				b.setTitle("暂停作息表运行？");			
				
				b.setView(viewDialog);
				b.setPositiveButton("是", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty field counts as 0.
						int a = editHour.length() == 0 ? 0 : Integer.parseInt(editHour.getText().toString());
						int b = editMinute.length() == 0 ? 0 : Integer.parseInt(editMinute.getText().toString());
						boolean reStart = checkBox.isChecked();

						Command command = new Command();
						// Action 3 writes the code, then the parameter as four little-endian
						// bytes, then reads one result byte.
						command.action = 3;
						command.code = 0x45;
						// The time goes as total minutes: 1 hour 30 minutes sends 90, which
						// MessageHandler, seeing code 0x45 (69), shows as 1小时30分钟. An unticked box
						// sends 0.
						if (reStart)
							command.parameter = a * 60 + b;
						else
							command.parameter = 0;
						command.okText = "作息表暂停运行[无晴雨天信息]!";
						// Result 2 or 3 selects these texts, one for sunny and one for rainy mode;
						// 1 shows okText.
						command.extraCode = 2;
						command.extraText = "作息表暂停运行[晴天模式]!";
						command.altCode = 3;
						command.altText = "作息表暂停运行[雨天模式]!";
						command.noPermissionText = "您没有权限进行此操作!";
						commandThread.enqueue(command);
						// 取环境信息
						if (protocolVersion >= 983)
							sendCommand(106, (byte) 0);
					}
				});
				b.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				b.show();

			} else {
				// 发送停止作息命令
				command = new Command();
				// Action 1 sends only the code and reads one result byte.
				command.action = 1;
				command.code = 3;
				command.okText = "作息表暂停运行[无晴雨天信息]!";
				command.extraCode = 2;
				command.extraText = "作息表暂停运行[晴天模式]!";
				command.altCode = 3;
				command.altText = "作息表暂停运行[雨天模式]!";
				command.noPermissionText = "您没有权限进行此操作!";
				commandThread.enqueue(command);
				
				// 取环境信息
				if (protocolVersion >= 983)
					sendCommand(106, (byte) 0);
			}
			break;
		case 3:
			if (checkPermission(weekCommandAccess))
				break;

			// 发送开始作息命令
			command = new Command();
			command.action = 1;
			command.code = 4;
			command.okText = "作息表开始运行[无晴雨天信息]!";
			command.extraCode = 2;
			command.extraText = "作息表开始运行[晴天模式]!";
			command.altCode = 3;
			command.altText = "作息表开始运行[雨天模式]!";
			command.noPermissionText = "您没有权限进行此操作!";
			commandThread.enqueue(command);
			// 取环境信息
			if (protocolVersion >= 983)
				sendCommand(106, (byte) 0);
			break;
		case 4:
			// 加载到最新的作息表数据
			showScheduleInfo(-1);
			break;
		default:
			// For example menu position 7 loads server schedule 2.
			int index = id - 5;
			if (index < 0 || checkPermission(scheduleAccess))
				return;

			// 发送命令
			command = new Command();
			// Action 5 sends the parameter as two little-endian bytes, then reads the result.
			command.action = 5;
			// MessageHandler uses code 36 to move the selected-schedule icon to the new index.
			command.code = 36;
			command.parameter = index;
			command.okText = "远程作息表加载成功[无晴雨天信息]!";
			command.failText = "远程作息表加载失败!";
			command.errorText = "远程作息表加载成功[停播状态中]!";
			command.noPermissionText = "您没有权限进行此操作!";
			command.extraCode = 2;
			command.extraText = "远程作息表加载成功[晴天模式]!";
			command.altCode = 3;
			command.altText = "远程作息表加载成功[雨天模式]!";
			commandThread.enqueue(command);
			// 取环境信息
			if (protocolVersion >= 983)
				sendCommand(106, (byte) 0);
			break;
		}
	}

	/**
	 * Builds a bare command with no message texts. For internal actions the byte is an argument:
	 * for 100 nonzero means a silent reconnect, for 101 it is the list type and for 106 the delay
	 * in seconds. It first drops any pending now-info tick.
	 */
	private void sendCommand(int cmd, byte seed) {
		Command command = new Command();
		messageHandler.removeMessages(11);
		command.action = cmd;
		command.code = seed;
		commandThread.enqueue(command);
	}

	/**
	 * arg1 13 updates the network banner; type 0 idle, 1 busy with animation, 2 hidden, 3 error.
	 */
	private void sendStatusMessage(int type, String msg) {
		Message myMessage = new Message();
		myMessage.arg1 = 13;
		myMessage.arg2 = type;
		myMessage.obj = msg;
		messageHandler.sendMessage(myMessage);
	}
	
	/**
	 * Below Android 6 nothing is requested and no result callback follows, but hasPermission
	 * returns true there, so callers never reach this.
	 */
	public static void requestPermissions(Activity activity,
			String[] permissions, int requestCode)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
	
	/**
	 * Items are listed as amplifier records, then text records, then presets, and the clear
	 * entries come last. The click handler finds the clear entries by counting back from the end.
	 * Every element of recentPowers and recentTexts must be non-null.
	 */
	private void showRecordPicker(EditText editText) {
		int len;
		boolean hasPowers = false;
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		
		for (int i = 0; i < 3; i++) {
			// Empty slots are skipped, so only used entries are listed.
			len = recentPowers[i].length();
			if (len <= 0)
				continue;
			ListItem item = new ListItem();
			item.text = recentPowers[i];
			item.color = Color.rgb(0, 0x88, 0);
			item.icon = getBaseContext().getResources().getDrawable(
					R.drawable.icon_power);
			items.add(item);
			hasPowers = true;
		}
		
		boolean hasTexts = false;
		for (int i = 0; i < 3; i++) {
			len = recentTexts[i].length();
			if (len <= 0)
				continue;
			hasTexts = true;
			ListItem item = new ListItem();
			item.text = recentTexts[i];
			item.color = Color.BLACK;
			item.icon = getBaseContext().getResources().getDrawable(
					R.drawable.icon_speak);
			items.add(item);
		}
		// Presets come from powerString, one per line.
		if (presetCommands != null)
			for (String o : presetCommands) {
				ListItem item = new ListItem();
				item.text = o;
				item.color = Color.rgb(0, 0x88, 0xff);
				item.icon = getBaseContext().getResources().getDrawable(
						R.drawable.icon_default);
				items.add(item);
			}
		
		// 没有内容时
		if (items.size() <= 0)
			return;
		
		if (hasPowers) {
			ListItem item = new ListItem();
			item.text = "清除功放控制记录...";
			item.color = Color.rgb(0x88, 0, 0);
			item.icon = getBaseContext().getResources().getDrawable(
					R.drawable.icon_clear);
			items.add(item);
		}
		
		if (hasTexts) {
			ListItem item = new ListItem();
			item.text = "清除文本朗读记录...";
			item.color = Color.rgb(0x88, 0, 0);
			item.icon = getBaseContext().getResources().getDrawable(
					R.drawable.icon_clear);
			items.add(item);
		}
		
		AlertDialog.Builder b2 = new AlertDialog.Builder(MainActivity.this);
		b2.setTitle("请选择内容");
		final ChoiceAdapter cA = new ChoiceAdapter(MainActivity.this,
				items, 0, -1);
		final boolean textsListed = hasTexts, powersListed = hasPowers;
		b2.setSingleChoiceItems(cA, -1,
				new DialogInterface.OnClickListener() {									
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// For example 2 powers, 1 text and 2 presets give 7 entries: power clear
						// at 5 (count - 2) and text clear at 6 (count - 1). With powers only, its
						// clear entry is the last.
						if ((!textsListed && powersListed && which == cA.getCount()  - 1)
								|| (textsListed && powersListed && which == cA.getCount()  - 2)) {
							// 清除功放控制记录
							AlertDialog.Builder b3 = new AlertDialog.Builder(
									MainActivity.this);											
							b3.setTitle("清理记录");
							b3.setMessage("真的要清理功放控制记录吗？");
							b3.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {									
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											recentPowers[0] = "";
											recentPowers[1] = "";
											recentPowers[2] = "";
											showMessage("记录已经被清理！", false, 2);
										}
									});							
							b3.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {									
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							b3.show();
						} else if (textsListed && which == cA.getCount()  - 1) {
							// 清除文本朗读记录
							AlertDialog.Builder b3 = new AlertDialog.Builder(
									MainActivity.this);											
							b3.setTitle("清理记录");
							b3.setMessage("真的要清理文本朗读记录吗？");
							b3.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {									
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											recentTexts[0] = "";
											recentTexts[1] = "";
											recentTexts[2] = "";
											showMessage("记录已经被清理！", false, 2);
										}
									});							
							b3.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {									
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							b3.show();
						} else {
							// Any other choice only copies its text into the edit box; nothing is
							// sent.
							editText.setText(items.get(which).text);
						}
					}
				});
		b2.show();
		
	}
	
	@SuppressLint("DefaultLocale")
	private void showSchedule(String data, int day) {
		int cnt;
		String[] strAry = null;
		
		// State 4 shows the week layout.
		sendStateMessage(4);
		// Set before setSelection so the spinner callback sees the same day and does not request
		// it again.
		lastWeekSelection = day;
		daySpinner.setSelection(day);
		if (data != null && data.length() > 0) {
			// For example "a*b*c*d**e*f*g*h" splits into two rows of four fields.
			strAry = data.split("\\*\\*");
			cnt = strAry.length;
		} else {
			cnt = 0;
		}

		// Rows needed minus data rows present: 3 rows against a header and 5 rows gives -2 and the
		// last two are hidden, while a header and 1 row gives 2 and two rows are inflated.
		int matPos = cnt - (scheduleTable.getChildCount() - 1);
		// 多余的行隐藏，不够的行补上
		if (matPos < 0) {
			for (int i = scheduleTable.getChildCount()-(-matPos); i < scheduleTable
					.getChildCount(); i++)
				scheduleTable.getChildAt(i).setVisibility(View.GONE);
		} else if (matPos > 0) {
			LayoutInflater inflater = LayoutInflater.from(this);
			do {
				View view = inflater.inflate(R.layout.item_week, null);
				scheduleTable.addView(view);
			} while (--matPos > 0);
		}
		
		if (cnt == 0) {
			emptyView.setVisibility(View.VISIBLE);
			return;
		}
		
		emptyView.setVisibility(View.GONE);

		// 更新作息表每一行列内容
		for (int i = 0; i < cnt; i++) {
			String[] row = strAry[i].split("\\*");
			// Rows with fewer than four fields are skipped and keep whatever they showed before.
			if (row.length < 4)
				continue;
			TableRow tableRow = ((TableRow) scheduleTable.getChildAt(i + 1));
			TextView t = (TextView) tableRow.getChildAt(0);
			t.setText("" + (i + 1));
			t = (TextView) tableRow.getChildAt(1);
			t.setText(row[0]);
			t = (TextView) tableRow.getChildAt(2);
			t.setText(row[1]);
			t = (TextView) tableRow.getChildAt(3);
			t.setText(row[2]);
			t = (TextView) tableRow.getChildAt(4);
			t.setText(row[3]);

			tableRow.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * value 1 writes only the log, 2 only shows a toast, and any other value does both; longTime
	 * picks the long toast.
	 */
	private void showMessage(String msg, boolean longTime, int value) {
		if (value != 1) {
			if (toast != null)
				toast.cancel();
			// 1 and 0 are the values of Toast.LENGTH_LONG and Toast.LENGTH_SHORT.
			toast = Toast.makeText(getApplicationContext(), msg, longTime ? 1
					: 0);
			toast.show();
		}
		if (value != 2) {
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss  ");
			// Each line gets an HH:mm:ss stamp and goes to the top.
			currentText = sdf.format(date) + msg + "\r\n" + currentText;
			statusText.setText(currentText);
		}
	}

	/**
	 * arg1 7 shows the waiting dialog with text when cmd is true and dismisses it when false. Show
	 * requests are dropped on the splash screen, which shows its own progress text.
	 */
	private void queueSend(boolean cmd, String text) {
		if (cmd && loginState == 0)
			return;
		
		Message msg = new Message();
		msg.arg1 = 7;
		msg.arg2 = cmd ? 1 : 0;
		msg.obj = text;
		messageHandler.sendMessage(msg);
	}
	
	private boolean sendByte(byte value, boolean flush) {
		final byte[] bytes = new byte[1];
		
		bytes[0] = value;
		return writeBytes(bytes, flush);
	}
	
	public static boolean hasPermission(Context ctx, String permission) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return ContextCompat.checkSelfPermission(ctx, permission)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns false without a socket or on a write error. An error also sets busy, which makes the
	 * command loop's one-second check try to reconnect, re-reads the network state and shows the
	 * error banner.
	 */
	private boolean writeBytes(byte[] bytes, int len, boolean flush) {
		try {
			if (socket == null) {
				return false;
			} else {
				socket.getOutputStream().write(bytes, 0, len);
				if (flush)
					socket.getOutputStream().flush();
				return true;
			}
		} catch (IOException e) {
			busy = true;
			networkState = NetworkUtil.getNetworkState(MainActivity.this);
			sendStatusMessage(3,
					getResources().getString(R.string.net_error_msg));
			return false;
		}
	}

	private boolean writeBytes(byte[] bytes, boolean flush) {
		try {
			if (socket == null) {
				return false;
			} else {
				socket.getOutputStream().write(bytes);
				if (flush)
					socket.getOutputStream().flush();
				return true;
			}
		} catch (IOException e) {
			busy = true;
			networkState = NetworkUtil.getNetworkState(MainActivity.this);
			sendStatusMessage(3,
					getResources().getString(R.string.net_error_msg));
			return false;
		}
	}

	/**
	 * Little-endian decode of four bytes. Masking keeps each byte unsigned; for example {0x10,
	 * 0x27, 0, 0} gives 10000 and four 0xFF bytes add up to -1.
	 */
	private static int bytesToInt(byte[] b)
	{
		int res, tmp;
		
		res = (b[0] > 0) ? (int) b[0] : (b[0] & 0xff);
		tmp = (b[1] > 0) ? (int) b[1] : (b[1] & 0xff);
		res += (tmp << 8);
		
		tmp = (b[2] > 0) ? (int) b[2] : (b[2] & 0xff);
		res += (tmp << 16);
		
		tmp = (b[3] > 0) ? (int) b[3] : (b[3] & 0xff);
		res += (tmp << 24);

		return res;
	}
	
	/**
	 * Sends 66 and the day, then compares the server checksum with the one cached in ShowWeek.
	 * Only on a difference does it send 67 and the day, read a length and that many bytes, decode
	 * gb2312 and cache both. Returns "" when the first write fails and null for an empty reply or
	 * a read error.
	 */
	private String loadWeek(byte week) {
		int cnt;
		String result;
		SharedPreferences sp = getSharedPreferences("ShowWeek", 0);
		int savedCrc = sp.getInt("WeekCrc" + week, 0);

		if (!sendByte((byte) 66, false))
			return "";
		// Code and day go out together; only the second write flushes.
		sendByte(week, true);
		int crc = readInt();
		
		// 校验值不同时重新下载作息表并缓存
		if (savedCrc != crc) {
			
			sendByte((byte) 67, false);
			sendByte(week, true);
			cnt = readInt();
			if (cnt <= 0)
				return null;
			
			// 按块读取，内存只随实际收到的数据增长
			byte[] chunk = new byte[Math.min(cnt, 8192)];
			ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
			try {
				int remaining = cnt;
				while (remaining > 0) {
					int n = Math.min(remaining, chunk.length);
					// readSocket reads up to the whole buffer length, so the last piece needs an
					// array of the exact size.
					byte[] part = (n == chunk.length) ? chunk : new byte[n];
					readSocket(part);
					received.write(part, 0, n);
					remaining -= n;
				}
				result = new String(received.toByteArray(), "gb2312");
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("WeekCrc" + week, crc);
			editor.putString("Week" + week, result);
			// commit writes synchronously on the command thread.
			editor.commit();
		} else {
			result = sp.getString("Week" + week, "");
		}
		return result;
	}

    /**
     * 最近使用的功放参数: 0最新  1次新 2最旧
     */
    private String[] recentPowers = new String[3];
    /**
     * 预存的功放命令，不加入最近使用列表
     */
    private String[] presetCommands;

	/**
	 * Player index that play commands go to; reset to 0 on each connect and on disconnect.
	 */
	static int currentTrack = 0;
    /**
     * Set from login flag 0x20. When set and amplifierAccess is nonzero, play and speak actions
     * show a waiting dialog until the result message closes it.
     */
    private boolean amplifierControl;
    /** 作息表当前是否为晴天模式 */
    private boolean sunnyMode;

	/** 0 表示移动网络 */
	private int networkState;

	/**
	 * Relay server host. A value starting with 'k' is resolved to an address before connecting and
	 * is set back to the host name after a failed connect.
	 */
	private String serverAddress;

    View waitingView = null;

	/**
	 * Amplifier or plugin command: access is checked, length limited to 1 to 250 characters, then
	 * sent as NUL-terminated gb2312 with action 11, which writes a one-byte length. The waiting
	 * dialog stays until the result arrives.
	 */
	private void sendCommand(String str) {
		byte[] bytes = null;
		try {
			if(checkPermission(powerAccess)) {
				return;
			}
			if(str.length()<1) {
				showMessage("请输入功放参数后再重试!",true,1);
				return;
			}
			if(str.length()>250){
				showMessage("输入的功放参数太长了,请修改后再重试!",true,1);
				return;
			}
			String str2 = str+'\0';
			bytes = str2.getBytes("gb2312");
			Command cmd = new Command();
			cmd.action = 0x0b;
			cmd.code = 0x10;
			cmd.param = bytes;
			cmd.okText = "功放控制运行成功!";
			// Texts starting with 插件 are plugin calls and get their own success text.
			if(str.startsWith("插件")) {
				cmd.okText ="插件调用命令已经发送";
			}
			cmd.failText = "功放控制运行有错!";
			cmd.errorText = "远程铃声系统中未开启功放控制!";
			cmd.noPermissionText = "您没有权限进行此操作!";
			commandThread.enqueue(cmd);
			showWaitingDialog(true,"功放操作中，请稍候...");

			// Repeats and presets are not added to the recent list.
			if(str.equals(recentPowers[0])||str.equals(recentPowers[1])||str.equals(recentPowers[2])) {
				return;
			}
			//判断预存的命令
			String[] arr = presetCommands;
			if(arr!=null) {
				for (String s : arr) {
					if (str.equals(s)) return;
				}
			}
			// The newest goes first and the oldest drops out: [a, b, c] plus d gives [d, a, b].
			recentPowers[2] = recentPowers[1];
			recentPowers[1] = recentPowers[0];
			recentPowers[0] = str;
		} catch (UnsupportedEncodingException e) {
		}
		
	}

	/**
	 * arg1 2 carries the level in arg2, with 10 added for a long toast; MessageHandler splits 12
	 * back into true and level 2.
	 */
	private void postStatus(String msg, boolean isAlert, int isGreen) {
		Message message = new Message();
		message.obj = msg;
		message.arg1 = 2;
		message.arg2 = isGreen;
		if (isAlert) message.arg2 += 10;
        messageHandler.sendMessage(message);
		return;
    }

	/**
	 * ignore is true when a reconnect re-requests voice during a broadcast, so no message or
	 * waiting dialog is shown then.
	 */
	private void sendSpeechCommand(boolean ignore) {
		if(busy) return;
		if(checkPermission(talkAccess)) {
			return;
		}
		Command cmd = new Command();
		boolean is3G = (networkState == 0);
		// 0x30 selects 32 kHz, 0x2b 16 kHz and 0x2e 8 kHz; MessageHandler starts the broadcast on
		// codes 48, 43 and 46, which are these values.
		int flag = 0x30;
		if(is3G) {
			switch(mode3G) {
			case 2:
				cmd.extraText="移动网络，32kHz高音质模式";
				break;
			case 1:
				flag = 0x2b;
				cmd.extraText = "移动网络，16kHz均衡模式";
				break;
			default:
				flag = 0x2e;
				cmd.extraText="移动网络，8kHz省流量模式";
			}
		}else {
			switch(modeWifi) {
			case 2:
				cmd.extraText="WIFI网络，32kHz高音质模式";
				break;
			case 1:
				flag = 0x2b;
				cmd.extraText = "WIFI网络，16kHz均衡模式";
				break;
			default:
				flag = 0x2e;
				cmd.extraText="WIFI网络，8kHz省流量模式";
			}
		}
		cmd.action = 1;
		cmd.code = (byte) flag;
		// Action 1 sends only the code; the mode value is passed later to
		// RemoteConnection.setTarget from the result message.
		cmd.parameter = is3G?mode3G:modeWifi;
		cmd.failText = "远程铃声系统现在无法开始网络语音!";
		cmd.errorText = "远程铃声系统已经有用户在使用网络语音!";
	    cmd.noPermissionText = "您没有权限进行此操作!";
        cmd.freeUserText = "免费用户不能进行该操作!";
		commandThread.enqueue(cmd);
		if(!ignore) {
			showMessage("实时语音命令已发送!", false, 1);
			if(!amplifierControl || amplifierAccess == 0) return;
			showWaitingDialog(true,"打开功放中，请稍候...");
		}
    }

	/**
	 * Must run on the main thread; background threads use queueSend. A second show only replaces
	 * the text of the open dialog, and hide dismisses it and clears the field.
	 */
	private void showWaitingDialog(boolean show, String msg) {
		if (show) {
			if (alertDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				waitingView = LayoutInflater.from(this).inflate(R.layout.dlg_waiting, null);
				((TextView) waitingView.findViewById(R.id.textView_message)).setText(msg);
				ImageView imageView = (ImageView) waitingView.findViewById(R.id.imageView_waiting);
				builder.setView(waitingView);
				((AnimationDrawable) imageView.getDrawable()).start();
				alertDialog = builder.show();
				//透明背景
				ColorDrawable background = new ColorDrawable();
				// Color 0 is fully transparent, leaving only the dialog's content visible.
				background.setColor(0);
				alertDialog.setCancelable(false);
				alertDialog.getWindow().setBackgroundDrawable(background);
			} else {
				((TextView) waitingView.findViewById(R.id.textView_message)).setText(msg);
			}
		} else if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * 最多读取10次，返回读到的字节数，连接断开时返回-1
	 */
	static int readSocket(byte[] buf) {
		int i=buf.length;
		// With no socket, 0 is returned and the buffer stays zero, so readInt then yields 0.
		if(socket==null) return 0;
		int counter=0;
		int sum = 0;
		// A reply arriving in pieces needs several reads; for example a 4-byte value that comes as
		// 1, 1 and 2 bytes takes three turns. After ten short reads the partial count is returned.
		while(counter < 10 && i > 0) {
			try {
				int ret = socket.getInputStream().read(buf,sum,i);
				if(ret < 0) return -1; //服务器连接已断开
				sum+=ret;
				i-=ret;
				counter++;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		return sum ;
	}

	/**
	 * arg1 9 sets the weather mode label.
	 */
	private void postDisplayText(String msg) {
		Message message = new Message();
		message.arg1 = 9;
		message.obj = msg;
		messageHandler.sendMessage(message);
	}

	/**
	 * Relay mode hides the address and port rows, and the login button is rechecked since relay
	 * login needs only name and password.
	 */
	private void updateLoginTitle(boolean is8080) {
		updateLoginButton();
		((TextView) this.findViewById(R.id.textView_logintitle)).setText(is8080?"网页遥控账号登录":"内网遥控插件账号登录");
		this.findViewById(R.id.lyaout_ipaddr).setVisibility(is8080?View.GONE:View.VISIBLE);
		this.findViewById(R.id.lyaout_port).setVisibility(is8080?View.GONE:View.VISIBLE);
	}

	private void showInfoDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton("知道了",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Start time of the latest connect, used by handleLoginResult to keep the splash visible for
	 * at least one second.
	 */
	private long endTime ;
		
	/**
	 * Runs on the command thread. loginAttempt true sends progress to the banner and leaves state
	 * unchanged on failure; false shows progress in the waiting dialog or on the splash. Returns
	 * true only when handleLoginResult accepts the status byte.
	 */
	private boolean connectToServer(boolean loginAttempt) {
		byte b;

		try {
			// Any previous connection is closed first so the static socket always refers to the
			// current one.
			if(socket!=null) {
				try {
					socket.close();
					socket=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			currentTrack = 0;
            menuCount = 1;
			// The previously selected schedule gets its normal icon back before player and menu
			// state are reset.
			if(selectedIndex>=0&&(selectedIndex+5)<menuItems.size()) {
                menuItems.get(selectedIndex + 5).icon = this.getBaseContext().getResources().getDrawable(R.drawable.icon_zxb);
                selectedIndex = -1;
            }
			endTime = System.currentTimeMillis();
			if(loginAttempt) sendStatusMessage(1,userName+"登录中");
			else queueSend(true,userName+"登录中");
			// Shown only on the splash screen.
			postConnectStatus(userName+"登录中");

			socket = new Socket();
			
			// Relay login: name and hashed password go to the relay server on port 1600, which
			// answers with a status int.
			if (linkServer){
				// Only a name starting with 'k' is resolved here; on failure the name itself is
				// used for the connect.
				if (serverAddress.charAt(0) == 'k'){
					postConnectStatus("域名解析中");
					if (loginAttempt) sendStatusMessage(1,"域名解析中");
					else queueSend(true,"域名解析中");
					try {
						serverAddress = InetAddress.getByName("k.ringserver.example").getHostAddress();
					} catch (UnknownHostException e) {
						serverAddress = "k.ringserver.example";
						e.printStackTrace();
					}
				}
				InetSocketAddress addr = new InetSocketAddress(serverAddress, 1600);
				// A connect that takes longer than five seconds throws and ends in the failure
				// message below.
				socket.connect(addr, 5000);

				postConnectStatus("已连接到遥控服务器");
				if(loginAttempt) sendStatusMessage(1,"已连接到遥控服务器");
				else queueSend(true,"已连接到遥控服务器");
				//下面发送本机注册用户名
				byte[] b_username = userName.getBytes("gb2312");
				int i = b_username.length;
				writeBytes(intToBytes(i), false);
				writeBytes(b_username, true);
				//下面发送本机注册用户密码
				byte[] b_password =  md5(password).toLowerCase().getBytes();
				writeBytes(intToBytes(b_password.length), false);
				writeBytes(b_password, true);

				// 下面接受服务器反馈
				int rc = readInt();
				if (rc == 0) {
					// Polls once a second by sending 0. A 0 reply means ready and -1 (also what
					// readByte returns on a failed read) gives up; any other value waits another
					// second.
					while (true) {
						sendByte((byte)0, true);
						b = readByte();
						if (b == (byte)0) break;
						else if (b == (byte)-1) {
							try {
								if(socket!=null) {
									socket.close();
									socket=null;
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							if(loginAttempt) sendStatusMessage(1,"连接超时，未连接到铃声系统!");
							else postStatus("连接超时，未连接到铃声系统!", false, loginState == 2 ? 1 : 2);
							return false;
						}

						Thread.sleep(1000);
					}
					// The next byte is the login status flags decoded by handleLoginResult.
					b = readByte();
					if (b == (byte)-1) {
						try {
							if(socket!=null) {
								socket.close();
								socket=null;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						if(loginAttempt) sendStatusMessage(1,"连接超时，未连接到铃声系统!");
						else postStatus("连接超时，未连接到铃声系统!", false, loginState == 2 ? 1 : 2);
						return false;
					}
					else {
						if(loginAttempt) sendStatusMessage(1,"连接成功，正获取信息");
						else queueSend(true,"连接成功，正获取信息");
						postConnectStatus("连接成功，正获取信息");
						return handleLoginResult(b);
					}
				}
				else if (rc == -1) {
					if(loginAttempt) sendStatusMessage(1,"连接超时，未连接到铃声系统!");
					else postStatus("连接超时，未连接到铃声系统!", false, loginState==2?1:2);
					return false;
				}
				else if (rc == 5){
					//login redirect
					int tokenLen = readInt();
					if(tokenLen<=0||tokenLen>100) {
						socket.close();
						socket = null;
						return false;
					}
					byte[] token = new byte[tokenLen];
					readSocket(token);
					rc=readInt();
					if(rc<=0||rc>100) {
						socket.close();
						socket = null;
						return false;
					}
					byte[] b_t = new byte[rc];
					readSocket(b_t);
					String host = new String(b_t,"gbk");
					int relayPort = readInt();
					int rspLen = readInt();
					byte[] rsp = new byte[64];
					readSocket(rsp);
					// The relay socket is swapped for one to the given host and port.
					socket.close();
					InetSocketAddress relayAddr = new InetSocketAddress(host, relayPort);
					socket = new Socket();
					socket.connect(relayAddr, 5000);
					postConnectStatus("已连接到中转服务器");
					if(loginAttempt) sendStatusMessage(1,"已连接到中转服务器");
					else queueSend(true,"已连接到中转服务器");
					//下面发送本机注册用户名
					writeBytes(intToBytes(i), false);
					writeBytes(b_username, false);
					writeBytes(intToBytes(tokenLen), false);
					writeBytes(token, false);
					writeBytes(intToBytes(rspLen), false);
					writeBytes(rsp, true);

					while (true) {
						sendByte((byte)0, true);
						b = readByte();
						if (b == (byte)0) break;
						else if (b == (byte)-1) {
							try {
								if(socket!=null) {
									socket.close();
									socket=null;
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							if(loginAttempt) sendStatusMessage(1,"连接超时，未连接到铃声系统!");
							else postStatus("连接超时，未连接到铃声系统!", false, loginState == 2 ? 1 : 2);
							return false;
						}

						Thread.sleep(1000);
					}
					b = readByte();
					if (b == (byte)-1) {
						try {
							if(socket!=null) {
								socket.close();
								socket=null;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						if(loginAttempt) sendStatusMessage(1,"连接超时，未连接到铃声系统!");
						else postStatus("连接超时，未连接到铃声系统!", false, loginState==2?1:2);
						return false;
					}
					else {
						if(loginAttempt) sendStatusMessage(1,"连接成功，正获取信息");
						else queueSend(true,"连接成功，正获取信息");
						postConnectStatus("连接成功，正获取信息");
						return handleLoginResult(b);
					}
				}
				else {
					// Error reply: a length of 1 to 499 and a gb2312 message, shown as is; other
					// lengths show nothing here.
					rc = readInt();
					
					if(rc>0&&rc<500) {
						byte[] b_t = new byte[rc];
						readSocket(b_t);
						String errMsg = new String(b_t, "gb2312");
						if(loginAttempt) sendStatusMessage(1,errMsg);
						else postStatus(errMsg, false, 3);
					}
					if (socket != null) socket.close();
					socket = null;
					return false;
				}
			}
			
			else{
			// Direct login; a port that is not a number throws and ends in the failure message.
			port = Integer.parseInt(portString);
			InetSocketAddress address = new InetSocketAddress(addr, port);
			socket.connect(address, 5000);

				// Only CRC32 checksums of the gb2312 name and password are sent, each as four
				// little-endian bytes, and one status byte comes back.
				CRC32 crc = new CRC32();
				crc.update(userName.getBytes("gb2312"));
				// getValue returns 0 to 2^32 - 1 as a long; the cast keeps the low 32 bits.
				int crcValue = (int) crc.getValue();// 取得校验值
				byte[] nameCrcBytes = intToBytes(crcValue);

				crc = new CRC32();
				crc.update(password.getBytes("gb2312"));
				crcValue = (int) crc.getValue();// 取得校验值
				byte[] passwordCrcBytes = intToBytes(crcValue);
				// 发送用户名和密码的校验值
				writeBytes(nameCrcBytes, false);
				writeBytes(passwordCrcBytes, true);

				b = readByte();
				if(loginAttempt) sendStatusMessage(1,"连接成功，正获取信息");
				else queueSend(true,"连接成功，正获取信息");
				postConnectStatus("连接成功，正获取信息");
				return handleLoginResult(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The relay host is reset so the next attempt resolves it again.
		if(linkServer)serverAddress = "k.ringserver.example";
		if(loginAttempt) sendStatusMessage(1,"连接超时，未连接到铃声系统!");
		else postStatus("连接远程铃声系统失败！", true, loginState==2?1:2);
		return false;

	}

    /**
     * Called when a play result reports that another player is active; both indexes must be within
     * playerNames.
     */
    private void confirmSwitchTrack(final int selected) {
		if (selected<0) return;
		if (selected == currentTrack) return;

        String msg="当前的"+playerNames.get(currentTrack)+"没有播放音乐，切换到正在播放的"+playerNames.get(selected)+"吗？";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("是否自动切换");
        builder.setMessage(msg);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectTrack(selected);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Only on the splash screen; arg1 12 writes the text under the splash.
	 */
	private void postConnectStatus(String msg) {
		if (loginState != 0) return;
		Message message = new Message();
		message.arg1 = 12;
		message.obj = msg;
		messageHandler.sendMessage(message);
	}

	/**
	 * sunnyMode changes before the reply, so the next tap always asks for the other mode; code 1
	 * means sunny and 2 rainy, and MessageHandler sets the label from the reply.
	 */
	private void setSunnyMode(boolean sunny) {
		if(checkPermission(weatherAccess)) {
			return;
		}
		Command cmd;
		String msg;
		if (sunny) {
			sunnyMode = true;
			cmd = new Command();
			cmd.action = 1;
			cmd.code = 1;
			msg = "作息表成功切换到[晴天模式]!";
		} else {
			sunnyMode = false;
			cmd = new Command();
			cmd.action = 1;
			cmd.code = 2;
			msg = "作息表成功切换到[雨天模式]!";
		}
		cmd.okText = msg;
		cmd.failText = "作息表中无晴雨天信息,切换无效!";
		cmd.errorText = "作息表处于停播状态!";
		cmd.noPermissionText = "您没有权限进行此操作!";
		commandThread.enqueue(cmd);
	}

	/**
	 * Action 7 sends code 50 and the index with no reply. The label and message change only for a
	 * known name, but currentTrack changes in any case.
	 */
	private void selectTrack(int track) {
		if (this.currentTrack != track) {
			Command cmd = new Command();
			cmd.action = 7;
			cmd.code = 50;
			cmd.subCode = (byte) track;
			commandThread.enqueue(cmd);
			if (track < playerNames.size()) {
				controlStatusView.setText(playerNames.get(track) + "状态控制:");
				showMessage(playerNames.get(track) + "设置为当前远程播放器", true, 1);
			}
			this.currentTrack = track;
		}
	}

    private final ArrayList<String> itemNames = new ArrayList<>();
    /**
     * Number of sub players: the options menu shows menuCount + 1 player entries with ids 2 to 2 +
     * menuCount, exit at menuCount + 3 and setup at menuCount + 4.
     */
    private int menuCount = 1;

    /**
     * Restores a cached list from its own preferences file: 1 to 3 track lists, 4 the schedule
     * menu, 5 song pages, 6 song labels, 7 player names. Each file stores "sum" and keys of a
     * prefix plus index. Returns the count read, or 0 when the file is empty. A stored sum of 0
     * clears that list's checksum so the next login downloads it.
     */
    private int loadSavedItems(int which) {
        String key;
        int k;
        switch (which) {
            case 1:
                cyItems.clear();
                SharedPreferences preferences = getSharedPreferences("cy", MODE_PRIVATE);
                if (preferences.getAll().isEmpty()) {
                    return 0;
                }
                int totalCount = preferences.getInt("sum", 0);
                for (k = 0; k < totalCount; k++) {
                    key = "cy" + k;
                    ListItem listItem = new ListItem();
                    listItem.text = preferences.getString(key, "");
                    // Packed ARGB: -7653450 is 0xFF8B37B6, the same color loadRemoteData gives
                    // these items.
                    listItem.color = (-7653450);
                    Drawable drawable = getBaseContext().getResources().getDrawable(R.drawable.icon_cy);
                    listItem.icon = drawable;
                    cyItems.add(listItem);
                }
                if (totalCount <= 0) {
                    cyCrc = 0;
                }
                break;
            case 2:
                lbItems.clear();
                preferences = getSharedPreferences("lb", MODE_PRIVATE);
                if (preferences.getAll().isEmpty()) {
                    return 0;
                }
                totalCount = preferences.getInt("sum", 0);
                for (k = 0; k < totalCount; k++) {
                    key = "lb" + k;
                    ListItem listItem = new ListItem();
                    listItem.text = preferences.getString(key, "");
                    // -15949789 is 0xFF0CA023.
                    listItem.color = (-15949789);
                    listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_lb);
                    lbItems.add(listItem);
                }
                if (totalCount <= 0) {
                    lbCrc = 0;
                }
                break;
            case 3:
                remoteSongs.clear();
                preferences = getSharedPreferences("ym", MODE_PRIVATE);
                if (preferences.getAll().isEmpty()) {
                    return 0;
                }
                totalCount = preferences.getInt("sum", 0);
                for (k = 0; k < totalCount; k++) {
                    key = "ym" + k;
                    ListItem listItem = new ListItem();
                    listItem.text = preferences.getString(key, "");
                    // -15966545 is 0xFF0C5EAF.
                    listItem.color = (-15966545);
                    listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_ym);
                    remoteSongs.add(listItem);
                }
                if (totalCount <= 0) {
                    musicCrc = 0;
                }
                break;
            // The five fixed entries are added even when nothing is cached, so server schedules
            // always start at position 5.
            case 4:
                //menu item
                menuItems.clear();
                ListItem listItem = new ListItem();
                listItem.text = "切换星期...";
                listItem.color = -4436978;
                listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_cweek);
                menuItems.add(listItem);
                listItem = new ListItem();
                listItem.text = "调整时间...";
                //Color.rgb(0, 0, 255)
                listItem.color = -16776961;
                listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_time);
                menuItems.add(listItem);
                listItem = new ListItem();
                //Color.rgb(255, 0, 0)
                listItem.text = "暂停运行...";
                listItem.color = -65536;
                listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_stop);
                menuItems.add(listItem);
                listItem = new ListItem();
                listItem.text = "继续运行";
                listItem.color = -16742400;
                listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_run);
                menuItems.add(listItem);
                listItem = new ListItem();
                listItem.text = "查看作息表";
                listItem.color = -16742400;
                listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_see);
                menuItems.add(listItem);
                preferences = getSharedPreferences("zxb", MODE_PRIVATE);
                if (preferences.getAll().isEmpty()) {
                    return 0;
                }
                totalCount = preferences.getInt("sum", 0);
                for (k = 0; k < totalCount; k++) {
                    key = "zxb" + k;
                    listItem = new ListItem();
                    listItem.text = preferences.getString(key, "");
                    //Color.BLACK
                    listItem.color = (-16777216);
                    listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_zxb);
                    menuItems.add(listItem);
                }
                if (totalCount <= 0) {
                    scheduleCrc = 0;
                }
                break;
            case 5:
                //page
                preferences = getSharedPreferences("page", MODE_PRIVATE);
                if (preferences.getAll().isEmpty()) {
                    return 0;
                }
                totalCount = preferences.getInt("sum", 0);
                for (k = 0; k < totalCount; k++) {
                    key = "page" + k;
                    String tmp = preferences.getString(key, "");
                    // pageAdapter wraps musicNames, so adding here fills that list.
                    pageAdapter.add(tmp);
                }
                if (totalCount <= 0) {
                    pageCrc = 0;
                }
                break;
            case 6:
                // dj items
                preferences = getSharedPreferences("dj", MODE_PRIVATE);
                if (preferences.getAll().isEmpty()) {
                    return 0;
                }
                totalCount = preferences.getInt("sum", 0);
                for (k = 0; k < totalCount; k++) {
                    key = "dj" + k;
                    String tmp = preferences.getString(key, "");
                    gridLabels.add(tmp);
                }
                if (totalCount <= 0) {
                    djCrc = 0;
                }
                break;
            case 7:
                //player channel names
                playerNames.clear();
                preferences = getSharedPreferences("player", MODE_PRIVATE);
                if (preferences.getAll().isEmpty()) {
                    return 0;
                }
                totalCount = preferences.getInt("sum", 0);
                for (k = 0; k < totalCount; k++) {
                    key = "player" + k;
                    String tmp = preferences.getString(key, "");
                    playerNames.add(tmp);
                }
                // For example three names give menuCount 2.
                menuCount = playerNames.size() - 1;
                // A stored sum of 0 falls back to two default players and menuCount 1.
                if (totalCount <= 0) {
                    menuCount = 1;
                    playerNames.add("主播放器");
                    playerNames.add("副播放器");
                    playerCrc = 0;
                }
                break;
            default:
                k = 0;
                break;
        }
        return k;
    }

    /*
     * Login status flags:
     * bit 0 clear: logged in, bit 2: weather info present, bit 3: sunny mode,
     * bit 4: running, bit 5: amplifier control online, bit 6: manual mode,
     * bit 7: sub player count available.
     * -1: wrong user name or password, -3: remote control not allowed at this time.
     */
    private boolean handleLoginResult(int protocolVersion) {
        // Status byte from the server, not the protocol number. Bit 0 clear means success. For
        // example 0x34 (52) sets bits 2, 4 and 5: running, rainy because bit 3 is clear, and
        // amplifier control online. The access fields, lists and account history are loaded before
        // switching to the main layout.
        if ((protocolVersion & 1) == 0) {
            String msg;
            connected = true;
            busy = false;
            if ((protocolVersion & 16) == 16)
                msg = userName + "：已连接，运行中，";
            else
                msg = userName + "：已连接，暂停中，";
            // arg1 5 clears the log for the new session.
            notifyTalkStart();
            if ((protocolVersion & 4) == 4) {
                if ((protocolVersion & 8) == 8) {
                    msg += "晴天模式!";
                    sunnyMode = true;
                    postDisplayText("晴天模式");
                } else {
                    msg += "雨天模式!";
                    sunnyMode = false;
                    postDisplayText("雨天模式");
                }
            } else msg += "无晴雨天信息!";
            postStatus(msg, true, 1);

            amplifierControl = (protocolVersion & 0x20) == 32;
            if (amplifierControl && ((protocolVersion & 0x40) == 64)) {
                postStatus("功放控制处于手控模式!", false, 1);
            }

            // The parameter hides the static field, so the class name is needed to store the
            // version.
            sendByte((byte) 0x12, true); // get protocol version
            MainActivity.protocolVersion = readInt();
            // Replies outside 0 to 2000 are treated as version 950.
            if (MainActivity.protocolVersion > 2000 || MainActivity.protocolVersion < 0)
                MainActivity.protocolVersion = 950;

            // Requests run one after another on this socket; each must read its whole reply before
            // the next is sent.
            loadRemoteData(1);
            loadRemoteData(2);
            loadRemoteData(3);
            loadRemoteData(4);
            if (MainActivity.protocolVersion >= 960) {
                loadRemoteData(5);
                loadRemoteData(6);
                loadRemoteData(7);
                if (MainActivity.protocolVersion >= 983) {
                    // From 983 the access flags and now-playing info are read too.
                    loadRemoteData(8);
                    readNowInfo();
                }
                if (MainActivity.protocolVersion >= 970) {
                    sendByte((byte) 0x44, true); // get selected index
                    selectedIndex = readInt();
                    if (selectedIndex >= 0 && selectedIndex + 5 < menuItems.size()) {
                        menuItems.get(selectedIndex + 5).icon = getBaseContext().getResources().getDrawable(R.drawable.icon_sel);
                    }
                }
            } else {
                // Before 960, flag 0x80 means the sub-player count can be asked for with 0x31; a
                // count of 2 builds 主播放器, 副播放器1 and 副播放器2.
                if ((protocolVersion & 0x80) == 0x80) {
                    sendByte((byte) 0x31, true); // get player channels count
                    // A failed read gives -1 and is raised to 1.
                    menuCount = readByte();
                    if (menuCount < 1) menuCount = 1;
                    playerNames.clear();
                    playerNames.add("主播放器");
                    for (int i = 1; i <= menuCount; i++) {
                        playerNames.add("副播放器" + i);
                    }
                }
                postStatus("铃声系统版本过低，请升级主程序与插件!", true, 3);
            }

            boolean found = false;
            // The login is added to the history unless an identical entry exists.
            for (int i = 0, sum = accounts.size(); i < sum; i++) {
                if (accounts.get(i).address.equals(addr) && accounts.get(i).port.equals
                        (portString) && accounts.get(i).user.equals
                        (userName) && accounts.get(i).password.equals(password)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                HistoryEntry user = new HistoryEntry();
                user.address = addr;
                user.port = portString;
                user.user = userName;
                user.password = password;
                accounts.add(user);
            }
            saveSettings();
            // For example a 300 ms login sleeps 700 ms so the splash is not just a flash.
            long tick = System.currentTimeMillis() - endTime;
            if (tick < 1000L && loginState == 0)
                try {
                    Thread.sleep(1000L - tick);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            // State 2 switches to the main layout on the main thread.
            sendStateMessage(2);
            return true;
        } else {
            String msg;
            // -1 means a wrong name or password and -3 a time when remote control is not allowed;
            // other odd values fail without a message.
            if (protocolVersion == -1)
                msg = "用户名或密码错误！";
            else if (protocolVersion == -3)
                msg = "当前时间被管理员设为不可遥控时间，请在允许的时间段再次尝试！";
            else return false;
            postStatus(msg, true, 2);
        }
        return false;
    }

    // little-endian encoding of an int
    static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        for (int k = 0; k < bytes.length; k++) {
            bytes[k] = Integer.valueOf(value & 0xff).byteValue();
            // Low byte first: 10000 gives {0x10, 0x27, 0, 0}, and negative values come out in
            // two's complement.
            value >>= 8;
        }
        return bytes;
    }

    /**
     * 网络状态改变时的监听对象
     */
    public static NetBroadcastReceiver.NetworkChangeListener networkListener;
    /**
     * Checksums of the cached lists for download types 1 to 6; equal server values skip the
     * download. Saved as crc1 to crc6.
     */
    private int cyCrc;
    private int lbCrc;
    private int musicCrc;
    private int scheduleCrc;
    private int pageCrc;
    private int djCrc;
    /**
     * Timer text in the open record or broadcast dialog, written by talkTimer and StatusHandler.
     */
    private TextView recordMessageView;
    /**
     * Start of the current recording or broadcast, for the elapsed-time display.
     */
    private long startTime;
    private boolean stateFlag;
    /**
     * A new recorder is made for each record dialog and writes to the file named there.
     */
    private com.czt.mp3recorder.MP3Recorder recorder = null;
    /**
     * Song page layout from the server's type-6 reply: default page, columns and rows. Saved
     * between runs.
     */
    private int djPage = 0, djColumns = 0, djRows = 0;
    /**
     * These keep 1 until a type-8 request fills them from the server.
     * All flags start at 1, so every label is drawn enabled until a value is cleared to 0.
     */
    // 各功能的操作权限, 为0时无权限
    private int scheduleAccess = 1, weatherAccess = 1, weekCommandAccess = 1, cyAccess = 1, lbAccess = 1;
    private int remoteMusicAccess = 1, amplifierAccess = 1, playAccess = 1, volumeAccess = 1, timeAccess = 1;
    private int powerAccess = 1, uploadAccess = 1, speakAccess = 1, talkAccess = 1, rebootAccess = 1;
    /**
     * Non-null while the record or broadcast dialog is open; talkTimer and StatusHandler only act
     * while it is set.
     */
    private AlertDialog.Builder alertBuilder = null;

    /**
     * 从服务器读取数据，有相同内容时不更新。
     * @param requestType 请求的数据类型
     * @return 读取到的条目数
     */
    private int loadRemoteData(int requestType) {
        boolean flag;
        int sum = 0, crc, newCrc;
        final SharedPreferences pref;
        SharedPreferences.Editor editor;

        try {
            if (requestType == 1) {//获取曲目
                readCommand:{
                    // Servers from 960 take 61 for the track checksum; older ones take 18.
                    sendByte(protocolVersion >= 960 ? (byte) 61 : (byte) 18, true);
                    crc = readInt();
                    // An unchanged checksum returns 0 without touching the list or its cache.
                    if (crc == cyCrc) return sum;//无新数据，不更新

                    pref = getSharedPreferences("cy", MODE_PRIVATE);
                    editor = pref.edit();
                    // Old cache entries are cleared, but nothing reaches the file until commit
                    // below.
                    editor.clear();
                    // The new checksum is kept only once every record is read, so a read that
                    // throws leaves the old one and the next call loads the list again.
                    newCrc = crc;
                    cyItems.clear();
                    postStatus("远程获取常用曲目!",false,1);
                    // 22 starts the list: each record is a length from 1 to 256 and that many
                    // bytes, and any other length (0, or -1 when the read fails) ends it.
                    sendByte((byte) 22, true);
                    String szTime;
                    while ((crc = readInt()) > 0 && crc <= 256) {
                        byte[] buf = new byte[crc];
                        readSocket(buf);
                        // The last byte, the terminator, becomes a space, so "abc\0" reads as "abc
                        // ".
                        buf[crc - 1] = 32;
                        szTime = new String(buf, "gb2312");
                        ListItem item = new ListItem();
                        item.text = szTime;
                        item.color = 0xFF8B37B6;
                        item.icon = MainActivity.this.getBaseContext().getResources().getDrawable(R.drawable.icon_cy);
                        cyItems.add(item);

                        editor.putString("cy" + sum, szTime);
                        sum++;
                    }
                    editor.putInt("sum", sum);
                    cyCrc = newCrc;
                }
                editor.commit();
            } else if (requestType == 2) {//获取列表
                readCommand:{
                    sendByte((byte) 19, true);
                    crc = readInt();
                    if (crc == lbCrc) return sum;//无新数据，不更新

                    pref = getSharedPreferences("lb", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.clear();
                    newCrc = crc;
                    lbItems.clear();
                    sendByte((byte) 23, true);
                    postStatus("远程获取列表曲目!",false,1);
                    String szTime;
                    while ((crc = readInt()) > 0 && crc <= 256) {
                        byte[] buf = new byte[crc];
                        readSocket(buf);
                        buf[crc - 1] = 32;
                        szTime = new String(buf, "gb2312");
                        ListItem item = new ListItem();
                        item.text = szTime;
                        item.color = 0xFF0CA023;
                        item.icon = MainActivity.this.getBaseContext().getResources().getDrawable(R.drawable.icon_lb);
                        lbItems.add(item);

                        editor.putString("lb" + sum, szTime);
                        sum++;
                    }
                    editor.putInt("sum", sum);
                    lbCrc = newCrc;
                }
                editor.commit();
            } else if (requestType == 3) {//获取音乐文件
                readCommand:{
                    sendByte((byte) 20, true);
                    crc = readInt();
                    if (crc == musicCrc) return sum;//无新数据，不更新

                    pref = getSharedPreferences("ym", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.clear();
                    newCrc = crc;
                    remoteSongs.clear();
                    sendByte((byte) 24, true);
                    postStatus("远程获取音乐文件列表!",false,1);
                    String szTime;
                    while ((crc = readInt()) > 0 && crc <= 256) {
                        byte[] buf = new byte[crc];
                        readSocket(buf);
                        buf[crc - 1] = 32;
                        szTime = new String(buf, "gb2312");
                        ListItem item = new ListItem();
                        item.text = szTime;
                        item.color = 0xFF0C5EAF;
                        item.icon = MainActivity.this.getBaseContext().getResources().getDrawable(R.drawable.icon_ym);
                        remoteSongs.add(item);

                        editor.putString("ym" + sum, szTime);
                        sum++;
                    }
                    editor.putInt("sum", sum);
                    musicCrc = newCrc;
                }
                editor.commit();
            } else if (requestType == 4) {//获取流程显示信息，菜单内容
                readCommand:{
                    sendByte((byte) 21, true);
                    crc = readInt();
                    if (crc == scheduleCrc) return sum;//无新数据，不更新

                    pref = getSharedPreferences("zxb", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.clear();
                    newCrc = crc;
                    // The fixed entries come first so server schedule i sits at position i + 5,
                    // matching selectedIndex and dispatchCommand.
                    menuItems.clear();
                    //设置菜单
                    {
                        ListItem item = new ListItem();
                        item.text = "切换星期...";
                        item.color = 0xFF0C5EAF;
                        item.icon = MainActivity.this.getBaseContext().getResources().getDrawable(R.drawable.icon_cweek);
                        menuItems.add(item);
                    }
                    {
                        ListItem item = new ListItem();
                        item.text = "调整时间...";
                        item.color = 0xFF0000FF;
                        item.icon = MainActivity.this.getBaseContext().getResources().getDrawable(R.drawable.icon_time);
                        menuItems.add(item);
                    }
                    {
                        ListItem item = new ListItem();
                        item.text = "停止运行";
                        item.color = 0xFFFF0000;
                        item.icon = MainActivity.this.getBaseContext().getResources().getDrawable(R.drawable.icon_stop);
                        menuItems.add(item);
                    }
                    {
                        ListItem item = new ListItem();
                        item.text = "继续运行";
                        item.color = 0xFF008800;
                        item.icon = MainActivity.this.getBaseContext().getResources().getDrawable(R.drawable.icon_run);
                        menuItems.add(item);
                    }
                    {
                        ListItem item = new ListItem();
                        item.text = "查看作息表";
                        item.color = 0xFF008800;
                        item.icon = MainActivity.this.getBaseContext().getResources().getDrawable(R.drawable.icon_see);
                        menuItems.add(item);
                    }
                    sendByte((byte) 25, true);
                    postStatus("远程获取作息表信息!",false,1);
                    String szTime;
                    while ((crc = readInt()) > 0 && crc <= 256) {
                        byte[] buf = new byte[crc];
                        readSocket(buf);
                        buf[crc - 1] = 32;
                        szTime = new String(buf, "gb2312");
                        ListItem item = new ListItem();
                        item.text = szTime;
                        item.color = 0xFF000000;
                        item.icon = MainActivity.this.getBaseContext().getResources().getDrawable(R.drawable.icon_zxb);
                        menuItems.add(item);

                        editor.putString("zxb" + sum, szTime);
                        sum++;
                    }
                    editor.putInt("sum", sum);
                    scheduleCrc = newCrc;
                }
                editor.commit();
            } else if (requestType == 5) {//读取点歌台类型
                readCommand:{
                    sendByte((byte) 54, true);
                    crc = readInt();
                    if (crc == pageCrc) return sum;//无新数据，不更新

                    pref = getSharedPreferences("page", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.clear();
                    newCrc = crc;
                    // musicNames backs pageAdapter, so the spinner is told on the main thread
                    // after the list changes.
                    musicNames.clear();
                    sendByte((byte) 56, true);
                    postStatus("远程获取点歌台类型信息!",false,1);
                    String szTime;
                    while ((crc = readInt()) > 0 && crc <= 256) {
                        byte[] buf = new byte[crc];
                        readSocket(buf);
                        buf[crc - 1] = 32;
                        szTime = new String(buf, "gb2312");
                        musicNames.add(szTime);

                        editor.putString("page" + sum, szTime);
                        sum++;
                    }
                    editor.putInt("sum", sum);
                    pageCrc = newCrc;
                    // The spinner showing these pages is told on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pageAdapter.notifyDataSetChanged();
                        }
                    });
                }
                editor.commit();
            } else if (requestType == 6) {//读取点歌台歌曲，名称，签到
                readCommand:{
                    sendByte((byte) 55, true);
                    crc = readInt();
                    // Even when unchanged, 57 refreshes the song-request permission and page
                    // layout; the changed path uses 58 and reads the same four values before the
                    // labels.
                    if (crc == djCrc) {
                        sendByte((byte) 57, true); //获取签到数据
                        flag = (readByte() == 0) ? false : true;
                        hasPermission = flag;
                        djPage = readInt();
                        djColumns = readInt();
                        djRows = readInt();
                        return sum;//无新数据，不更新
                    }

                    pref = getSharedPreferences("dj", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.clear();
                    newCrc = crc;
                    gridLabels.clear();
                    postStatus("远程获取点歌台歌曲信息!",false,1);
                    sendByte((byte) 58, true);//获取签到数据
                    flag = (readByte() == 0) ? false : true;
                    hasPermission = flag;
                    djPage = readInt();
                    djColumns = readInt();
                    djRows = readInt();

                    String szTime;
                    while ((crc = readInt()) > 0 && crc <= 256) {
                        byte[] buf = new byte[crc];
                        readSocket(buf);
                        buf[crc - 1] = 32;
                        szTime = new String(buf, "gb2312");
                        gridLabels.add(szTime);

                        editor.putString("dj" + sum, szTime);
                        sum++;
                    }
                    editor.putInt("sum", sum);
                    djCrc = newCrc;
                }
                editor.commit();
            } else if (requestType == 7) {//读取编程模式全部播放器名称
                readCommand:{
                    sendByte((byte) 64, true);
                    crc = readInt();
                    // An unchanged list still updates menuCount from the names already loaded.
                    if (crc == playerCrc) { menuCount = playerNames.size() - 1; return sum; }//无新数据，不更新

                    pref = getSharedPreferences("player", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.clear();
                    newCrc = crc;
                    playerNames.clear();
                    sendByte((byte) 65, true);
                    postStatus("远程获取播放器名称!",false,1);
                    String szTime;
                    while ((crc = readInt()) > 0 && crc <= 256) {
                        byte[] buf = new byte[crc];
                        readSocket(buf);
                        buf[crc - 1] = 32;
                        szTime = new String(buf, "gb2312");
                        // The padding space is dropped: "主播放器 " becomes "主播放器".
                        szTime = szTime.substring(0, szTime.length() - 1);
                        playerNames.add(szTime);

                        editor.putString("player" + sum, szTime);
                        sum++;
                    }
                    editor.putInt("sum", sum);
                    playerCrc = newCrc;
                }
                // With no player names this sets menuCount to -1.
                menuCount = playerNames.size() - 1;
                editor.commit();
            } else if (requestType == 8) {//读取延时控制等数据
                // 71 returns fifteen ints in this fixed order; 0 marks a function as not allowed.
                sendByte((byte) 71, true);
                scheduleAccess = readInt();
                weatherAccess = readInt();
                weekCommandAccess = readInt();
                cyAccess = readInt();
                lbAccess = readInt();
                remoteMusicAccess = readInt();
                amplifierAccess = readInt();
                playAccess = readInt();
                volumeAccess = readInt();
                timeAccess = readInt();
                powerAccess = readInt();
                uploadAccess = readInt();
                speakAccess = readInt();
                talkAccess = readInt();
                rebootAccess = readInt();
            }
        } catch (Exception x) {
            postStatus("严重错误",false,3);
        }
        return sum;
    }

    /**
     * weekday 0 to 6 is Sunday to Saturday and 7 is the 其它 spinner entry; any other value means
     * today. Action 103 loads the day and MessageHandler shows it with showSchedule.
     */
    private void showScheduleInfo(int weekday) {
        if (protocolVersion < 961) {
            showMessage("铃声系统版本过低，不能查看作息表信息！", true,2);
            return;
        }
        byte b;
        if (weekday < 0 || weekday > 7) {
            // DAY_OF_WEEK gives Sunday as 1, so Wednesday, 4, becomes 3.
            b = (byte) (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);//星期天为1
            if (b < 0) b = 0;
        } else b = (byte) weekday;
        Command cmd = new Command();
        cmd.action = (byte) 103;
        // The weekday is sent both as subCode and as code of command 103.
        cmd.subCode = cmd.code = b;
        commandThread.enqueue(cmd);
    }

    private void showPowerDialog(final int mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        String szMessage = "";
        
        if (mode == 0) {
            builder.setTitle("远程重启");
            szMessage = "选择确定后，远程电脑将被重新启动。";
        } else if (mode == 1) {
            builder.setTitle("远程关机");
            szMessage = "选择确定后，远程电脑将被关机。";
        } else {
            builder.setTitle("重启软件");
            szMessage = "选择确定后，铃声软件将重新启动。";
        }
        builder.setMessage(szMessage);
        builder.setPositiveButton("确定",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Command cmd = new Command();
                        cmd.action = 0x01;
                        String szMsg = null;
                        // Mode 0 sends code 0x29 (restart the computer) and mode 1 sends 0x2a
                        // (shut down). Any other mode sends 0x49 (restart the bell software). The
                        // command is only queued here, and commandThread reports okText or
                        // noPermissionText.
                        if (mode == 0) {
                            cmd.code = 0x29;
                            szMsg = "重启指令已发送，现在自动切换到登录界面!";
                        } else if (mode == 1) {
                            cmd.code = 0x2a;
                            szMsg = "关机指令已发送，现在自动切换到登录界面!";
                        } else {
                            cmd.code = 0x49;
                            szMsg = "铃声系统软件已经被重新启动!";
                        }
                        cmd.okText = szMsg;
                        cmd.noPermissionText = "您没有权限进行此操作!";
                        commandThread.enqueue(cmd);
                    }
                });
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * 显示录音对话框
     */
    private void showRecordDialog() {
        // The name holds the date and time fields without zero padding, so each recording gets a
        // new file.
        Calendar calendar = Calendar.getInstance();
        String fName = "录音" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE)
                + "-" + calendar.get(Calendar.HOUR_OF_DAY) + "-" + calendar.get(Calendar.MINUTE) + "-" + calendar.get(Calendar.SECOND) + ".mp3";
        // Recordings go to the root of external storage, which is why storage permission is
        // requested first.
        String dir = Environment.getExternalStorageDirectory() + "/";
        final File file = new File(dir + fName);
        recorder = new com.czt.mp3recorder.MP3Recorder(file);
        alertBuilder = new AlertDialog.Builder(MainActivity.this);
        alertBuilder.setTitle("MP3录音");

        startTime = System.currentTimeMillis();
        LayoutInflater dlgInflater = LayoutInflater.from(MainActivity.this);
        final LinearLayout recordView = (LinearLayout) dlgInflater.inflate(R.layout.mp3_record_dlg, null);
        recordMessageView = (TextView) recordView.findViewById(R.id.textViewMsg);
        final Button buttonInsert = (Button) recordView.findViewById(R.id.button_insert);
        final Button buttonAdd = (Button) recordView.findViewById(R.id.button_add);
        final Button buttonDelay = (Button) recordView.findViewById(R.id.button_delay);
        if(protocolVersion<960) buttonDelay.setVisibility(View.GONE);
        final String fileName = fName, fileDir = dir;
        alertBuilder.setView(recordView);
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel stops recording, deletes the file and clears alertBuilder, which also
                // stops talkTimer.
                if (recorder.isRecording()) recorder.stop();
                file.delete();
                alertBuilder=null;
            }
        });
        alertBuilder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (recorder.isRecording()) recorder.stop();
                file.delete();//取消后，删除录音文件
                alertBuilder=null;
            }
        });
        final Dialog dialog = alertBuilder.show();
        buttonInsert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Insert uploads as mode 2 (play now), Add as mode 1 (append to the list) and
                // Delay as mode 3 with a chosen time.
                if (recorder.isRecording()) recorder.stop();
                UploadThread thread = new UploadThread();
                thread.setParams(fileDir, fileName, 2, 0);
                thread.start();
                dialog.dismiss();
                showMessage(fileName, true,1);
                alertBuilder=null;
            }
        });
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder.isRecording()) recorder.stop();
                UploadThread thread = new UploadThread();
                thread.setParams(fileDir, fileName, 1, 0);
                thread.start();
                dialog.dismiss();
                showMessage(fileName, true,1);
                alertBuilder=null;
            }
        });
        buttonDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder.isRecording()) recorder.stop();
                dialog.dismiss();
                showMessage(fileName, true,1);
                alertBuilder=null;

                // The picker starts one minute ahead; 23:59 rolls over to 0:00.
                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY), minute = cal.get(Calendar.MINUTE);
                minute += 1;
                if (minute >= 60) {
                    ++hour;
                    minute = 0;
                }
                if (hour > 23) {
                    hour = 0;
                    //默认时间跳转到凌晨0点
                }
                TimePickerDialog dlg = new TimePickerDialog(MainActivity.this, new TimePickerDialog.TimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute, int second) {
                        // For example 14:30:00 is 52200 seconds.
                        int seconds = hour * 3600 + minute * 60 + second;//设定的时间秒
                        Calendar now = Calendar.getInstance();
                        int orgSeconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
                        int type = 2;
                        // More than 60 seconds in the past is refused; within 5 seconds it plays
                        // now as mode 2 with 0 seconds; later goes as mode 3 with the time of day
                        // in seconds.
                        if (orgSeconds - seconds > 60) {//当前时间比记录时间晚60秒以上，不添加
                            showMessage("设定的时间早于当前时间，操作无效!", true, 2);
                            return;
                        } else if (seconds - orgSeconds < 5) {//即刻播放
                            seconds = 0;
                        } else {
                            //延时播放
                            type = 3;
                        }
                        
                        UploadThread thread = new UploadThread();
                        thread.setParams(fileDir, fileName, type, seconds);
                        thread.start();
                        showMessage(fileName, true, 1);
                    }
                }, hour, minute, 0, true);//设置24小时
                dlg.show();
            }
        });

        // Recording starts only after all listeners are set and the dialog is shown. The first
        // talkTimer tick comes one second later, measured against startTime.
        try {
            // Recording starts only after all listeners are set and the dialog is shown; a start
            // failure shows an error and clears alertBuilder, so no timer runs.
            recorder.start();//开始录音
            timerHandler.postDelayed(talkTimer, 1000);
        } catch (IOException e) {
            e.printStackTrace();
            recordMessageView.setText("MP3录音出现意外错误！");
            alertBuilder=null;
        }
    }

	private ArrayList<String> status = new ArrayList<String>();

	/**
	 * 等待动画。
	 */
	AnimationDrawable loadingAnimation;

	/**
	 * 当前是否忙。
	 */
	private boolean busy = false;

	// 是否使用网页遥控方式登录
	private boolean linkServer = false;
	// 是否能够自动切换登录网络
	private boolean autoSwitchLogin = false;
	// 电脑的网络地址
	private String addr = "";
	// 登录用户名
	private String userName = "";
	// 登录密码
	private String password = "";
	// 端口
	private String portString = "";
	// 是否明文显示密码
	private boolean passwordShown = false;
	// 登录按钮是否可用
	private boolean loginEnabled = false;

	private EditText addressEdit;
	private EditText portEdit;
	private EditText nameEdit;
	private EditText passwordEdit;
	private Button loginButton;

	/**
	 * Must run on the main thread; background threads use sendStateMessage.
	 */
	private void setMode(int mode)
	{
		splashLayout.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
		loginLayout.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
		mainLayout.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
		djLayout.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
		weekLayout.setVisibility(mode == 4 ? View.VISIBLE : View.GONE);
		// The options menu is rebuilt since its entries depend on the layout shown.
		invalidateOptionsMenu();
		// The loading animation runs only while the splash is visible.
		if (mode != 0)
		{
			if (loadingAnimation.isRunning())
				loadingAnimation.stop();
		} else if (!loadingAnimation.isRunning())
		{
			loadingAnimation.start();
		}
		// Entering the login layout clears the log, resets the player label, ends the busy state
		// and reapplies automatic login mode.
		if (mode == 1)
		{
			currentText = "";
			statusText.setText("");
			controlStatusView.setText("主播放器状态控制:");
			sendStatusMessage(0, getResources().getString(R.string.net_none_msg));
			busy = false;
			applyNetworkLogin();
		}

		if (mode != 1 && mode != 0)
		{
			toolbar.setVisibility(View.VISIBLE);
		}
		else
		{
			toolbar.setVisibility(View.GONE);
		}
		loginState = mode;
	}

	// 智能处理登录方式
	private void applyNetworkLogin()
	{
		// Mobile data switches to relay login and Wi-Fi to direct login; with no network nothing
		// changes.
		if (!autoSwitchLogin)
		{
			return;
		}
		if (networkState == 0)
		{
			if (!linkServer)
			{
				showMessage("当前为移动网络，已自动切换登录方式!", true, 2);
			}
			linkServer = true;
		} else if (networkState == 1)
		{
			if (linkServer)
			{
				showMessage("当前为WIFI网络，已自动切换登录方式!", true, 2);
			}
			linkServer = false;
		} else
		{
			return;
		}
		updateLoginTitle(linkServer);
	}

	/**
	 * arg1 3 makes MessageHandler call setMode(state) on the main thread.
	 */
	private void sendStateMessage(int state)
	{
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = state;
		messageHandler.sendMessage(msg);
	}

	// 加载登录界面
	private void initLoginViews()
	{
		// 文本输入
		addressEdit = (EditText) findViewById(R.id.editipAddr);
		portEdit = (EditText) findViewById(R.id.editPort);
		nameEdit = (EditText) findViewById(R.id.editUserName);
		passwordEdit = (EditText) findViewById(R.id.editPassWord);
		loginButton = (Button) findViewById(R.id.button_startlogin);
		// 删除按钮
		ImageView ipaddr_del = (ImageView) findViewById(R.id.imageView_ipaddr_del);
		ImageView port_del = (ImageView) findViewById(R.id.imageView_port_del);
		ImageView user_del = (ImageView) findViewById(R.id.imageView_user_del);
		ImageView password_del = (ImageView) findViewById(R.id.imageView_password_del);
		ImageView imageViewShow = (ImageView) findViewById(R.id.imageView_show_password);

		TextView titleBox = (TextView) findViewById(R.id.textView_logintitle);
		titleBox.setText(linkServer ? "网页遥控账号登录" : "内网遥控插件账号登录");

		TextView linkWebServer = (TextView) findViewById(R.id.textView_LinkWebServer);
		View lyaout_ipaddr = findViewById(R.id.lyaout_ipaddr);
		lyaout_ipaddr.setVisibility(linkServer ? View.GONE : View.VISIBLE);
		View lyaout_port = findViewById(R.id.lyaout_port);
		lyaout_port.setVisibility(linkServer ? View.GONE : View.VISIBLE);
		// Each tap flips between relay and direct login and updates the title and rows.
		linkWebServer.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View view) 
			{
				linkServer = !linkServer;
				updateLoginTitle(linkServer);
			}
		});

		// Each field shows its clear icon only when it has text and rechecks whether login can be
		// pressed.
		addressEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
				ipaddr_del.setVisibility(arg0.length() > 0 ? View.VISIBLE : View.GONE);
				updateLoginButton();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable arg0)
			{
			}
		});

		portEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
				port_del.setVisibility(arg0.length() > 0 ? View.VISIBLE : View.GONE);
				updateLoginButton();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable arg0)
			{
			}
		});

		nameEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
				user_del.setVisibility(arg0.length() > 0 ? View.VISIBLE : View.GONE);
				updateLoginButton();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable arg0)
			{
			}
		});

		passwordEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
				password_del.setVisibility(arg0.length() > 0 ? View.VISIBLE : View.GONE);
				updateLoginButton();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable arg0)
			{
			}
		});

		// 清空IP地址编辑框
		ipaddr_del.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addressEdit.setText("");
				addressEdit.setFocusable(true);
				addressEdit.setFocusableInTouchMode(true);
				addressEdit.requestFocus();
			}
		});

		// 清空端口编辑框
		port_del.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				portEdit.setText("");
				portEdit.setFocusable(true);
				portEdit.setFocusableInTouchMode(true);
				portEdit.requestFocus();
			}
		});

		user_del.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				nameEdit.setText("");
				nameEdit.setFocusable(true);
				nameEdit.setFocusableInTouchMode(true);
				nameEdit.requestFocus();
			}
		});

		password_del.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				passwordEdit.setText("");
				passwordEdit.setFocusable(true);
				passwordEdit.setFocusableInTouchMode(true);
				passwordEdit.requestFocus();
			}
		});

		imageViewShow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				passwordShown = !passwordShown;
				imageViewShow.setImageResource(passwordShown ? R.drawable.mc_ic_eye_open : R.drawable.mc_ic_eye_closed);
				if (passwordShown)
					passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				else
					passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				passwordEdit.setSelection(passwordEdit.getText().length());
			}
		});

		TextView more = (TextView) findViewById(R.id.textView_more);
		more.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Accounts come first, then five fixed entries whose positions the click handler
				// computes from accounts.size(). With 2 accounts, 2 clears all, 3 toggles auto
				// login, 4 toggles auto switching, 5 opens remote wake and 6 opens setup.
				ArrayList<ListItem> mArray = new ArrayList<ListItem>();
				int size = accounts.size();
				for (int i = 0; i < size; i++)
				{
					ListItem lData = new ListItem();
					lData.text = accounts.get(i).address.length() > 3 ? accounts.get(i).user + "(" + accounts.get(i).address + ")" : accounts.get(i).user;
					lData.color = 0xff0ca023;
					lData.icon = getBaseContext().getResources().getDrawable(R.drawable.img_pc);
					mArray.add(lData);
				}
				// 清除所有信息
				ListItem clearData = new ListItem();
				clearData.text = "清除所有登录信息";
				clearData.color = 0xffff0000;
				clearData.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_clear);
				mArray.add(clearData);

				// 自动登录
				ListItem autodata;
				if (autoLogin)
				{
					autodata = new ListItem();
					autodata.text = "禁止自动登录功能";
					autodata.color = 0xffff0000;
					autodata.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_stop);
				} else
				{
					autodata = new ListItem();
					autodata.text = "启用自动登录功能";
					autodata.color = 0xff0ca023;
					autodata.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_time);
				}
				mArray.add(autodata);

				// 启用自动登录切换
				ListItem networkdata;
				if (autoSwitchLogin)
				{
					networkdata = new ListItem();
					networkdata.text = "禁止自动切换登录方式";
					networkdata.color = 0xffff0000;
					networkdata.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_stop);
				} else
				{
					networkdata = new ListItem();
					networkdata.text = "启用自动切换登录方式";
					networkdata.color = 0xff0ca023;
					networkdata.icon = getBaseContext().getResources().getDrawable(R.drawable.img_pc);
				}
				mArray.add(networkdata);

				// 远程启动
				ListItem delRemoteRun = new ListItem();
				delRemoteRun.text = "远程唤醒电脑主机";
				delRemoteRun.color = 0xff0ca023;
				delRemoteRun.icon = getBaseContext().getResources().getDrawable(R.drawable.img_pc);
				mArray.add(delRemoteRun);

				// 设置
				ListItem setupdata = new ListItem();
				setupdata.text = "进入软件设置界面";
				setupdata.color = 0xff0ca023;
				setupdata.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_setup);
				mArray.add(setupdata);

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("请选择");
				builder.setSingleChoiceItems(new ChoiceAdapter(MainActivity.this, mArray, 0, -1), -1, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						if (which == accounts.size() + 4)
						{
							openSetupActivity();
						} else if(which == accounts.size() + 3)
						{
							Intent intent = new Intent(MainActivity.this, NetWorkUpActivity.class);
							startActivity(intent);
						}
						else if (which == accounts.size() + 2)
						{
							autoSwitchLogin = !autoSwitchLogin;
							showMessage(autoSwitchLogin ? "自动切换登录方式已经开启!" : "自动切换登录方式已经被禁止!", true, 2);
						} else if (which == accounts.size() + 1)
						{
							autoLogin = !autoLogin;
							showMessage(autoLogin ? "自动登录已经开启，下次将自动登录!" : "自动登录已经禁止，下次运行将不再自动登录!", true, 2);
						} else if (which == accounts.size())
						{
							
							accounts.clear();
							showMessage("账号信息已经全部清除", true, 2);
							addr = "";
							userName = "";
							password = "";
							portString = "";
							addressEdit.setText(addr);
							nameEdit.setText(userName);
							passwordEdit.setText(password);
							portEdit.setText(portString);
						}
						else
						{
							HistoryEntry entry = accounts.get(which);
							addressEdit.setText(entry.address);
							nameEdit.setText(entry.user);
							passwordEdit.setText(entry.password);
							portEdit.setText(entry.port);
							// Choosing an account only fills the fields; it returns before saving
							// and does not log in.
							return;
						}
						saveSettings();
					}
				});

				builder.show();
			}
		});

		addressEdit.setText(addr);
		nameEdit.setText(userName);
		passwordEdit.setText(password);
		portEdit.setText(portString);

		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The fields are read at click time; action 100 with code 0 then connects with
				// progress in the waiting dialog, and a failure returns to the login layout.
				addr = addressEdit.getText().toString();
				userName = nameEdit.getText().toString();
				password = passwordEdit.getText().toString();
				portString = portEdit.getText().toString();
				networkState = NetworkUtil.getNetworkState(MainActivity.this);
				sendStatusMessage(0, getResources().getString(R.string.net_none_msg));
				sendCommand(100, (byte) 0);
			}
		});
	}

	/**
	 * Returns true when permission is 0 and shows the message in the log on the main page, or as a
	 * toast elsewhere.
	 */
	private boolean checkPermission(int permission)
	{
		if (permission == 0)
		{
			showMessage("您没有权限进行此操作!", true, (loginState == 2) ? 1 : 2);
			return true;
		}
		return false;
	}

	/**
	 * Direct login needs address, port, name and password; relay login needs only name and
	 * password.
	 */
	private void updateLoginButton()
	{
		//是否全部填写完毕
		if(((addressEdit.getText().length() > 0 && portEdit.getText().length() > 0 && nameEdit.getText().length() > 0 && passwordEdit.getText().length() > 0)) 
		|| (linkServer && (nameEdit.getText().length() > 0 && passwordEdit.getText().length() > 0)))
		{
			// loginEnabled caches the enabled state, so the button style changes only on a
			// transition, not on every keystroke.
			if(loginEnabled)
			{
				return;
			}
			loginEnabled = true;
			loginButton.setEnabled(true);
			loginButton.setTextColor(0xffffffff);
			loginButton.setBackgroundResource(R.drawable.login_bt_selector);
		}
		else
		{
			if(!loginEnabled)
			{
				return;
			}
			loginEnabled = false;
			loginButton.setEnabled(false);
			loginButton.setTextColor(0x88ffffff);
			loginButton.setBackgroundResource(R.drawable.login_bt_disable);
		}
	}

	/**
	 * what 11 lets removeMessages(11) cancel pending ticks; arg1 11 routes the message to
	 * updateNowInfo.
	 */
	private void sendDelayedMessage(int time)
	{
		Message msg = new Message();
		msg.what = 11;
		msg.arg1 = 11;
		messageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Saved as UpAddr, UpPort, UpMac and InNetWork; the address and port default to the login
	 * values.
	 */
	private String upPort;
	private String upMac;
	private String upAddr;
	private boolean inNetWork;
	private ArrayList<String> recentItems =new ArrayList<>();
	
	/**
	 * Must run after pageAdapter exists, since loadSavedItems(5) adds to it. Reads login fields,
	 * account history, checksums, recent lists and song page layout, then restores all seven
	 * cached lists.
	 */
	private void loadSettings() {
		SharedPreferences sharedPreferences=getSharedPreferences("Remote",0);
		addr=sharedPreferences.getString("Addr","192.168.1.100");
		portString =sharedPreferences.getString("Port","1580");
		userName=sharedPreferences.getString("User","");
		password=sharedPreferences.getString("Pass","");
		serverAddress=sharedPreferences.getString("Server_Addr","remote-server.example");

		int count=sharedPreferences.getInt("Login_Sum",0);
		accounts.clear();
		for (int i=0;i<count;i++){
			HistoryEntry entry;
			entry=new HistoryEntry();
			entry.address=sharedPreferences.getString("Addr"+i,"");
			entry.port=sharedPreferences.getString("Port"+i,"1580");
			entry.user=sharedPreferences.getString("User"+i,"");
			entry.password=sharedPreferences.getString("Pass"+i,"");
			// History entries with an empty address or user are skipped.
			if(!"".equals(entry.address)&&!"".equals(entry.user))accounts.add(entry);
		}
		autoLogin=sharedPreferences.getBoolean("AutoLogin",true);
		powerString=sharedPreferences.getString("PowerString","插件:天气预报:播报今明天气\n插件:网络校时:默认服务器校时");
		if(powerString!=null){
			// The default string gives two presets.
			presetCommands = powerString.split("\n");
		}
		upAddr=sharedPreferences.getString("UpAddr",addr);
		upMac=sharedPreferences.getString("UpMac","00-00-00-00-00-00");
		upPort=sharedPreferences.getString("UpPort", portString);
		inNetWork=sharedPreferences.getBoolean("InNetWork",true);
		linkServer=sharedPreferences.getBoolean("LinkServer",true);
		autoSwitchLogin=sharedPreferences.getBoolean("LinkMode",false);
		mode3G=sharedPreferences.getInt("Mode3G",0);
		modeWifi=sharedPreferences.getInt("ModeWifi",1);
		bottomButtonsEnabled=sharedPreferences.getBoolean("BtBottom",false);
		cyCrc=sharedPreferences.getInt("crc1",0);
		lbCrc=sharedPreferences.getInt("crc2",0);
		musicCrc=sharedPreferences.getInt("crc3",0);
		scheduleCrc=sharedPreferences.getInt("crc4",0);
		pageCrc=sharedPreferences.getInt("crc5",0);
		djCrc=sharedPreferences.getInt("crc6",0);
		playerCrc=sharedPreferences.getInt("crc7",0);
		recentTexts[0]=sharedPreferences.getString("SendText0","");
		recentTexts[1]=sharedPreferences.getString("SendText1","");
		recentTexts[2]=sharedPreferences.getString("SendText2","");
		recentPowers[0]=sharedPreferences.getString("SendPower0","");
		recentPowers[1]=sharedPreferences.getString("SendPower1","");
		recentPowers[2]=sharedPreferences.getString("SendPower2","");

		djPage=sharedPreferences.getInt("点歌台默认页",1);
		djColumns=sharedPreferences.getInt("点歌台列数",3);
		djRows=sharedPreferences.getInt("点歌台行数",8);

		loadSavedItems(1);
		loadSavedItems(2);
		loadSavedItems(3);
		loadSavedItems(4);
		loadSavedItems(5);
		loadSavedItems(6);
		loadSavedItems(7);
	}

	/**
	 * Code 1 marks a silent reconnect: progress goes to the banner and a failure leaves the layout
	 * as it is.
	 */
	private void requestRefresh() {
		sendCommand(100,(byte)1);
	}

	/**
	 * Returns -1 when the connection is closed; a read that returns fewer bytes leaves the rest of
	 * the buffer zero.
	 */
	static int readInt() {
		byte[] buffer;
		int result;
		buffer =new byte[4];
		result = readSocket(buffer);
		if(result==-1) {
			return -1;
		}
		return bytesToInt(buffer);
	}

	/**
	 * Writes the same keys loadSettings reads. Entries past Login_Sum from an earlier, longer
	 * history stay in the file but are never read.
	 */
	private void saveSettings() {
		SharedPreferences sharedPreferences=getSharedPreferences("Remote",0);
		SharedPreferences.Editor editor=sharedPreferences.edit();
		editor.putString("Addr",addr);
		editor.putString("User",userName);
		editor.putString("Pass",password);
		editor.putString("Port", portString);
		editor.putString("Server_Addr",serverAddress);
		int size=accounts.size();
		editor.putInt("Login_Sum",size);
		for (int i=0;i<size;i++){
			HistoryEntry acc;
			acc=accounts.get(i);
			editor.putString("Addr"+i,acc.address);
			editor.putString("User"+i,acc.user);
			editor.putString("Pass"+i,acc.password);
			editor.putString("Port"+i,acc.port);
		}
		editor.putInt("crc1",cyCrc);
		editor.putInt("crc2",lbCrc);
		editor.putInt("crc3",musicCrc);
		editor.putInt("crc4",scheduleCrc);
		editor.putInt("crc5",pageCrc);
		editor.putInt("crc6",djCrc);
		editor.putInt("crc7",playerCrc);
		editor.putString("SendText0",recentTexts[0]);
		editor.putString("SendText1",recentTexts[1]);
		editor.putString("SendText2",recentTexts[2]);
		editor.putString("SendPower0",recentPowers[0]);
		editor.putString("SendPower1",recentPowers[1]);
		editor.putString("SendPower2",recentPowers[2]);

		editor.putInt("点歌台默认页",djPage);
		editor.putInt("点歌台列数",djColumns);
		editor.putInt("点歌台行数",djRows);

		editor.putString("UpAddr",upAddr);
		editor.putString("UpMac",upMac);
		editor.putString("UpPort",upPort);
		editor.putBoolean("InNetWork",inNetWork);
		editor.putBoolean("LinkServer",linkServer);
		editor.putBoolean("LinkMode",autoSwitchLogin);
		editor.putString("PowerString",powerString);
		editor.putInt("Mode3G",mode3G);
		editor.putInt("ModeWifi",modeWifi);
		editor.putBoolean("BtBottom",bottomButtonsEnabled);
		editor.putBoolean("AutoLogin",autoLogin);
		editor.commit();
	}

	/**
	 * Action 105 writes 0xfe, closes the socket, clears connected and returns to the login layout.
	 */
	private void sendSyncRequest() {
		Command command=new Command();
		command.action=105;
		commandThread.enqueue(command);
	}

	/**
	 * -1 stands for a failed read and also for a 0xFF byte; callers treat -1 as failure.
	 */
	static byte readByte() {
		byte[] buffer;
		int result;
		buffer=new byte[1];
		result = readSocket(buffer);
		if(result==1) {
			return buffer[0];
		}
		return -1;
	}

	/**
	 * Position 0 is Sunday, matching notifyTemporarySwitch.
	 */
	private void showWeekDialog() {
		if (checkPermission(scheduleAccess)) return;
		String[] labels={"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
		ArrayList<ListItem> items=new ArrayList<>();
		for(int i=0;i<7;i++){
		    ListItem item=new ListItem();
		    item.text =labels[i];
		    item.color = -4436978;
		    item.icon=getBaseContext().getResources().getDrawable(R.drawable.icon_cweek);
		    items.add(item);
        }
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("作息项切换到");
        dialog.setSingleChoiceItems(new ChoiceAdapter(this,items,0,-1), -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(busy)return;
				notifyTemporarySwitch((byte)which);
				if(protocolVersion>=983){
					sendCommand(106,(byte)0);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The two radio buttons are made exclusive by hand in their listeners.
	 */
	private void showDelayDialog() {
		LayoutInflater inflater=LayoutInflater.from(this);
		final View delay=inflater.inflate(R.layout.delay,null);
		delayAddChecked=true;
		final RadioButton delayAdd=(RadioButton) delay.findViewById(R.id.radioButton1);
		final RadioButton delaySub=(RadioButton) delay.findViewById(R.id.radioButton2);
		final EditText editText=(EditText) delay.findViewById(R.id.editText1);
		editText.setText("0");
		delayAdd.setChecked(true);
		delayAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					delayAddChecked =true;
					delaySub.setChecked(false);
				}
			}
		});
		delaySub.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					delayAddChecked =false;
					delayAdd.setChecked(false);
				}
			}
		});
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("调整作息表时间");
		builder.setView(delay);
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String s=editText.getText().toString();
				if (s.length()>0) {
					String t;
					int delta=0;
					try{
						// Text that is not a number leaves 0, which restores the normal schedule.
						delta=Integer.parseInt(s);
					}catch(NumberFormatException e){
					}
					// delayAddChecked is true while the first radio button is checked. In that case
					// the entered minutes are negated. For example, entering 5 sends -5 and reports
					// the schedule moved earlier by 5 minutes.
					if(delayAddChecked)delta=-delta;
					if(delta>0){
						t="临时推迟作息表"+delta+"分钟!";
					}else if(delta<0){
						t="临时提前作息表"+(-delta)+"分钟!";
					}else {
						t="恢复作息表时间!";
					}
					showMessage(t,true,1);
					Command command=new Command();
					// Action 8 writes code 51 and the four-byte minutes with no reply; the message
					// above is shown locally.
					command.action=8;
					command.code=51;
					command.parameter=delta;
					commandThread.enqueue(command);
					if(protocolVersion>=983)sendCommand(106,(byte)0);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Action 104 runs getStatusText on the command thread and shows its text as a long toast.
	 */
	private void requestStatus() {
		Command command=new Command();
		command.action=104;
		commandThread.enqueue(command);
	}

	// Reply: pending time (or a status code <= 0), remote time, title length, gb2312 title
	private String getStatusText(){
		if(!sendByte((byte)0x21,true)) return null;
		try{
			// A positive value is the time of the next item in seconds of the day; 0, -1 and -2
			// are the finished, holiday and paused states.
			int pendingSecs = readInt();
			if(pendingSecs>0){
				int remoteSecs=readInt();
				int length = readInt();
				String title;
				if(length>0){
					byte[] titleBuffer=readBytes(length);
					// The last byte is the terminator and becomes a space.
					if(titleBuffer.length>0)titleBuffer[titleBuffer.length-1]=' ';
					title=new String(titleBuffer,"gb2312");
				}else{
					title="无标题";
				}
				// For example 3661 seconds shows as 01:01:01.
				int h1 = remoteSecs/3600;
				int m1 = (remoteSecs-h1*3600)/60;
				int s1 = remoteSecs%60;

				int h2 = pendingSecs/3600;
				int m2 = (pendingSecs-h2*3600)/60;
				int s2 = pendingSecs%60;

				String result=String.format("当前远程时间:\n%02d:%02d:%02d\n\n当前待播内容:\n%02d:%02d:%02d\n%s",h1,m1,s1,h2,m2,s2,title);
				return result;
			}else if(pendingSecs==0){
				return "作息表已经运行完毕!";
			}else if(pendingSecs==-1){
				return "今天是节假日!";
			}else if(pendingSecs==-2){
				return "作息表已暂停运行!";
			}
		}catch (IOException e){
		}
		// Other negative codes, and a failed write above, give null, and nothing is shown.
		return null;
	}

	/**
	 * Reads up to 1024 bytes at a time, 3000 as 1024, 1024 and 952. It stops early when readSocket
	 * returns 0 or -1, so the result may be shorter than length.
	 */
	private byte[] readBytes(int length) {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		int remaining=length;
		while(remaining>0){
			byte[] chunk=new byte[Math.min(remaining,1024)];
			int r=readSocket(chunk);
			if(r<=0)break;
			r=Math.min(r,chunk.length);
			out.write(chunk,0,r);
			remaining-=r;
		}
		return out.toByteArray();
	}

	@Override
	public void onNetworkChanged(int newState) {
		if(newState==-1 && networkState!=-1){
			busy=true;
		}else if(newState!=-1 && networkState==-1 && busy&&loginState==2){
			requestRefresh();
		}
		sendStatusMessage(0, getResources().getString(R.string.net_none_msg));
		networkState=newState;
	}

	/**
	 * 1 and 0 count as online; -1 and any other value do not.
	 */
	public boolean isConnected(){
		if(networkState==1) return true;
		if(networkState==0) return true;
		if(networkState==-1) return false;
		return false;
	}

	public boolean refreshConnected(){
		networkState= NetworkUtil.getNetworkState(this);
		return isConnected();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		if(i!=null){
			if(requestCode==0){
				String fileName=i.getStringExtra("FileName");
				String filePath=i.getStringExtra("FilePath");
				int mode=i.getIntExtra("Mode",0);
				int n=i.getIntExtra("Time",0);
				// A name of more than four characters and a nonzero mode are needed; "a.mp3"
				// passes.
				if(fileName!=null&&fileName.length()>4&&mode!=0){
					UploadThread thread=new UploadThread();
					thread.setParams(filePath,fileName,mode,n);
					thread.start();
				}
			}else if(requestCode==1){
				mode3G=i.getIntExtra("Mode3G",0);
				modeWifi=i.getIntExtra("ModeWifi",1);
				powerString=i.getStringExtra("PowerString");
				boolean nb=i.getBooleanExtra("BtBottom",false);
				if(powerString!=null){
					presetCommands = powerString.split("\n");
				}
				if(nb!=bottomButtonsEnabled){
					bottomButtonsEnabled=nb;
					// Both panels are detached and re-added only when both exist. Adding each at
					// index 0 puts djTopRow above djBottomRow at the top. Appending keeps the
					// same order at the end.
					if(djTopRow!=null && djBottomRow!=null){
						bottomLayout.removeView(djTopRow);
						bottomLayout.removeView(djBottomRow);
						if(!bottomButtonsEnabled){
							bottomLayout.addView(djBottomRow,0);
							bottomLayout.addView(djTopRow,0);
						}else{
							bottomLayout.addView(djTopRow);
							bottomLayout.addView(djBottomRow);
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode,resultCode,i);
	}

	static byte cmdCode32 = 32;
	static byte cmdCode37 = 37;
	static byte cmdCode38 = 38;
	static byte cmdCode39 = 39;
	static byte cmdCode40 = 40;

	private int connectionState;

	/**
	 * Item lists for the choice dialogs; menuItems holds five fixed entries then server schedules.
	 */
	private ArrayList<ListItem> cyItems;
	private ArrayList<ListItem> lbItems;
	private ArrayList<ListItem> remoteSongs;
	private ArrayList<ListItem> menuItems;
	/**
	 * Three entries whose positions match showPowerDialog modes 0, 1 and 2.
	 */
	private ArrayList<ListItem> systemItems;

	/**
	 * Eight entries; position 7, 其它, is the eighth schedule day.
	 */
	private ArrayAdapter<String> weekAdapter;

	private TextView cyButton;
	private TextView lbButton;
	private TextView remoteMusicButton;
	private TextView playButton;
	private TextView prevButton;
	private TextView nextButton;
	private TextView stopButton;
	private TextView maxVolButton;
	private TextView addVolButton;
	private TextView subVolButton;
	private TextView muteButton;
	private TextView recordButton;
	private TextView uploadRecordButton;
	private TextView rebootButton;
	private TextView musicDjButton;
	private TextView defaultButton;
	private TextView speakButton;
	private TextView delaySpeakButton;
	private TextView powerButton;
	private TextView setTimeButton;
	private TextView mp3RecordButton;

	/**
	 * Song chosen in the remote music dialog; the Add and Insert buttons send it.
	 */
	private int selectedMusicIndex;

	private TextView loginInfoTextView;
	private TextView scheduleButton;

	private LinearLayout bottomLayout;

	private boolean optionEnabled;

	private ImageView progressImage;// 进度条图片
	private ImageView clearInputImageView;
	private TextView deleteMessageTextView;

	/**
	 * musicNames backs pageAdapter and weekNames backs weekAdapter.
	 */
	private final ArrayList<String> musicNames = new ArrayList<>();
	private final ArrayList<String> weekNames = new ArrayList<>();

	/**
	 * Recently read texts, newest first, with the same rules as recentPowers.
	 */
	private String[] recentTexts = new String[3];

	private TextView[] djTopButtons = new TextView[3];
	private TextView[] djBottomButtons = new TextView[3];
	/**
	 * CONST_BUTTON_COUNT is static and set at class load, so it is already 120 when this field is
	 * made.
	 */
	private TextView[] gridButtons=new TextView[CONST_BUTTON_COUNT];

	/**
	 * Built the first time the song page opens; onActivityResult moves them when BtBottom changes.
	 */
	LinearLayout djTopRow = null;
	LinearLayout djBottomRow = null;

	// 是否连接网络状态
	private boolean connected = false;

	// 是否拥有点歌权限
	private boolean hasPermission = false;

	/**
	 * Last day shown, so spinner callbacks for the same day do not load it again.
	 */
	private int lastWeekSelection = -1;

	View popupView = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setTitle(R.string.main_title);

		// 获得状态条
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Only on KitKat the status bar is made translucent and the toolbar moved down by its
		// height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// 半透明状态栏, 状态条下移状态栏的高度
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		splashLayout = (LinearLayout) findViewById(R.id.layout_spalsh);
		loginLayout = (LinearLayout) findViewById(R.id.layout_login);
		mainLayout = (LinearLayout) findViewById(R.id.layout_main);
		djLayout = (LinearLayout) findViewById(R.id.layout_dj);
		weekLayout = (LinearLayout) findViewById(R.id.layout_week);
		netNoneLayout = (LinearLayout) findViewById(R.id.layout_net_none);

		messageText = (TextView) findViewById(R.id.textView_net_none);
		infoIcon = (ImageView) findViewById(R.id.imageView_info);

		busyIcon = (ImageView) findViewById(R.id.imageView_waiting);

		progressImage = (ImageView) findViewById(R.id.imageView_progress);
		// progressImage must hold an AnimationDrawable; setMode starts and stops it.
		loadingAnimation = (AnimationDrawable) progressImage.getDrawable();

		bottomLayout = (LinearLayout) findViewById(R.id.linearlayout_buttons);

		scheduleTable = (TableLayout) findViewById(R.id.tab_week);
		// 没有星期界面--对象
		emptyView = (TextView) findViewById(R.id.textView_None);

		musicSpinner = (Spinner) findViewById(R.id.music_spinner);
		daySpinner = (Spinner) findViewById(R.id.week_spinner);

		statusText = (TextView) findViewById(R.id.textViewMsg);

		controlStatusView = (TextView) findViewById(R.id.playerTextView);
		commandEdit = (EditText) findViewById(R.id.editPowerCmd);
		clearInputImageView = (ImageView) findViewById(R.id.imageView_delspeak);
		deleteMessageTextView = (TextView) findViewById(R.id.textView_delmsg);
		nowInfoLabel = (TextView) findViewById(R.id.textView_nowinfo);
		loginInfoTextView = (TextView) findViewById(R.id.textView_Login_Info);

		scheduleButton = (TextView) findViewById(R.id.buttonZxb);
		cyButton = (TextView) findViewById(R.id.buttonCY);
		lbButton = (TextView) findViewById(R.id.buttonLB);
		remoteMusicButton = (TextView) findViewById(R.id.buttonYM);
		playButton = (TextView) findViewById(R.id.buttonPlay);
		prevButton = (TextView) findViewById(R.id.buttonPrev);
		nextButton = (TextView) findViewById(R.id.buttonNext);
		stopButton = (TextView) findViewById(R.id.buttonStop);
		maxVolButton = (TextView) findViewById(R.id.buttonMaxVol);
		addVolButton = (TextView) findViewById(R.id.buttonAddVol);
		subVolButton = (TextView) findViewById(R.id.buttonSubVol);
		muteButton = (TextView) findViewById(R.id.buttonMute);

		TextView nowPlayButton = (TextView) findViewById(R.id.buttonNowPlay);

		mp3RecordButton = (TextView) findViewById(R.id.buttonMp3Record);
		setTimeButton = (TextView) findViewById(R.id.buttonSetTime);
		modeText = (TextView) findViewById(R.id.buttonQinYu);
		recordButton = (TextView) findViewById(R.id.buttonRecord);
		uploadRecordButton = (TextView) findViewById(R.id.buttonUploadRecord);
		rebootButton = (TextView) findViewById(R.id.buttonReBoot);
		musicDjButton = (TextView) findViewById(R.id.buttonMusicDj);
		defaultButton = (TextView) findViewById(R.id.buttonDefault);
		speakButton = (TextView) findViewById(R.id.buttonSpeak);
		delaySpeakButton = (TextView) findViewById(R.id.buttonDelaySpeak);
		powerButton = (TextView) findViewById(R.id.buttonPower);

		cyItems = new ArrayList<ListItem>();
		lbItems = new ArrayList<ListItem>();
		remoteSongs = new ArrayList<ListItem>();

		menuItems = new ArrayList<ListItem>();
		systemItems = new ArrayList<ListItem>();

		// 注册网络监听器
		networkListener = this;

		// With no network at start the banner is shown at once.
		if (!refreshConnected()) {
			// 没有网络
			netNoneLayout.setVisibility(View.VISIBLE);
		}

		// Adapters wrap musicNames and weekNames, so changes to those lists show in the spinners.
		pageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, musicNames);
		weekAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, weekNames);
		ListItem val = new ListItem();
		val.text = "远程重启";
		val.color = Color.BLACK;
		val.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_reboot);
		systemItems.add(val);

		val = new ListItem();
		val.text = "远程关机";
		val.color = Color.BLACK;
		val.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_shutdown);
		systemItems.add(val);

		val = new ListItem();
		val.text = "重启软件";
		val.color = Color.BLACK;
		val.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_restart);
		systemItems.add(val);

		// 计划播放界面星期选择项
		weekAdapter.add("　星期日　");
		weekAdapter.add("　星期一　");
		weekAdapter.add("　星期二　");
		weekAdapter.add("　星期三　");
		weekAdapter.add("　星期四　");
		weekAdapter.add("　星期五　");
		weekAdapter.add("　星期六　");
		weekAdapter.add("　其　它　");

		daySpinner.setAdapter(weekAdapter);
		// Only a day different from the one shown is requested.
		daySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
				if (lastWeekSelection != position)
					showScheduleInfo(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Settings must be loaded before the command thread starts and before initLoginViews
		// copies them into the fields.
		loadSettings();
		// 启动命令处理线程
		commandThread.start();

		controlStatusView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The options menu holds the player list, so it only opens once connected.
				if (connected) {
					openOptionsMenu();
				}
			}
		});

		// 清除输入
		clearInputImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commandEdit.setText("");
			}
		});

		deleteMessageTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentText = "";
				statusText.setText("");
			}
		});

		commandEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				clearInputImageView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		scheduleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("作息表操作");
				// Entries the user may not use are greyed in the shared menuItems list before the
				// dialog shows them.
				int colorInvalid = getResources().getColor(R.color.button_text_disable);

				// 无权限的菜单项显示为灰色
				if (scheduleAccess == 0) {
					menuItems.get(0).color = colorInvalid;
					for (int i = 5; i < menuItems.size(); i++) {
						menuItems.get(i).color = colorInvalid;
					}
				}

				if (weekCommandAccess == 0) {
					menuItems.get(2).color = colorInvalid;
					menuItems.get(3).color = colorInvalid;
				}

				if (timeAccess == 0) {
					menuItems.get(1).color = colorInvalid;
				}

				builder.setSingleChoiceItems(new ChoiceAdapter(MainActivity.this, menuItems, 0, -1), -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index) {
						// The tapped position goes to dispatchCommand as its id.
						dispatchCommand((char) index);
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});

		// 常用曲目
		cyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				// 检查权限
				if (checkPermission(cyAccess)) {
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("常用曲目播放");
				builder.setSingleChoiceItems(new ChoiceAdapter(MainActivity.this, cyItems, 0, -1), -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Command cmd = new Command();
						// Action 2 sends code 5, then the list position as one byte, and reads a
						// result.
						cmd.action = 2;
						cmd.code = 5;
						cmd.subCode = (byte) which;
						cmd.okText = "常用曲目播放成功!";
						cmd.failText = "常用曲目设置有误,播放失败!";
						cmd.errorText = "远程插件已禁止播放常用曲目!";
						cmd.noPermissionText = "您没有权限进行此操作!";
						commandThread.enqueue(cmd);
						// 打开功放
						if (amplifierControl && amplifierAccess != 0)
							showWaitingDialog(true, "打开功放中，请稍候...");

					}
				});

				builder.show();
			}
		});

		// 列表曲目
		lbButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				// 检查权限
				if (checkPermission(lbAccess)) {
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("列表曲目播放");
				builder.setSingleChoiceItems(new ChoiceAdapter(MainActivity.this, lbItems, 0, -1), -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Command cmd = new Command();
						cmd.action = 2;
						cmd.code = 6;
						cmd.subCode = (byte) which;
						cmd.okText = "列表曲目播放成功!";
						cmd.failText = "列表曲目设置有误,播放失败!";
						cmd.errorText = "远程插件已禁止播放列表曲目!";
						cmd.noPermissionText = "您没有权限进行此操作!";
						commandThread.enqueue(cmd);

						if (amplifierControl && amplifierAccess != 0)
							showWaitingDialog(true, "打开功放中，请稍候...");

					}
				});
				builder.show();
			}
		});

		// 远程音乐
		remoteMusicButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				// 检查权限
				if (checkPermission(remoteMusicAccess)) {
					return;
				}

				if (remoteSongs.size() <= 0) {
					showMessage("远程音乐为空！", true, 1);
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("远程音乐播放");
				// Starts at 0 though no row shows checked, so pressing a button without choosing
				// sends the first song.
				selectedMusicIndex = 0;

				final ChoiceAdapter adapter = new ChoiceAdapter(MainActivity.this, remoteSongs, 1, -1);
				builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedMusicIndex = which;
						// Redraws the list so the chosen row shows checked.
						adapter.setSelectedPosition(selectedMusicIndex);
					}
				});

				builder.setPositiveButton("添加音乐", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (selectedMusicIndex < 0) {
							showMessage("没有选中需要播放的音乐!", true, 1);
						} else {
							Command cmd = new Command();
							cmd.action = 5;
							// The positive button sends code 27 and the negative button sends code
							// 28. Both carry the list index as parameter.
							cmd.code = 27;
							cmd.parameter = selectedMusicIndex;
							cmd.errorText = "需要播放的音乐不存在或格式有错误!";
							cmd.failText = "需要播放的音乐不存在或格式有错误!";
							cmd.noPermissionText = "您没有权限进行此操作!";
							commandThread.enqueue(cmd);

							if (amplifierControl && amplifierAccess != 0)
								showWaitingDialog(true, "打开功放中，请稍候...");
						}

					}
				});

				builder.setNegativeButton("插播音乐", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (selectedMusicIndex < 0) {
							showMessage("没有选中需要播放的音乐!", true, 1);
						} else {
							Command cmd = new Command();
							cmd.action = 5;
							cmd.code = 28;
							cmd.parameter = selectedMusicIndex;
							cmd.errorText = "需要播放的音乐不存在或格式有错误!";
							cmd.failText = "需要播放的音乐不存在或格式有错误!";
							cmd.noPermissionText = "您没有权限进行此操作!";
							commandThread.enqueue(cmd);

							if (amplifierControl && amplifierAccess != 0)
								showWaitingDialog(true, "打开功放中，请稍候...");
						}
					}
				});
				builder.show();
			}
		});

		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				if (checkPermission(playAccess)) {
					return;
				}

				Command cmd = new Command();
				cmd.action = 1;
				// MessageHandler reads the code 7 result as volume, pause or a player switch.
				cmd.code = 7;
				cmd.errorText = "当前没有播放音乐,命令无效!";
				cmd.noPermissionText = "您没有权限进行此操作!";
				commandThread.enqueue(cmd);

			}
		});

		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				if (checkPermission(playAccess)) {
					return;
				}

				Command cmd = new Command();
				cmd.action = 1;
				cmd.code = 8;
				cmd.errorText = "当前没有播放音乐,命令无效!";
				cmd.noPermissionText = "您没有权限进行此操作!";
				cmd.extraText = "前一曲命令已发送";
				commandThread.enqueue(cmd);

			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				if (checkPermission(playAccess)) {
					return;
				}

				Command cmd = new Command();
				cmd.action = 1;
				cmd.code = 9;
				cmd.errorText = "当前没有播放音乐,命令无效!";
				cmd.noPermissionText = "您没有权限进行此操作!";
				cmd.extraText = "后一曲命令已发送";
				commandThread.enqueue(cmd);

			}
		});

		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				if (checkPermission(playAccess)) {
					return;
				}

				Command cmd = new Command();
				cmd.action = 1;
				cmd.code = 10;
				cmd.errorText = "当前没有播放音乐,命令无效!";
				cmd.noPermissionText = "您没有权限进行此操作!";
				cmd.extraText = "停止命令已发送";
				commandThread.enqueue(cmd);

			}
		});

		maxVolButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				if (checkPermission(volumeAccess)) {
					return;
				}

				Command cmd = new Command();
				cmd.action = 1;
				cmd.code = 14;
				cmd.errorText = "当前没有播放音乐,命令无效!";
				cmd.noPermissionText = "您没有权限进行此操作!";
				cmd.extraText = "最大音量已发送";
				commandThread.enqueue(cmd);
			}
		});

		addVolButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				if (checkPermission(volumeAccess)) {
					return;
				}

				Command cmd = new Command();
				cmd.action = 1;
				cmd.code = 11;
				cmd.errorText = "当前没有播放音乐,命令无效!";
				cmd.noPermissionText = "您没有权限进行此操作!";
				cmd.extraText = "增加音量命令已发送";
				commandThread.enqueue(cmd);
			}
		});

		subVolButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				if (checkPermission(volumeAccess)) {
					return;
				}

				Command cmd = new Command();
				cmd.action = 1;
				cmd.code = 12;
				cmd.errorText = "当前没有播放音乐,命令无效!";
				cmd.noPermissionText = "您没有权限进行此操作!";
				cmd.extraText = "减小音量命令已发送";
				commandThread.enqueue(cmd);
			}
		});

		muteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				if (checkPermission(volumeAccess)) {
					return;
				}

				Command cmd = new Command();
				cmd.action = 1;
				cmd.code = 13;
				cmd.errorText = "当前没有播放音乐,命令无效!";
				cmd.noPermissionText = "您没有权限进行此操作!";
				cmd.extraText = "静音命令已发送";
				commandThread.enqueue(cmd);

			}
		});

		nowPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				// Requests the schedule status, and from 983 the now-playing row as well.
				requestStatus();
				if (protocolVersion >= 983)
					sendCommand(106, (byte) 0);
			}
		});

		mp3RecordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				if (checkPermission(uploadAccess)) {
					return;
				}

				String[] permissions;
				// Recording needs both storage and microphone access; request code 300 is
				// PERMISSION_REQUEST, whose result opens the dialog when all are granted.
				boolean storagePermission = hasPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				boolean recordPermission = hasPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO);

				if (!storagePermission && !recordPermission) {
					permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO };
				} else if (!recordPermission) {
					// 没有录音权限
					permissions = new String[] { Manifest.permission.RECORD_AUDIO };
				} else if (!storagePermission) {
					// 没有存储权限
					permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				} else {
					// 显示录音对话框
					showRecordDialog();
					return;
				}

				requestPermissions(MainActivity.this, permissions, 300);

			}
		});

		setTimeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSetTimeDialog();
			}
		});

		modeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				// Asks for the opposite of the current sunny mode.
				setSunnyMode(!sunnyMode);

				if (protocolVersion >= 983)
					sendCommand(106, (byte) 0);

			}
		});

		recordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!hasPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)) {
					String[] permissions = { Manifest.permission.RECORD_AUDIO };
					// Request code 301 is PERMISSION_REQUEST + 1, whose result starts voice when
					// granted.
					requestPermissions(MainActivity.this, permissions, 301);
				} else {
					sendSpeechCommand(false);
				}
			}
		});

		uploadRecordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				openFileBrowser();
			}
		});

		rebootButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				if (checkPermission(rebootAccess)) {
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setSingleChoiceItems(new ChoiceAdapter(MainActivity.this, systemItems, 0, -1), -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int options) {
						// Positions 0, 1 and 2 map to restart computer, shut down and restart
						// software.
						showPowerDialog(options);
						dialog.dismiss();

					}
				});
				builder.show();
			}
		});

		musicDjButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				if (protocolVersion < 960) {
					showMessage("铃声系统版本过低，不支持远程点歌!", true, 2);
					return;
				}

				// Set by the type-6 download from the server's song permission byte.
				if (!hasPermission) {
					showMessage("您没有权限进行此操作!", true, 1);
					return;
				}

				setMode(3);

				// 点歌按钮只在第一次进入时创建
				if (bottomLayout.getChildCount() < 3) {
					musicSpinner.setAdapter(pageAdapter);
					musicSpinner.setSelection(djPage);
					musicSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
							// setSelection above also fires this callback. Comparing against
							// djPage keeps the initial selection from sending a play
							// command.
							if (djPage != position) {
								Command cmd = new Command();
								cmd.action = 2;
								cmd.code = 60;
								cmd.subCode = (byte) position;
								// Commands from the song page set messageLevel to 2. The same commands
								// on the main page leave it unset.
								cmd.messageLevel = 2;
								cmd.noPermissionText = "您没有权限进行此操作!";
								commandThread.enqueue(cmd);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});

					// Converts dp to pixels with rounding: at density 2.0 this gives 4, 6 and 72
					// pixels.
					int paddingLeft = (int) (getBaseContext().getResources().getDisplayMetrics().density * 2.0f + 0.5f);
					int paddingBottom = (int) (getBaseContext().getResources().getDisplayMetrics().density * 3.0f + 0.5f);
					int buttonHeight = (int) (getBaseContext().getResources().getDisplayMetrics().density * 36.0f + 0.5f);
					int windowWidth = MainActivity.this.getResources().getDisplayMetrics().widthPixels;
					// Three buttons share the width; for example 1080 pixels with 4-pixel padding
					// gives 357 each.
					int buttonWidth = (windowWidth - (paddingLeft * 2)) / 3;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
					params.weight = 1;
					// Only the middle button of each row gets margins.
					LinearLayout.LayoutParams middleParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1);

					// 点歌项目
					OnClickListener songClickListener = new OnClickListener() {
						@Override
						public void onClick(View v) {

							if (busy) {
								return;
							}

							Command cmd = new Command();
							cmd.action = 2;
							cmd.code = 59;
							// Grid button ids start at 1000, so id 1005 requests the sixth label,
							// index 5.
							cmd.subCode = (byte) (v.getId() - 1000);
							cmd.noPermissionText = "您没有权限进行此操作!";
							commandThread.enqueue(cmd);

						}
					};

					djTopRow = new LinearLayout(MainActivity.this);
					djTopRow.setOrientation(LinearLayout.HORIZONTAL);
					djTopButtons[0] = new TextView(MainActivity.this);
					djTopButtons[0].setId(R.id.buttonPlay);
					djTopButtons[0].setBackgroundResource(R.drawable.button_selector);
					djTopButtons[0].setTextSize(13f);
					djTopButtons[0].setGravity(Gravity.CENTER);
					djTopButtons[0].setText(R.string.bt_play_pause);
					djTopButtons[0].setTextColor(0xffaa0000);

					djTopButtons[1] = new TextView(MainActivity.this);
					djTopButtons[1].setId(R.id.buttonPrev);
					djTopButtons[1].setBackgroundResource(R.drawable.button_selector);
					djTopButtons[1].setGravity(Gravity.CENTER);
					djTopButtons[1].setTextSize(13f);
					djTopButtons[1].setText(R.string.bt_previous);
					djTopButtons[1].setTextColor(0xffaa0000);

					djTopButtons[2] = new TextView(MainActivity.this);
					djTopButtons[2].setId(R.id.buttonAddVol);
					djTopButtons[2].setBackgroundResource(R.drawable.button_selector);
					djTopButtons[2].setGravity(Gravity.CENTER);
					djTopButtons[2].setTextSize(13f);
					djTopButtons[2].setText(R.string.bt_add_volume);
					djTopButtons[2].setTextColor(0xffaa0000);

					djTopButtons[0].setLayoutParams(params);
					djTopButtons[2].setLayoutParams(params);
					middleParams.setMargins(paddingLeft, 0, paddingLeft, paddingBottom);
					djTopButtons[1].setLayoutParams(middleParams);

					djTopRow.addView(djTopButtons[0]);
					djTopRow.addView(djTopButtons[1]);
					djTopRow.addView(djTopButtons[2]);

					djTopButtons[0].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (checkPermission(playAccess)) {
								return;
							}

							Command cmd = new Command();
							cmd.action = 1;
							cmd.code = 7;
							cmd.messageLevel = 2;

							cmd.errorText = "当前没有播放音乐,命令无效!";
							cmd.noPermissionText = "您没有权限进行此操作!";
							commandThread.enqueue(cmd);
						}
					});

					djTopButtons[1].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (checkPermission(playAccess)) {
								return;
							}

							Command cmd = new Command();
							cmd.action = 1;
							cmd.code = 8;
							cmd.messageLevel = 2;

							cmd.errorText = "当前没有播放音乐,命令无效!";
							cmd.noPermissionText = "您没有权限进行此操作!";
							cmd.extraText = "前一曲命令已发送";
							commandThread.enqueue(cmd);
						}
					});

					djTopButtons[2].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (checkPermission(volumeAccess)) {
								return;
							}

							Command cmd = new Command();
							cmd.action = 1;
							cmd.code = 11;
							cmd.messageLevel = 2;

							cmd.errorText = "当前没有播放音乐,命令无效!";
							cmd.noPermissionText = "您没有权限进行此操作!";
							cmd.extraText = "增大音量命令已发送";
							commandThread.enqueue(cmd);

						}
					});

					djBottomRow = new LinearLayout(MainActivity.this);
					djBottomRow.setOrientation(LinearLayout.HORIZONTAL);
					djBottomButtons[0] = new TextView(MainActivity.this);
					djBottomButtons[0].setId(R.id.buttonStop);
					djBottomButtons[0].setBackgroundResource(R.drawable.button_selector);
					djBottomButtons[0].setTextSize(13f);
					djBottomButtons[0].setGravity(Gravity.CENTER);
					djBottomButtons[0].setText(R.string.bt_stop);
					djBottomButtons[0].setTextColor(0xffaa0000);

					djBottomButtons[1] = new TextView(MainActivity.this);
					djBottomButtons[1].setId(R.id.buttonNext);
					djBottomButtons[1].setBackgroundResource(R.drawable.button_selector);
					djBottomButtons[1].setGravity(Gravity.CENTER);
					djBottomButtons[1].setTextSize(13f);
					djBottomButtons[1].setText(R.string.bt_next);
					djBottomButtons[1].setTextColor(0xffaa0000);

					djBottomButtons[2] = new TextView(MainActivity.this);
					djBottomButtons[2].setId(R.id.buttonSubVol);
					djBottomButtons[2].setBackgroundResource(R.drawable.button_selector);
					djBottomButtons[2].setGravity(Gravity.CENTER);
					djBottomButtons[2].setTextSize(13f);
					djBottomButtons[2].setText(R.string.bt_sub_volume);
					djBottomButtons[2].setTextColor(0xffaa0000);

					djBottomButtons[0].setLayoutParams(params);
					djBottomButtons[2].setLayoutParams(params);

					middleParams.setMargins(paddingLeft, 0, paddingLeft, paddingBottom);
					djBottomButtons[1].setLayoutParams(middleParams);
					djBottomRow.addView(djBottomButtons[0]);
					djBottomRow.addView(djBottomButtons[1]);
					djBottomRow.addView(djBottomButtons[2]);

					djBottomButtons[0].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (checkPermission(playAccess)) {
								return;
							}

							Command cmd = new Command();
							cmd.action = 1;
							cmd.code = 10;
							cmd.messageLevel = 2;

							cmd.errorText = "当前没有播放音乐,命令无效!";
							cmd.noPermissionText = "您没有权限进行此操作!";
							cmd.extraText = "停止播放命令已发送";
							commandThread.enqueue(cmd);
						}
					});
					djBottomButtons[1].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (checkPermission(playAccess)) {
								return;
							}

							Command cmd = new Command();
							cmd.action = 1;
							cmd.code = 9;
							cmd.messageLevel = 2;

							cmd.errorText = "当前没有播放音乐,命令无效!";
							cmd.noPermissionText = "您没有权限进行此操作!";
							cmd.extraText = "后一曲命令已发送";
							commandThread.enqueue(cmd);
						}
					});
					djBottomButtons[2].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (checkPermission(volumeAccess)) {
								return;
							}

							Command cmd = new Command();
							cmd.action = 1;
							cmd.code = 12;
							cmd.messageLevel = 2;

							cmd.errorText = "当前没有播放音乐,命令无效!";
							cmd.noPermissionText = "您没有权限进行此操作!";
							cmd.extraText = "减小音量命令已发送";
							commandThread.enqueue(cmd);

						}
					});

					// 控制按钮放在点歌按钮之前或之后
					if (!bottomButtonsEnabled) {
						bottomLayout.addView(djTopRow);
						bottomLayout.addView(djBottomRow);
					}

					// 40 rows of 3 give the 120 buttons in gridButtons.
					for (int i = 0; i < 40; i++) {
						LinearLayout row = new LinearLayout(MainActivity.this);
						row.setOrientation(LinearLayout.HORIZONTAL);
						gridButtons[i * 3] = new TextView(MainActivity.this);
						gridButtons[i * 3].setId(1000 + i * 3);
						gridButtons[i * 3].setBackgroundResource(R.drawable.button_selector);
						gridButtons[i * 3].setGravity(Gravity.CENTER);
						gridButtons[i * 3].setSingleLine(true);
						gridButtons[i * 3].setEllipsize(TruncateAt.valueOf("END"));
						gridButtons[i * 3].setTextSize(13f);

						gridButtons[i * 3 + 1] = new TextView(MainActivity.this);
						gridButtons[i * 3 + 1].setId(1001 + i * 3);
						gridButtons[i * 3 + 1].setBackgroundResource(R.drawable.button_selector);
						gridButtons[i * 3 + 1].setGravity(Gravity.CENTER);
						gridButtons[i * 3 + 1].setSingleLine(true);
						gridButtons[i * 3 + 1].setEllipsize(TruncateAt.valueOf("END"));
						gridButtons[i * 3 + 1].setTextSize(13f);

						gridButtons[i * 3 + 2] = new TextView(MainActivity.this);
						gridButtons[i * 3 + 2].setId(1002 + i * 3);
						gridButtons[i * 3 + 2].setBackgroundResource(R.drawable.button_selector);
						gridButtons[i * 3 + 2].setGravity(Gravity.CENTER);
						gridButtons[i * 3 + 2].setSingleLine(true);
						gridButtons[i * 3 + 2].setEllipsize(TruncateAt.valueOf("END"));
						gridButtons[i * 3 + 2].setTextSize(13f);

						gridButtons[i * 3 + 0].setLayoutParams(params);
						gridButtons[i * 3 + 2].setLayoutParams(params);

						middleParams.setMargins(paddingLeft, 0, paddingLeft, paddingBottom);
						gridButtons[i * 3 + 1].setLayoutParams(middleParams);

						row.addView(gridButtons[i * 3 + 0]);
						row.addView(gridButtons[i * 3 + 1]);
						row.addView(gridButtons[i * 3 + 2]);

						gridButtons[i * 3 + 0].setOnClickListener(songClickListener);
						gridButtons[i * 3 + 1].setOnClickListener(songClickListener);
						gridButtons[i * 3 + 2].setOnClickListener(songClickListener);

						bottomLayout.addView(row);
					}

					if (bottomButtonsEnabled) {
						bottomLayout.addView(djTopRow);
						bottomLayout.addView(djBottomRow);
					}
				}

				int labelColor = getResources().getColor(R.color.button_text);
				int labelColorDisable = getResources().getColor(R.color.button_text_disable);
				int buttonTotal = gridLabels.size();

				// A label of one space came from an empty server record, whose terminator became a
				// space, and is shown as 未设置 and disabled.
				for (int i = 0; i < buttonTotal & i < 120; i++) {
					if (gridLabels.get(i).equals(" ")) {
						gridButtons[i].setText("未设置");
						gridButtons[i].setEnabled(false);
						gridButtons[i].setClickable(false);
						gridButtons[i].setTextColor(labelColorDisable);
					} else {
						gridButtons[i].setText(gridLabels.get(i));
						gridButtons[i].setEnabled(true);
						gridButtons[i].setClickable(true);
						gridButtons[i].setTextColor(labelColor);
					}

					gridButtons[i].setVisibility(View.VISIBLE);
					gridButtons[i].setPadding(3, 1, 3, 1);
				}

				// Buttons past the label count are hidden.
				for (int i = buttonTotal; i < 120; i++) {
					gridButtons[i].setVisibility(View.GONE);
				}

			}
		});

		// 发送指令
		powerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				String command = commandEdit.getText().toString();
				// sendCommand(String) checks the power permission and the text length.
				sendCommand(command);
			}
		});

		defaultButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRecordPicker(commandEdit);
			}
		});

		// 远程朗读
		speakButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				// 检查朗读权限
				if (checkPermission(speakAccess)) {
					return;
				}

				String text = commandEdit.getText().toString();
				if (text.length() < 1) {
					showMessage("请输入需要朗读的内容！", true, 1);
					return;
				}

				// Texts starting with 插件 go as plugin commands instead of speech.
				if (text.startsWith("插件")) {
					// 发送插件指令
					sendCommand(text);
					return;
				}

				byte[] content = null;

				try {
					// Action 4 sends a four-byte length and then these NUL-terminated gb2312
					// bytes.
					content = (text + "\0").getBytes("gb2312");
					int length = content.length;
				} catch (Exception e) {

				}

				Command cmd = new Command();
				cmd.action = 4;
				cmd.code = 26;
				cmd.param = content;
				cmd.okText = "文本内容已成功发送并开始朗读!";
				cmd.failText = "远程朗读失败,朗读引擎有错误!";
				cmd.noPermissionText = "您没有权限进行此操作!";

				commandThread.enqueue(cmd);

				// 打开功放
				if (amplifierControl && amplifierAccess != 0)
					showWaitingDialog(true, "打开功放中，请稍候...");

				// 记录最近朗读的内容
				if (!text.equals(recentTexts[0]) && !text.equals(recentTexts[1]) && !text.equals(recentTexts[2])) {
					if (presetCommands != null) {
						int count = presetCommands.length;
						for (int i = 0; i < count; i++) {
							if (text.equals(presetCommands[i]))
								return;
						}
					}

					recentTexts[2] = recentTexts[1];
					recentTexts[1] = recentTexts[0];
					recentTexts[0] = text;
				}

			}
		});

		// 定时朗读
		delaySpeakButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				// 检查朗读权限
				if (checkPermission(speakAccess)) {
					return;
				}

				String text = commandEdit.getText().toString();
				if (text.length() < 1) {
					showMessage("请输入需要朗读的内容！", true, 1);
					return;
				}

				if (protocolVersion < 960) {
					showMessage("铃声系统版本过低，不支持定时朗读！", true, 1);
					return;
				}

				if (text.startsWith("插件")) {
					// 发送插件指令
					sendCommand(text);
					return;
				}

				byte[] content = new byte[0];
				try {
					content = (text + "\0").getBytes("gb2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// 获取当前时间
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				// The picker starts one minute ahead, rolling over to 0:00 after 23:59.
				int minute = calendar.get(Calendar.MINUTE) + 1;
				if (minute >= 60) {
					hour++;
					minute = 0;
				}

				if (hour > 23)
					hour = 0;

				final byte[] textBytes = content;

				TimePickerDialog dialog = new TimePickerDialog(MainActivity.this, new TimePickerDialog.TimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour, int second) {
						int totalSeconds = hourOfDay * 3600 + minuteOfHour * 60 + second;
						Calendar now = Calendar.getInstance();
						int nowSeconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
						// More than 60 seconds in the past is refused.
						if ((nowSeconds - totalSeconds) > 60) {
							// 如果设定时间早于当前时间
							showMessage("设定的时间早于当前时间，操作无效!", true, 1);
							return;
						}

						// For example now 10:00:00 and chosen 10:00:03 is 3 seconds ahead, under
						// 5, so it is read at once.
						if ((totalSeconds - nowSeconds) < 5) {
							// 时间相差很小, 则立即朗读
							totalSeconds = 0;
						}

						// The recent list takes the box text at confirm time, while the bytes sent
						// were taken when the button was pressed.
						String currentInput = commandEdit.getText().toString();
						if (!currentInput.equals(recentTexts[0]) && !currentInput.equals(recentTexts[1]) && !currentInput.equals(recentTexts[2])) {
							recentTexts[2] = recentTexts[1];
							recentTexts[1] = recentTexts[0];
							recentTexts[0] = currentInput;
						}

						Command cmd = new Command();
						// A nonzero time sends a scheduled entry: type 6, code 62, with the
						// seconds in parameter. Zero sends the same immediate read-aloud command as
						// the speak button: type 4, code 26.
						cmd.action = totalSeconds > 0 ? 6 : 4;
						cmd.code = totalSeconds > 0 ? (byte) 62 : (byte) 26;
						cmd.parameter = totalSeconds;
						cmd.param = textBytes;
						cmd.okText = totalSeconds > 0 ? "文本朗读内容已经成功添加到作息表中!" : "文本内容已成功发送并开始朗读!";
						cmd.failText = "远程朗读失败,朗读引擎有错误!";
						cmd.noPermissionText = "您没有权限进行此操作!";
						commandThread.enqueue(cmd);

						// 立即朗读时打开功放
						if (totalSeconds == 0 && amplifierControl && amplifierAccess != 0)
							showWaitingDialog(true, "打开功放中，请稍候...");

						if (protocolVersion >= 983 && totalSeconds > 0)
							sendCommand(106, (byte) 0);

					}
				}, hour, minute, 0, true);
				dialog.show();
			}
		});

		initLoginViews();
		applyNetworkLogin();

		// 登录信息完整时自动登录, 否则显示登录界面
		if (autoLogin && (!"".equals(addr) && !"".equals(portString) && !"".equals(userName) && !"".equals(password)
				|| linkServer && !"".equals(userName) && !"".equals(password))) {
			// The splash is shown before connecting so postConnectStatus progress is visible.
			setMode(0);
			sendCommand(100, (byte) 0);
		} else {
			setMode(1);
		}
	}

// This section of the MainActivity class covers the message handling,
// the key, menu and permission callbacks. Members declared in other
// sections that this section uses:
//   private void exitApp()
//   private void openSetupActivity()
//   private void updateNowInfo()
//   private void sendSyncRequest()
//   private void saveSettings()
//   private void showRecordDialog()
//   private void setMode(int mode)
//   private void sendStateMessage(int state)
//   private void sendSpeechCommand(boolean enabled)
//   private void selectTrack(int index)
//   private void confirmSwitchTrack(int volume)
//   private void showInfoDialog(String text)
//   private void showMessage(String text, boolean flag, int level)
//   private void showSchedule(String text, int level)
//   private void sendCommand(int id, byte value)
//   private void showWaitingDialog(boolean flag, String text)
//   class StatusHandler extends Handler

  private RemoteConnection connection=null;

  /**
   * True while the broadcast dialog is open, so a second voice result does not open another one;
   * it also stops the idle probe.
   */
  private boolean broadcasting=false;

  LinearLayout contentLayout=null;
  LinearLayout panelLayout=null;

  /**
   * Set once the RemoteConnection thread is started; it is never cleared, so later broadcasts
   * reuse the thread.
   */
  private boolean connectionStarted=false;

  /**
   * Main-thread dispatcher keyed by arg1: 0 button colors, 1 command result, 2 status text, 3
   * layout, 5 clear log, 6 song grid, 7 waiting dialog, 8 schedule, 9 weather label, 10 info
   * dialog, 11 now-playing tick, 12 splash text, 13 network banner.
   */
  public class MessageHandler extends Handler{
    @Override
    public void handleMessage(Message msg) {
      // Sent after each successful connect, when the access flags are fresh; disallowed functions
      // get the disabled text color.
      if (msg.arg1==0){
        int disableColor=getResources().getColor(R.color.button_text_disable);
        int enableColor=getResources().getColor(R.color.button_text);

        modeText.setTextColor(weatherAccess!=0?enableColor:disableColor);
        cyButton.setTextColor(cyAccess!=0?enableColor:disableColor);
        lbButton.setTextColor(lbAccess!=0?enableColor:disableColor);
        remoteMusicButton.setTextColor(remoteMusicAccess!=0?enableColor:disableColor);
        musicDjButton.setTextColor(remoteMusicAccess!=0?enableColor:disableColor);
        maxVolButton.setTextColor(volumeAccess!=0?enableColor:disableColor);
        addVolButton.setTextColor(volumeAccess!=0?enableColor:disableColor);
        subVolButton.setTextColor(volumeAccess!=0?enableColor:disableColor);
        muteButton.setTextColor(volumeAccess!=0?enableColor:disableColor);
        playButton.setTextColor(playAccess!=0?enableColor:disableColor);
        prevButton.setTextColor(playAccess!=0?enableColor:disableColor);
        nextButton.setTextColor(playAccess!=0?enableColor:disableColor);
        stopButton.setTextColor(playAccess!=0?enableColor:disableColor);
        setTimeButton.setTextColor(timeAccess!=0?enableColor:disableColor);
        uploadRecordButton.setTextColor(uploadAccess!=0?enableColor:disableColor);
        mp3RecordButton.setTextColor(uploadAccess!=0?enableColor:disableColor);
        recordButton.setTextColor(talkAccess!=0?enableColor:disableColor);
        // The schedule button stays enabled if any of its three functions is allowed.
        scheduleButton.setTextColor(scheduleAccess!=0||timeAccess!=0||weekCommandAccess!=0?enableColor:disableColor);
        powerButton.setTextColor(powerAccess!=0?enableColor:disableColor);
        speakButton.setTextColor(speakAccess!=0?enableColor:disableColor);
        delaySpeakButton.setTextColor(speakAccess!=0?enableColor:disableColor);
        defaultButton.setTextColor(powerAccess!=0||speakAccess!=0?enableColor:disableColor);
        rebootButton.setTextColor(rebootAccess!=0?enableColor:disableColor);
      }else if(msg.arg1==1){
        Command command=(Command) msg.obj;
        int s=command.result;
        // Any result closes the waiting dialog opened when the command was sent.
        showWaitingDialog(false,null);
        // The first matching result wins: 1 ok, 0 fail, -1 error (also a failed read), -3 no
        // permission, -4 free user, then extraCode and altCode.
        if (s==1&&command.okText!=null) showMessage(command.okText,command.messageFlag,command.messageLevel);
          else if (s==0&&command.failText!=null) showMessage(command.failText,command.messageFlag,command.messageLevel);
            else if (s==-1&&command.errorText!=null) showMessage(command.errorText,command.messageFlag,command.messageLevel);
              else if (s==-3&&command.noPermissionText!=null) showMessage(command.noPermissionText,command.messageFlag,command.messageLevel);
                else if (s==-4&&command.freeUserText!=null) showMessage(command.freeUserText,command.messageFlag,command.messageLevel);
                  else if (s==command.extraCode&&command.extraText!=null) showMessage(command.extraText,command.messageFlag,command.messageLevel);
                    else if (s==command.altCode&&command.altText!=null) showMessage(command.altText,command.messageFlag,command.messageLevel);

        // Codes 1 and 2 come from setSunnyMode.
        if (command.code==1&&s!=-3){
          modeText.setText("晴天模式");
        }
        if (command.code==2&&s!=-3){
          modeText.setText("雨天模式");
        }
        // 41 (0x29) restarts and 42 (0x2a) shuts down the remote computer, so the client
        // disconnects and returns to login.
        if (command.code==41||command.code==42){
          sendSyncRequest();
          sendStateMessage(1);
        }
        // subCode is the grid index sent by the song button; labels come from gridLabels.
        if (command.code==59){
          // subCode selects the grid label that names the requested item.
          if (s==1) showMessage(gridLabels.get(command.subCode)+":点播成功!",true,2);
            else if (s==0) showMessage(gridLabels.get(command.subCode)+":点播失败!",true,2);
        }

        if (command.code==7){
          // 0 or more is the volume percent and -56 means paused. -100 or less carries a player to
          // switch to: -102 plus 100 is -2, negated gives player 2.
          if (s>=0) showMessage("音乐已经开始播放![当前音量:"+s+"%]",false,command.messageLevel);
            else if (s<=-100){
              s+=100;
              s=(byte)(0-(byte)s);
              confirmSwitchTrack(s);
            }else if (s==-56) showMessage("音乐已经暂停播放!",false,command.messageLevel);
        }
        if (command.code==8||command.code==9||command.code==10||command.code==11||command.code==12||command.code==13||command.code==14){
          // The other play and volume codes show their extraText with the volume, or offer a
          // player switch the same way.
          if (s>=0) showMessage(command.extraText+"[当前音量:"+s+"%]",false,command.messageLevel);
          if (s<=-100){
            s+=100;
            s=(byte)(0-(byte)s);
            confirmSwitchTrack(s);
          }
        }
        if (command.code==69&&s>0&&command.parameter>0){
          // The quotient fills the hours slot and the remainder the minutes slot, so parameter is read
          // as minutes. For example, 90 gives "1小时30分钟", 120 gives "2小时" and 45 gives "45分钟".
          int min=command.parameter/60;
          int second=command.parameter%60;
          String formatter="作息表将在";
          if (min>0){
            if (second==0) formatter+=String.format("%d小时后恢复自动运行!",min);
              else formatter+=String.format("%d小时%d分钟后恢复自动运行!",min,second);
          }else formatter+=String.format("%d分钟后恢复自动运行!",second);
          showMessage(formatter,true,command.messageLevel);
        }
        if (command.code==27&&s==1){
          // parameter indexes remoteSongs and must be within its size.
          showMessage("《"+remoteSongs.get(command.parameter).text+"》加入播放列表!",false,command.messageLevel);
        }
        if (command.code==28&&s==1){
          showMessage("《"+remoteSongs.get(command.parameter).text+"》成功插播!",false,command.messageLevel);
        }
        // The result is the new page; action 101 with 6 reloads the song data, then action 102
        // redraws the grid after it, since commands run in order.
        if (command.code==60&&s>=0){
          djPage=s;
          sendCommand(0x65,(byte)6);
          if (!hasPermission) showMessage("您没有权限进行此操作!",true,command.messageLevel);
            else sendCommand(0x66,(byte)0);
        }
        // On success the selection icon moves from the old schedule entry to the new one.
        if (command.code==36&&s!=-3&&s!=0){
          if (selectedIndex>=0&&(selectedIndex+5)<menuItems.size())
            menuItems.get(selectedIndex+5).icon=getBaseContext().getResources().getDrawable(R.drawable.icon_zxb);
          selectedIndex=command.parameter;
          if (selectedIndex>=0&&(selectedIndex+5)<menuItems.size())
            menuItems.get(selectedIndex+5).icon=getBaseContext().getResources().getDrawable(R.drawable.icon_sel);
        }
        // broadcasting keeps a single broadcast dialog open. connectionStarted starts the
        // RemoteConnection thread once and is not cleared here, so later broadcasts reuse the same
        // connection.
        if ((command.code==46||command.code==43||command.code==48)&&s==1){
          if (!broadcasting){
            broadcasting=true;
            alertBuilder=new AlertDialog.Builder(MainActivity.this);
            alertBuilder.setTitle("实时语音广播");

            startTime=System.currentTimeMillis();
            LinearLayout voiceLayout=(LinearLayout)LayoutInflater.from(MainActivity.this).inflate(R.layout.dlg_voice,null);
            RadioButton r1=(RadioButton)voiceLayout.findViewById(R.id.radio0);
            RadioButton r2=(RadioButton)voiceLayout.findViewById(R.id.radio1);
            recordMessageView=(TextView)voiceLayout.findViewById(R.id.textViewMsg);

            TextView t=(TextView)voiceLayout.findViewById(R.id.textViewTitle);
            t.setText(command.extraText);

            r1.setChecked(true);
            View.OnClickListener listener=new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                switch (v.getId()){
                  // Radio buttons change the source given to the connection.
                  case R.id.radio0:
                    connection.setSource(3);
                    break;
                  case R.id.radio1:
                    connection.setSource(0x19);
                    break;
                  default: break;
                }
              }
            };
            r1.setOnClickListener(listener);
            r2.setOnClickListener(listener);

            alertBuilder.setView(voiceLayout);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton("停止", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface arg0, int arg1) {
                // Stop only turns streaming off. The connection thread keeps running and
                // connectionStarted stays true.
                connection.setStreaming(false);
                showMessage("实时语音广播结束！",true,1);
                alertBuilder=null;
                broadcasting=false;
              }
            });
            alertBuilder.show();
          }
          if (!connectionStarted){
            connectionStarted=true;
            StatusHandler handler=new StatusHandler();
            connection=new RemoteConnection(handler);
            connection.setRunning(true);
            new Thread(connection).start();
          }
          // The connection uses the current socket each time, since a reconnect replaces it, and
          // the quality value from sendSpeechCommand.
          connection.setSocket(socket);
          connection.setTarget(command.parameter);
          connection.setStreaming(true);
        }
      } else if (msg.arg1==2){
        // For example arg2 12 gives a long toast with level 2.
        boolean f=(msg.arg2/10)!=0;
        int level=msg.arg2%10;
        String s=(String)msg.obj;
        showMessage(s,f,level);
      } else if (msg.arg1==3) setMode(msg.arg2);
      else
      if (msg.arg1==5){
        currentText="";
        statusText.setText("");
      }
      else if (msg.arg1==6){
        int middle=gridLabels.size();
        int i=0;
        // Same drawing as the song page, limited to the 120 buttons.
        for (;(i<middle)&(i<CONST_BUTTON_COUNT);i++){
          if (gridLabels.get(i).equals(" ")){
            gridButtons[i].setText("未设置");
            gridButtons[i].setEnabled(false);
            gridButtons[i].setClickable(false);
            gridButtons[i].setTextColor(0x88525455);
          }else{
            gridButtons[i].setText(gridLabels.get(i));
            gridButtons[i].setEnabled(true);
            gridButtons[i].setClickable(true);
            gridButtons[i].setTextColor(0xff525455);
          }
          gridButtons[i].setVisibility(View.VISIBLE);
        }
        for (;i<CONST_BUTTON_COUNT;i++) gridButtons[i].setVisibility(View.GONE);
      }
      else if (msg.arg1==7){
        // arg2 1 shows the dialog with the text and 0 dismisses it.
        showWaitingDialog((msg.arg2==1),(String)msg.obj);
      }
      else if (msg.arg1==8){
        showSchedule((String)msg.obj,msg.arg2);
      }
      else if (msg.arg1==9){
        modeText.setText((String)msg.obj);
      }
      else if (msg.arg1==10){
        showInfoDialog((String)msg.obj);
      }
      else if (msg.arg1==11){
        updateNowInfo();
      }
      else if (msg.arg1==12){
        loginInfoTextView.setText((String)msg.obj);
      }
      else if (msg.arg1==13){
        messageText.setText((String)msg.obj);
        // 0 shows the info icon and the banner only without network; 1 starts the busy animation;
        // 2 stops it and hides the banner; 3 shows the error state.
        if (msg.arg2==0){
          busyIcon.setVisibility(View.GONE);
          infoIcon.setVisibility(View.VISIBLE);
          netNoneLayout.setVisibility((networkState!=-1)?View.GONE:View.VISIBLE);
        }else if (msg.arg2==1){
          busyIcon.setVisibility(View.VISIBLE);
          infoIcon.setVisibility(View.GONE);
          netNoneLayout.setVisibility(View.VISIBLE);
          ((AnimationDrawable)busyIcon.getDrawable()).start();
        }else if (msg.arg2==2){
          ((AnimationDrawable)busyIcon.getDrawable()).stop();
          netNoneLayout.setVisibility(View.GONE);
        }else if (msg.arg2==3){
          busyIcon.setVisibility(View.GONE);
          infoIcon.setVisibility(View.VISIBLE);
          netNoneLayout.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  private ImageView infoIcon;

  /**
   * Song labels from the type-6 download; a single space marks an empty slot.
   */
  private ArrayList<String> gridLabels=new ArrayList<String>();

  /**
   * Queues a disconnect and saves settings before the activity goes away.
   */
  @Override
  protected void onDestroy() {
    sendSyncRequest();
    saveSettings();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode,KeyEvent event){
    // Any key on the song or week page returns to the main layout and is consumed.
    if (loginState==4){
      setMode(2);
      return true;
    }
    if (loginState==3){
      setMode(2);
      return true;
    }
    return super.onKeyDown(keyCode,event);
  }

  /**
   * Ids match onPrepareOptionsMenu: 0 switch account, 1 remote wake, 2 to 2 + menuCount players,
   * menuCount + 3 exit, menuCount + 4 setup. With menuCount 2 that is players 2 to 4, exit 5 and
   * setup 6.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    int id=item.getItemId();
    if (id==android.R.id.home) {
      if (loginState==4){
        setMode(2);
        return true;
      }
      if (loginState==3){
        setMode(2);
        return true;
      }
    }else if (!connected){
      if (id==1){
        Intent intent=new Intent(this,NetWorkUpActivity.class);
        startActivity(intent);
        return true;
      }else if (id==0){
        // Not connected, switching account just shows the login layout.
        setMode(1);
        return true;
      }else if (id==2+menuCount+2){
        openSetupActivity();
        return true;
      }else if (id!=2+menuCount+1) return true;
    }else{
      if (id==0){
        // Connected, switching account first disconnects; action 105 then shows the login layout.
        sendSyncRequest();
        return true;
      }
      if (id==1){
        Intent intent=new Intent(this,NetWorkUpActivity.class);
        startActivity(intent);
        return true;
      }
      if ((id>=2)&&(id<(3+menuCount))){
        selectTrack(id-2);
        return true;
      }else if (id==2+menuCount+2){
        openSetupActivity();
        return true;
      }else if (id!=2+menuCount+1) return true;
    }
    exitApp();return true;
  }

  /**
   * 0x12c is 300, used for recording; 301 is voice and 302 storage for upload.
   */
  private static final int PERMISSION_REQUEST=0x12c;
  /**
   * Number of song buttons, 40 rows of 3.
   */
  private static int CONST_BUTTON_COUNT=120;

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The menu is rebuilt every time and has entries only on the main, song and week pages.
    menu.clear();
    if (loginState!=0&&loginState!=1){
      menu.add(0,0,0,"切换账号").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      menu.add(0,1,1,"远程唤醒").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      for (int i=0;(i<=menuCount)&&((i)<playerNames.size());i++)
        menu.add(0,i+2,i+2,playerNames.get(i)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      menu.add(0,2+menuCount+1,2+menuCount+1,"退出程序").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      menu.add(0,2+menuCount+2,2+menuCount+2,"软件设置").setIcon(R.drawable.button_setup).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode==PERMISSION_REQUEST){
      // Recording asked for one or two permissions; all returned results must be granted.
      if (((grantResults.length==1)&&(grantResults[0]== PackageManager.PERMISSION_GRANTED))||
        (grantResults.length==2&&grantResults[0]== PackageManager.PERMISSION_GRANTED
          &&grantResults[1]== PackageManager.PERMISSION_GRANTED)
        ) showRecordDialog();
      else showMessage("获取权限失败，无法开始MP3录音！",false,1);
    }
    else if (requestCode==(PERMISSION_REQUEST+1)){
      if (grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED)
        sendSpeechCommand(false);
      else showMessage("获取录音权限失败，无法开始实时语音！",false,1);
    }else if (requestCode==(PERMISSION_REQUEST+2)){
      if (grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED){
        Intent intent=new Intent(MainActivity.this,OpenFileActivity.class);
        startActivityForResult(intent,0);
      }else showMessage("获取磁盘权限失败，无法上传文件！",false,1);
    }
  }

    private final ArrayList<String> logLines = new ArrayList<>();
    private ArrayList<String> entries = new ArrayList<>();

    /**
     * The single worker that sends queued commands. It sleeps 10 ms per turn, rechecks the
     * connection, takes one command and writes it in the form its action needs. Results go to
     * MessageHandler as arg1 1.
     */
    public class CommandThread extends Thread {

        private Command current;
        /**
         * Accessed only through the synchronized poll and enqueue, since UI threads add while this
         * thread removes.
         */
        private ArrayList<Command> queue = new ArrayList<>();
        /**
         * Milliseconds counted since the last command; the connection check and the idle probe
         * both reset it.
         */
        long elapsed = 0;
        /**
         * Cleared by UploadThread so no command writes while a file is streamed.
         */
        boolean running = true;

        public synchronized Command poll() {
            if (queue.size() == 0) {
                return null;
            }
            Command command = queue.get(0);
            queue.remove(0);
            return command;
        }

        /**
         * Commands below 100 are refused with a message when not connected; internal actions 100
         * and up are always queued.
         */
        public synchronized void enqueue(Command command) {
            if (command.action < 100 && !connected) {
                postStatus("错误：未连接成功，不能发送命令！", false, 1);
                return;
            }
            queue.add(command);
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {

            while (true) {
                try {
                    this.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                elapsed += 10;
                // While busy, the network state is checked about once a second and a silent
                // reconnect is queued when the network is back on the main page.
                if (connected && busy && elapsed > 1000) { // 状态检测时间间隔1秒
                    elapsed = 0;
                    int type = NetworkUtil.getNetworkState(MainActivity.this);
                    if (type != networkState) {
                        networkState = type;
                        sendStatusMessage(0, getResources().getString(R.string.net_none_msg));
                    }
                    if (type != -1 && loginState == 2) {
                        requestRefresh();
                    }
                }

                // While paused by UploadThread, the loop still does the network check but takes
                // nothing from the queue. This leaves the socket to the upload, or to a voice
                // broadcast until its end mark is written (停止 may come in mid-packet).
                if (!running || connection != null && connection.isSending()) {
                    continue;
                }
                current = poll();
                if (current == null) {
                    // While idle each turn adds 20, so the probe fires after about 250 turns of 10
                    // ms sleep.
                    elapsed += 10;
                    if (elapsed > 5000 && protocolVersion > 980
                            && connected) { // 空闲时每5秒查询一次
                        elapsed = 0;
                        if (!broadcasting) {
                            // The idle probe sends byte 0 and reads one reply. It only runs on
                            // protocol versions above 980 and when broadcasting is clear.
                            if (sendByte((byte) 0, true)) {
                                readByte();
                            }
                        }
                    }
                    continue;
                }
                elapsed = 0; // 有命令时重置计时
                // The connection may have dropped after the command was queued.
                if (current.action < 100 && !connected) {
                    continue;
                }

                Message msg;
                switch (current.action) {
                    case 1: // 发送功能码并读取结果
                        if (sendByte(current.code, true)) {
                            // A failed read gives -1, which shows errorText.
                            current.result = readByte();
                        } else {
                            // A failed write skips the command without a result message;
                            // writeBytes has already shown the network error.
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 2: // 附带单字节参数
                        if (sendByte(current.code, false)) {
                            sendByte(current.subCode, true);
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 3: // 附带四字节参数
                        if (sendByte(current.code, false)) {
                            writeBytes(intToBytes(current.parameter), true);
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 4: // 附带长度和变长数据
                        if (sendByte(current.code, false)) {
                            writeBytes(intToBytes(current.param.length), false);
                            writeBytes(current.param, true);
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 5: // 附带二字节参数
                        if (sendByte(current.code, false)) {
                            // For example 300 is sent as 0x2C then 0x01.
                            byte[] buffer = {(byte) current.parameter,
                                    (byte) (current.parameter >> 8)};
                            writeBytes(buffer, true);
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 6: // 附带四字节参数、长度和变长数据
                        if (sendByte(current.code, false)) {
                            writeBytes(intToBytes(current.parameter), false);
                            writeBytes(intToBytes(current.param.length), false);
                            writeBytes(current.param, true);
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 7: // 附带单字节参数，不读取结果
                        if (sendByte(current.code, false)) {
                            sendByte(current.subCode, true);
                        }
                        continue;
                    case 8: // 附带四字节参数，不读取结果
                        if (sendByte(current.code, false)) {
                            writeBytes(intToBytes(current.parameter), true);
                        }
                        continue;
                    case 9: // 附带变长数据，不含长度
                        if (sendByte(current.code, false)) {
                            writeBytes(current.param, true);
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 10: // 只发送功能码
                        sendByte(current.code, true);
                        continue;
                    case 11: // 附带单字节长度和变长数据
                        if (sendByte(current.code, false)) {
                            // The length goes as a single byte, for example 100 as 0x64.
                            byte len = (byte) current.param.length;
                            sendByte(len, false);
                            writeBytes(current.param, true);
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 100: // 连接服务器
                        // Connects when there is a network or when not on the splash; without a
                        // network on the splash it goes to the login layout.
                        if (networkState != -1 || loginState != 0) {
                            boolean loginAttempt = current.code != 0;
                            boolean isConnect = connectToServer(loginAttempt);
                            // Closes the waiting dialog opened during connect.
                            queueSend(false, null);
                            if (isConnect) {
                                // On success the banner is hidden, the buttons are recolored, and
                                // an open broadcast asks for voice again.
                                sendStatusMessage(2, "");
                                Message m1 = new Message();
                                m1.arg1 = 0;
                                messageHandler.sendMessage(m1);
                                if (broadcasting) {
                                    sendSpeechCommand(true);
                                }
                                continue;
                            }
                            // A failed silent reconnect leaves everything as it is, so the busy
                            // check retries.
                            if (loginAttempt) {
                                continue;
                            }
                        }
                        sendStateMessage(1);
                        continue;
                    case 101: // 加载远程数据
                        // The list type comes from code.
                        loadRemoteData(current.code);
                        continue;
                    case 102:
                        notifyTalkStop();
                        continue;
                    case 103: // 加载远程列表
                        // code is the day to load; the result goes to showSchedule with the same
                        // day.
                        String list = loadWeek(current.code);
                        Message m = new Message();
                        m.arg1 = 8;
                        m.arg2 = current.code;
                        m.obj = list;
                        messageHandler.sendMessage(m);
                        continue;
                    case 104: // 查询服务器状态
                        String text = getStatusText();
                        if (text != null) {
                            postStatus(text, true, 2);
                        }
                        continue;
                    case 105: // 断开连接
                        // 0xfe goes first so the server sees the client leave, then the socket is
                        // closed.
                        sendByte((byte) 0xfe, true);
                        try {
                            if (socket != null) {
                                socket.close();
                                socket = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        sendStateMessage(1);
                        connected = false;
                        currentTrack = 0;
                        menuCount = 1;
                        continue;
                    case 106: // 延时后刷新播放状态
                        try {
                            if (current.code > 0) {
                                // code is a delay in seconds; for example 2 waits 2000 ms, and the
                                // queue waits with it.
                                sleep(current.code * 1000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        readNowInfo();
                        continue;
                    default:
                        continue;
                }
                // Every command that read a result gets here and goes to MessageHandler.
                msg.arg1 = 1;
                msg.obj = current;
                messageHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Choice list items with an icon and colored text. mode 1 shows a single check at the selected
     * position, mode 2 checks from each item's checked flag, and other modes show plain text.
     */
    public static class ChoiceAdapter extends BaseAdapter {

        ViewHolder holder = null;
        private LayoutInflater inflater;
        private List<ListItem> items;
        private int mode;
        private int selected;

        public ChoiceAdapter(Context context, List<ListItem> items, int mode, int selected) {
            inflater = LayoutInflater.from(context);
            this.items = items;
            this.mode = mode;
            this.selected = selected;
        }

        public void setSelectedPosition(int selected) {
            this.selected = selected;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            // Views are reused; one adapter always uses one mode, so a reused view has the right
            // layout.
            if (view == null) {
                holder = new ViewHolder();
                if (mode == 1) {
                    view = inflater.inflate(R.layout.item_dialog_single_list, null);
                    holder.checkedView = (CheckedTextView) view.findViewById(android.R.id.text1);
                } else if (mode != 2) {
                    view = inflater.inflate(R.layout.item_dialog_single_list1, null);
                    holder.textView = (TextView) view.findViewById(android.R.id.text1);
                } else {
                    view = inflater.inflate(R.layout.item_dialog_multiple_list, null);
                    holder.checkedView = (CheckedTextView) view.findViewById(android.R.id.text1);
                }
                holder.colorView = (ImageView) view.findViewById(R.id.item_color_view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            ListItem item = items.get(position);
            if (mode == 1) { // 单选
                holder.checkedView.setText(item.text);
                holder.checkedView.setTextColor(item.color);
                holder.checkedView.setChecked(position == selected);
            } else if (mode != 2) { // 无选择框
                holder.textView.setText(item.text);
                holder.textView.setTextColor(item.color);
            } else { // 多选
                holder.checkedView.setText(item.text);
                holder.checkedView.setTextColor(item.color);
                holder.checkedView.setChecked(item.checked);
            }
            holder.colorView.setImageDrawable(items.get(position).icon);
            return view;
        }

        public final class ViewHolder {
            public ImageView colorView;
            public CheckedTextView checkedView;
            public TextView textView;
        }
    }

    /**
     * Uploads a file and tells the server what to do with it: mode 1 adds it to the play list, 2
     * plays it now, 3 adds a timed entry at seconds, 4 only stores it. The music list is reloaded
     * afterwards.
     */
    public class UploadThread extends Thread {

        private String fileDir;
        private String fileName;
        private int mode;
        private int seconds;

        public void setParams(String fileDir, String fileName, int mode, int seconds) {
            this.fileDir = fileDir;
            this.fileName = fileName;
            this.mode = mode;
            this.seconds = seconds;
        }

        @Override
        public void run() {
            // The command loop stops taking commands so the upload bytes are not mixed with other
            // commands on the socket.
            commandThread.setRunning(false); // 暂停发送命令
            // On failure the loop resumes; uploadFile has already shown the reason.
            if (uploadFile(fileDir, fileName) < 0) {
                commandThread.setRunning(true);
                return;
            }

            switch (mode) {
                case 1:
                    sendByte((byte) 30, true);
                    loadRemoteData(3);
                    postStatus("音乐文件上传成功，已添加到播放列表！", true, 1);
                    break;
                case 2:
                    sendByte((byte) 31, true);
                    loadRemoteData(3);
                    postStatus("音乐文件上传成功，已开始插播！", true, 1);
                    break;
                case 3:
                    // Byte 63 is followed by the four-byte time in seconds.
                    sendByte((byte) 63, false);
                    writeBytes(intToBytes(seconds), true);
                    loadRemoteData(3);
                    postStatus("音乐文件上传成功，添加到临时作息项！", true, 1);
                    if (protocolVersion >= 983) {
                        sendCommand(106, (byte) 0);
                    }
                    break;
                case 4:
                    // 0 tells the server to keep the file without playing it.
                    sendByte((byte) 0, true);
                    loadRemoteData(3);
                    postStatus("音乐文件上传成功，仅上传不播放！", true, 1);
                    break;
                default:
                    break;
            }

            commandThread.setRunning(true); // 允许发送命令

            // 关闭进度条
            Message msg = new Message();
            // Message 4 closes the progress dialog after the follow-up steps.
            msg.arg1 = 4;
            progressHandler.sendMessage(msg);
        }
    }

    // 状态信息,文件发送报告
    class StatusHandler extends Handler {

        /**
         * Only acts while a voice dialog is open. arg1 0 shows elapsed time and what was sent;
         * other values show a send error, mark busy for a reconnect and tell the connection it is
         * down.
         */
        @Override
        public void handleMessage(Message msg) {
            if (alertBuilder != null) {
                if (msg.arg1 == 0) {
                    long now = System.currentTimeMillis();
                    // For example 75 seconds shows 时间 01:15.
                    now = (now - startTime) / 1000;
                    String message = String.format("时间 %02d:%02d ，发送:", now / 60, now % 60);
                    message += msg.obj;
                    recordMessageView.setText(message);
                } else {
                    recordMessageView.setText("网络异常，发送数据失败！");
                    busy = true;
                    networkState = NetworkUtil.getNetworkState(MainActivity.this);
                    sendStatusMessage(3, getResources().getString(R.string.net_error_msg));
                    if (connection != null) {
                        connection.setConnected(false);
                    }
                }
            }
            super.handleMessage(msg);
        }

    }
}
