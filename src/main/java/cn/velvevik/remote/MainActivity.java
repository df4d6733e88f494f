package cn.velvevik.remote;
import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Suppresses warnings for the deprecated ProgressDialog and TimePicker hour and minute getters
 * used here.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements NetBroadcastReceiver.NetworkChangeListener {

    static byte KEY_SPACE = 0x20;
	static byte DEFAULT_SEED = 0x25;
    static byte KEY_AMPERSAND = 0x26;
    static byte KEY_QUOTE = 0x27;
    static byte KEY_PAREN = 0x28;
    static byte cmdByteR = 0x2C;

	public static NetBroadcastReceiver.NetworkChangeListener networkListener;
	public static int protocolVersion;

	private int fileRequestCode;
    private String[] presetCommands;
	private ArrayList<ListItem> cyItems, remoteSongs, lbItems, systemItems, menuItems;
	private ArrayAdapter<String> pathAdapter;
	private ArrayAdapter<String> pageAdapter;
	private int rateIndex;
	private int channelIndex;
	private int buttonWidth;
	private int buttonHeight;
	private int dayIndex, pageIndex, pageCount;
	private int reconnectCount;
	private String loginCode;
	private EditText commandEdit;
	private TextView statusText;
	private TextView controlStatusView;
	private String nowInfoText;
	private int nowDuration;
	private int nowStartSeconds;
	private long nowReceivedTime;
	private TextView nowInfoLabel;
	private TextView messageText, modeText;
	private TextView currentText;
	private TextView controlLabel1, controlLabel2, controlLabel3, controlLabel4, controlLabel5, controlLabel6, controlLabel7, controlLabel8;
	private TextView addVolButton, controlLabel10, controlLabel11, controlLabel12, controlLabel13, controlLabel14, controlLabel15, controlLabel16, controlLabel17, controlLabel18, controlLabel19, controlLabel20, controlLabel21, controlLabel22;
	private ImageView busyIcon, statusIcon;
	private Spinner musicSpinner, daySpinner;
	private TextView talkTimeText;
	private long talkStartTime;
	private long lastActionTime;
	private EditText nameEdit;
	private LinearLayout layoutA, layoutB, layoutC, djLayout, layoutE, layoutF;
	private TextView emptyView;
	private TableLayout scheduleTable;
	private LinearLayout scheduleLayout;
	private boolean autoLogin;
	private boolean bottomButtonsEnabled;
	private int mode3G;
	private int modeWifi;
	private boolean autoSwitchLogin;
	private String powerString;
	private boolean bottomBarVisible;
	private boolean keyboardShown;
	private EditText passwordEdit, addressEdit, portEdit;
	private Button confirmButton;
	private ImageView playIcon, stopIcon;
	private TextView titleText;
	private String remoteHost;
	private String hostName;
	private String hostAddress;
	private boolean multiClient;
	AnimationDrawable loadingAnimation;
	Toolbar toolbar;
	private int loginState = 0;
	private com.czt.mp3recorder.b recorder = null; // MP3 recorder.
	private final ArrayList<String> songNames = new ArrayList<>();
	private final ArrayList<String> songPaths = new ArrayList<>();
	private String[] channelNames = new String[3];
	private String[] channelStatus = new String[3];
	private ArrayList<String> pendingNames = new ArrayList<>();
	private TextView[] labelsA = new TextView[3], labelsB = new TextView[3];
	private TextView[] gridButtons = new TextView[120];
	LinearLayout currentPanel = null, layoutBottom = null;
	private Socket socket = null;		// Socket connected to the server.
	private int port = 2010;			// Server port.
	private int selectedIndex = -1;
	private boolean connected = false;	// Whether the socket is connected successfully.
	private boolean busy = false;		// Whether an operation is being executed.
	private boolean loggedIn = false;
	private int channelCount = 0, channelCount2 = 0, channelCount3 = 0;
	private Toast toast = null;
	private String currentText2 = "";
	private int lastWeekSelection = -1;
	private int playerIndex = 0;
	private int menuCount = 1;
	private ArrayList<String> playerNames = new ArrayList<>();
	private boolean reconnecting = false;
	private boolean exiting = false;
	private boolean talking = false;
	private int delayA = 1, delayB = 1, delayC = 1, delayD = 1, delayE = 1, delayF = 1, delayG = 1, delayH = 1;
	private int delayI = 1, delayJ = 1, delayK = 1, delayL = 1, delayM = 1, delayN = 1, delayO = 1;
	private VoiceClient voiceClient = null;
	private AlertDialog.Builder talkDialogBuilder = null;
	private boolean talkStarted = false;
	private String userName = "";
	private String password = "";
	private String serverAddress = "";
	private String serverCode = "";
	private boolean saveAccount = false;
	private boolean autoConnect = false;
	AlertDialog talkDialog = null;
	View talkView = null;
	private ArrayList<HistoryEntry> accounts = new ArrayList<>();

    private MessageHandler messageHandler = new MessageHandler();
	private CommandThread commandThread = new CommandThread();
	private UploadHandler progressHandler = new UploadHandler();

	Handler timerHandler = new Handler();
	// Refreshes the talk time every second while the talk dialog is open.
	Runnable talkTimer = new Runnable() {
		@Override
		public void run() {
			try {
				if (talkDialogBuilder != null) {
					// Rescheduled before the text update, so an exception from setText does not
					// stop the timer; it stops only once talkDialogBuilder is null.
					timerHandler.postDelayed(this, 1000L);
					// Example: 125 s elapsed shows "时间 02:05"; minutes are not wrapped into hours.
					long seconds = (System.currentTimeMillis() - talkStartTime) / 1000L;
					String text = String.format("时间 %02d:%02d", seconds / 60L, seconds % 60L);
					talkTimeText.setText(text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

    /**
     * Does nothing while busy or when checkPermission(delayJ) returns true.
     */
    private void showSetTimeDialog(){
		if (busy) return;
		if (checkPermission(delayJ)) return;

		View layout = LayoutInflater.from(this).inflate(R.layout.settime, null);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("设置远程时间");
		alertDialog.setView(layout);
		final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datePicker1);
		final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timePicker1);
		timePicker.setIs24HourView(true);
		alertDialog.setPositiveButton("确定",
				// Set remote server time.
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						short[] timeValues = new short[8];	// Store date and time values.
						byte[] buffer = new byte[16];
						Calendar calendar = Calendar.getInstance();
						int year = datePicker.getYear();
						// DatePicker months are 0-based, so +1 gives 1 to 12 before the
						// January/February shift.
						int month = datePicker.getMonth() + 1;
						int day = datePicker.getDayOfMonth();
						// January and February count as months 13 and 14 of the previous year in this formula.
						int calcMonth = month < 3 ? month + 12 : month;
						int calcYear = month < 3 ? year - 1 : year;
						// The weekday sum runs on the shifted month and year; modulo 7 plus 1
						// gives 1 for Monday through 7 for Sunday. Example 2024-03-01:
						// 2024+506-20+5+6+2+1 = 2524, 2524 % 7 = 4, plus 1 = 5, a Friday.
						int weekday = (calcYear + calcYear/4 - calcYear/100 + calcYear/400 + 2*calcMonth + 3*(calcMonth+1)/5 + day) % 7 + 1;	// Weekday: 0 for Sunday, 1 for Monday, ...
						// Folds 7 (Sunday) to 0, so values run from 0 for Sunday to 6 for
						// Saturday, the same indexing as WEEKDAYS in notifyTemporarySwitch.
						weekday = weekday > 6 ? 0 : weekday;
						timeValues[0] = (short)year;
						timeValues[1] = (short)month;
						timeValues[2] = (short)weekday;
						timeValues[3] = (short)day;
						timeValues[4] = timePicker.getCurrentHour().shortValue();
						timeValues[5] = timePicker.getCurrentMinute().shortValue();
						// Seconds and milliseconds come from the device clock when the dialog is
						// confirmed, since the pickers only supply hours and minutes.
						timeValues[6] = (short)calendar.get(Calendar.SECOND);
						timeValues[7] = (short)calendar.get(Calendar.MILLISECOND);

						// Each value goes out as a 16-bit little-endian pair, low byte first; year
						// 2024 (0x07E8) becomes 0xE8, 0x07. Eight values fill the 16-byte buffer
						// exactly.
						for (int i = 0; i < timeValues.length; i++) {
							buffer[i * 2] = (byte) (timeValues[i] & 0xFF);
							buffer[i * 2 + 1] = (byte) ((timeValues[i] >> 8) & 0xFF);
						}
						Command command = new Command();
						command.type = 9;
						command.code = 0x23;
						command.payload = buffer;
						command.successMessage = String.format("设置远程时间为:%d年%d月%d日 %02d:%02d:%02d", timeValues[0], timeValues[1], timeValues[3], timeValues[4], timeValues[5], timeValues[6]);
						command.failureMessage = "远程时间设置失败!";
						command.errorMessage = "远程时间设置失败!";
						command.noPermissionMessage = "您没有权限进行此操作!";
						// The command is queued on commandThread rather than sent from the dialog
						// callback.
						commandThread.enqueue(command);

						// Servers reporting protocol version 983 or newer also get command 0x6A
						// with argument 2; 0x6A (106) is the same code updateNowInfo sends when
						// its countdown runs out.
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
        // Sync and save must run first, because killing the process ends it at once with no later
        // callback to do them.
        sendSyncRequest();
        saveSettings();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void openFileBrowser() {
        if (!connected) {
            showMessage("还未连接到远程铃声系统！", false, 1);
            return;
        }
        // Opens the browser only when checkPermission returns false and fileRequestCode is not -1;
        // 302 is the permission request code, 0 the activity request code (setup uses 1).
        if (!checkPermission(delayL) && fileRequestCode != -1) {
            if (!(hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                requestPermissions(this,	// Request storage permission at runtime.
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, 302 );
            } else {
                Intent intent = new Intent(this, OpenFileActivity.class);
                startActivityForResult(intent, 0);
            }
        }
    }

    private void openSetupActivity() {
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
            // Reads the status bar height id from the platform's internal resource class by
            // reflection; any failure is printed and 0 is returned.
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
        Message msg = new Message();
        msg.arg1 = 5;
        messageHandler.sendMessage(msg);
    }

    private void notifyTalkStop() {
        Message msg = new Message();
        msg.arg1 = 6;
        messageHandler.sendMessage(msg);
    }

    // Reads the currently playing item (name, start time and duration) from the server.
    private void readNowInfo() {
        // A failed request leaves the previous name, start and duration untouched.
        if (!sendByte((byte) 72, true)) return;
        int length = readInt();
        // A negative length would make the array allocation throw, so it is clamped to an empty
        // buffer and the item is hidden below.
        byte[] buffer = new byte[Math.max(length, 0)];
        readBytes(buffer);
        try {
            nowInfoText = new String(buffer, "gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            nowInfoText = "";
        }
        // The reply fields arrive in a fixed order: name length, name bytes, start seconds,
        // duration; these reads must stay in this order.
        nowStartSeconds = readInt();
        nowDuration = readInt();
        // Marks when the duration was received; updateNowInfo counts down from this instant, not
        // from the server clock.
        nowReceivedTime = System.currentTimeMillis();
        if (length <= 0) {
            findViewById(R.id.layout_nowinfo).setVisibility(View.GONE);
        } else {
            sendDelayedMessage(0);
            findViewById(R.id.layout_nowinfo).setVisibility(View.VISIBLE);
        }
    }

    // Shows the start time of the current item together with its remaining time.
    private void updateNowInfo() {
        // Zero start and duration with a name means the server sent text only: it is shown as is,
        // with no countdown and no further refresh.
        if (nowDuration == 0 && nowStartSeconds == 0 && nowInfoText.length() > 0) {
            nowInfoLabel.setText(nowInfoText);
            return;
        }
        // Example: a duration of 600 s received 90 s ago leaves 510 s, shown as "8分30秒"; a start
        // of 3725 s formats as 01:02:05.
        int remaining = (int) (nowDuration - (System.currentTimeMillis() - nowReceivedTime) / 1000L);
        if (remaining <= 0) {
            // Once the countdown reaches zero, the display stops refreshing itself and command 106
            // is sent instead.
            sendCommand(106, (byte) 0);
        } else {
            int start = nowStartSeconds;
            int startHours = start / 3600;
            int startRest = start - startHours * 3600;
            int startMinutes = startRest / 60;
            int startSeconds = startRest % 60;
            int leftHours = remaining / 3600;
            int leftRest = remaining - leftHours * 3600;
            int leftMinutes = leftRest / 60;
            int leftSeconds = leftRest % 60;
            String left;
            if (leftHours > 0) {
                left = leftHours + "小时" + leftMinutes + "分" + leftSeconds + "秒";
            } else if (leftMinutes > 0) {
                left = leftMinutes + "分" + leftSeconds + "秒";
            } else {
                left = leftSeconds + "秒";
            }
            String text = String.format("%02d:%02d:%02d  %s(剩余:%s)", startHours, startMinutes, startSeconds, nowInfoText, left);
            nowInfoLabel.setText(text);
            // Reschedules itself each second while time remains.
            sendDelayedMessage(1000);
        }
    }

    public class UploadHandler extends Handler
	{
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
					// Assumes a case 1 message has already created the dialog; arg2 is the 0-100
					// percentage from uploadFile.
					progressDialog.setProgress(msg.arg2);
					break;
				// Show a message.
				case 3:
					showMessage((String)msg.obj, true, 1);
					break;
				// Dismiss progress when upload finished.
				case 4:
					if (progressDialog != null) progressDialog.dismiss();
					break;
			}
		}
	}

    private int uploadFile(String path, String fileName) {
        File file = null;
        file = new File(path + fileName);
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            int fileLength = fileInputStream.available();
            // The name is sent GB2312-encoded with a trailing zero byte, and the length counts
            // that byte: "a.mp3" gives 6.
            byte[] fileNameBuf = (fileName  + '\0').getBytes("gb2312");
            int fileNameLength = fileNameBuf.length;

            // Send the upload file command.
            if (!sendByte((byte) 0x1D, false)) return -1;
            writeBytes(intToBytes(fileNameLength), false);  // Write the filename size.
            writeBytes(fileNameBuf, true);                  // Write the filename.
            byte result = readByte();
            // Status -1, -3 and -4 return -1, -2 and -3; only status 1 starts the transfer.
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
                byte[] buf = new byte[1000];        // 1000 bytes per read/write iteration.
                Message msg = new Message();
                msg.arg1 = 1;
                progressHandler.sendMessage(msg);

                // An empty file sends size 0 and skips the loop, so the percentage division by
                // fileLength never runs with zero.
                writeBytes(intToBytes(fileLength), true); // Write the file size.
                int fileSize = fileLength, length = 0, readLength = 0;
                while (fileSize > 0) {
                    if (fileSize > 1000) {
                        length = fileInputStream.read(buf, 0, 1000);
                    } else {
                        length = fileInputStream.read(buf, 0, fileSize);
                    }
                    fileSize -= length;
                    writeBytesLength(buf, length, true); // Write data.
                    readLength += length;

                    // Update the progress bar.
                    msg = new Message();
                    msg.arg1 = 2;
                    // Example: a 2500-byte file reports 40, 80 and 100.
                    msg.arg2 = readLength * 100 / fileLength;
                    progressHandler.sendMessage(msg);
                }
                fileInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private String md5(String s) {
		try {
			// Hash the UTF-8 bytes of the string and convert the digest to hex.
			return bytesToHex(MessageDigest.getInstance("MD5").digest(s.getBytes("utf-8")));

		} catch (Exception e) {
			// A missing MD5 algorithm or encoding surfaces as an unchecked RuntimeException.
			throw new RuntimeException(e);
		}
	}
    /**
     * Returns uppercase hex, two digits per byte, high nibble first.
     */
    private String bytesToHex(byte[] bytes) {
        final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i=0; i<bytes.length; i++) {
            // The mask is needed because bytes are signed: (byte)0xAF >> 4 is -6, and & 0x0f turns
            // it into 10, giving 'A'.
            ret.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
            ret.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return ret.toString();
    }

	/**
	 * weekday must be 0 to 6 with 0 for Sunday; any other value throws while building the message,
	 * before the command is queued.
	 */
	private void notifyTemporarySwitch(byte weekday)
	{
		String[] WEEKDAYS = new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
		Command switchCommand = new Command();
		switchCommand.type = 2;
		switchCommand.code = 0x2F;
		switchCommand.argument = weekday;
		switchCommand.successMessage = "临时切换到" + WEEKDAYS[weekday] + "成功!";
		switchCommand.failureMessage = "取消切换，回到正常状态!";
		switchCommand.noPermissionMessage = "您没有权限进行此操作!";
		commandThread.enqueue(switchCommand);
	}
}
