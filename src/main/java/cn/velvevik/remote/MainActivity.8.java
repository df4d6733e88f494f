package cn.velvevik.remote;
import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements NetBroadcastReceiver.NetChangeListener {
	static byte cmdCode32 = 32;
	static byte cmdCode37 = 37;
	static byte cmdCode38 = 38;
	static byte cmdCode39 = 39;
	static byte cmdCode40 = 40;

	// 网络状态监听
	public static NetBroadcastReceiver.NetChangeListener networkListener;

	// 铃声系统版本号
	public static int protocolVersion;

	private int connectionState;

	private String[] presetCommands;

	private ArrayList<ListItem> cyItems;
	private ArrayList<ListItem> lbItems;
	private ArrayList<ListItem> remoteSongs;
	private ArrayList<ListItem> menuItems;
	private ArrayList<ListItem> systemItems;

	private ArrayAdapter<String> musicAdapter;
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
	private TextView netNoneTextView;
	private ImageView infoIcon;// 系统提示图标
	private ImageView busyIcon;// 忙碌指示图标
	private Spinner musicSpinner;
	private Spinner daySpinner;

	private int selectedMusicIndex;

	private EditText commandEdit;
	private TextView playerTextView;
	private TextView messageTextView;// 信息显示区域
	private TextView nowInfoTextView;
	private TextView loginInfoTextView;
	private TextView qinYuButton;
	private TextView scheduleButton;

	private LinearLayout splashLayout;
	private LinearLayout loginLayout;
	private LinearLayout mainLayout;
	private LinearLayout djLayout;
	private LinearLayout weekLayout;
	private LinearLayout netNoneLayout;
	private TextView emptyView;
	private TableLayout scheduleTable;
	private LinearLayout bottomLayout;

	// 是否自动登录
	private boolean autoLogin;
	private boolean bottomButtonsEnabled;
	private boolean optionEnabled;
	private boolean weatherModeOn;
	private boolean autoAmplifier;

	private ImageView progressImage;// 进度条图片
	private ImageView clearInputImageView;
	private TextView deleteMessageTextView;

	AnimationDrawable loadingAnimation;
	Toolbar toolbar;// 状态条

	private com.czt.mp3recorder.b mp3Recorder = null;

	private final ArrayList<String> musicNames = new ArrayList<>();
	private final ArrayList<String> weekNames = new ArrayList<>();

	/**
	 * Recently spoken texts, newest first. Entries stay null until filled.
	 */
	private String[] slots = new String[3];

	private ArrayList<String> buttonLabels = new ArrayList<>();

	private TextView[] djTopButtons = new TextView[3];
	private TextView[] djBottomButtons = new TextView[3];
	/**
	 * 120 song buttons, 40 rows of three. Index n has view ID 1000 + n.
	 */
	private TextView[] gridButtons = new TextView[120];

	LinearLayout djTopRow = null;
	LinearLayout djBottomRow = null;

	// 是否连接网络状态
	private boolean connected = false;

	// 是否正忙
	private boolean busy = false;

	// 是否拥有点歌权限
	private boolean hasPermission = false;

	private int currentSongIndex = 0;
	private String currentText = "";
	/**
	 * −1 matches no spinner position.
	 */
	private int lastWeekSelection = -1;
	private boolean directConnect = false;

	// 各功能的操作权限, 为0时无权限
	private int scheduleAccess = 1;
	private int weekCommandAccess = 1;
	private int cyAccess = 1;
	private int lbAccess = 1;
	private int remoteMusicAccess = 1;
	private int amplifierAccess = 1;
	private int playAccess = 1;
	private int volumeAccess = 1;
	private int scheduleExtraAccess = 1;
	private int mp3RecordAccess = 1;
	private int speakAccess = 1;
	private int rebootAccess = 1;

	private String userId = "";
	private String hostName = "";
	private String hostAddress = "";
	private String itemCode = "";

	View popupView = null;

	private CommandThread commandThread = new CommandThread();

	Handler uiHandler = new Handler();

	// 上传文件处理过程
	public class UploadHandler extends Handler {
		ProgressDialog progressDialog;

		@Override
		public void handleMessage(Message msg) {
			// arg1 selects the step. 1 creates and shows a new progress dialog, 2 sets progress
			// from arg2, 3 shows the String in obj, and 4 dismisses the dialog.
			switch (msg.arg1) {
			case 1:
				progressDialog = new ProgressDialog(MainActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage("文件正在上传中...");
				progressDialog.show();
				break;
			case 2:
				// A step 1 must arrive before any step 2, because progressDialog is only created
				// there.
				progressDialog.setProgress(msg.arg2);
				break;
			case 3:
				showMessage((String) msg.obj, true, 1);
				break;
			case 4:
				// Step 4 allows for no dialog ever having been created.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setTitle(R.string.main_title);

		// 获得状态条
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Only KitKat gets the translucent status bar. The toolbar is padded by the status bar
		// height so it does not sit underneath it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// 半透明状态栏, 状态条下移状态栏的高度
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
		}

		g().a(true);

		splashLayout = (LinearLayout) findViewById(R.id.layout_spalsh);
		loginLayout = (LinearLayout) findViewById(R.id.layout_login);
		mainLayout = (LinearLayout) findViewById(R.id.layout_main);
		djLayout = (LinearLayout) findViewById(R.id.layout_dj);
		weekLayout = (LinearLayout) findViewById(R.id.layout_week);
		netNoneLayout = (LinearLayout) findViewById(R.id.layout_net_none);

		netNoneTextView = (TextView) findViewById(R.id.textView_net_none);
		infoIcon = (ImageView) findViewById(R.id.imageView_info);

		busyIcon = (ImageView) findViewById(R.id.imageView_waiting);

		progressImage = (ImageView) findViewById(R.id.imageView_progress);
		// The progress image's drawable must be an AnimationDrawable, or this cast throws.
		loadingAnimation = (AnimationDrawable) progressImage.getDrawable();

		bottomLayout = (LinearLayout) findViewById(R.id.linearlayout_buttons);

		scheduleTable = (TableLayout) findViewById(R.id.tab_week);
		// 没有星期界面--对象
		emptyView = (TextView) findViewById(R.id.textView_None);

		musicSpinner = (Spinner) findViewById(R.id.music_spinner);
		daySpinner = (Spinner) findViewById(R.id.week_spinner);

		messageTextView = (TextView) findViewById(R.id.textViewMsg);

		playerTextView = (TextView) findViewById(R.id.playerTextView);
		commandEdit = (EditText) findViewById(R.id.editPowerCmd);
		clearInputImageView = (ImageView) findViewById(R.id.imageView_delspeak);
		deleteMessageTextView = (TextView) findViewById(R.id.textView_delmsg);
		nowInfoTextView = (TextView) findViewById(R.id.textView_nowinfo);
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
		qinYuButton = (TextView) findViewById(R.id.buttonQinYu);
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

		if (!refreshConnected()) {
			// 没有网络
			netNoneLayout.setVisibility(View.VISIBLE);
		}

		musicAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, musicNames);
		weekAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, weekNames);
		ListItem val = new ListItem();
		val.title = "远程重启";
		val.textColor = Color.BLACK;
		val.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_reboot);
		systemItems.add(val);

		val = new ListItem();
		val.title = "远程关机";
		val.textColor = Color.BLACK;
		val.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_shutdown);
		systemItems.add(val);

		val = new ListItem();
		val.title = "重启软件";
		val.textColor = Color.BLACK;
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
		daySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
				// Starting lastWeekSelection at −1 means the first selection always loads its
				// schedule.
				if (lastWeekSelection != position)
					showScheduleInfo(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		loadSettings();
		// 启动命令处理线程
		commandThread.start();

		playerTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The options menu opens only while connected.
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
				messageTextView.setText("");
			}
		});

		commandEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear icon is shown only while the input box has text.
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
				// Buttons ignore taps while busy is set, so no new command is queued until the
				// current operation ends.
				if (busy)
					return;

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("作息表操作");
				int colorInvalid = getResources().getColor(R.color.button_text_disable);

				// 无权限的菜单项显示为灰色
				if (scheduleAccess == 0) {
					menuItems.get(0).textColor = colorInvalid;
					for (int i = 5; i < menuItems.size(); i++) {
						menuItems.get(i).textColor = colorInvalid;
					}
				}

				if (weekCommandAccess == 0) {
					menuItems.get(2).textColor = colorInvalid;
					menuItems.get(3).textColor = colorInvalid;
				}

				if (scheduleExtraAccess == 0) {
					menuItems.get(1).textColor = colorInvalid;
				}

				builder.setSingleChoiceItems(new ChoiceAdapter(MainActivity.this, menuItems, 0, -1), -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index) {
						// The chosen list position is passed on as a char, so dispatchCommand
						// works from menu order.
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
						cmd.paramType = 2;
						cmd.code = 5;
						cmd.byteParam = (byte) which;
						cmd.successMessage = "常用曲目播放成功!";
						cmd.failureMessage = "常用曲目设置有误,播放失败!";
						cmd.rejectMessage = "远程插件已禁止播放常用曲目!";
						cmd.deniedMessage = "您没有权限进行此操作!";
						commandThread.enqueue(cmd);
						// 打开功放
						if (autoAmplifier && amplifierAccess != 0)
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
						cmd.paramType = 2;
						cmd.code = 6;
						cmd.byteParam = (byte) which;
						cmd.successMessage = "列表曲目播放成功!";
						cmd.failureMessage = "列表曲目设置有误,播放失败!";
						cmd.rejectMessage = "远程插件已禁止播放列表曲目!";
						cmd.deniedMessage = "您没有权限进行此操作!";
						commandThread.enqueue(cmd);

						if (autoAmplifier && amplifierAccess != 0)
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

				// An empty remote list shows a message and never opens the dialog.
				if (remoteSongs.size() <= 0) {
					showMessage("远程音乐为空！", true, 1);
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("远程音乐播放");
				// The index starts at 0, so pressing a button without tapping an entry uses the
				// first song.
				selectedMusicIndex = 0;

				final ChoiceAdapter adapter = new ChoiceAdapter(MainActivity.this, remoteSongs, 1, -1);
				builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedMusicIndex = which;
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
							cmd.paramType = 5;
							// The positive button sends code 27 and the negative button sends code
							// 28. Both carry the list index as intParam.
							cmd.code = 27;
							cmd.intParam = selectedMusicIndex;
							cmd.rejectMessage = "需要播放的音乐不存在或格式有错误!";
							cmd.failureMessage = "需要播放的音乐不存在或格式有错误!";
							cmd.deniedMessage = "您没有权限进行此操作!";
							commandThread.enqueue(cmd);

							if (autoAmplifier && amplifierAccess != 0)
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
							cmd.paramType = 5;
							cmd.code = 28;
							cmd.intParam = selectedMusicIndex;
							cmd.rejectMessage = "需要播放的音乐不存在或格式有错误!";
							cmd.failureMessage = "需要播放的音乐不存在或格式有错误!";
							cmd.deniedMessage = "您没有权限进行此操作!";
							commandThread.enqueue(cmd);

							if (autoAmplifier && amplifierAccess != 0)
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
				cmd.paramType = 1;
				cmd.code = 7;
				cmd.rejectMessage = "当前没有播放音乐,命令无效!";
				cmd.deniedMessage = "您没有权限进行此操作!";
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
				cmd.paramType = 1;
				cmd.code = 8;
				cmd.rejectMessage = "当前没有播放音乐,命令无效!";
				cmd.deniedMessage = "您没有权限进行此操作!";
				cmd.sentMessage = "前一曲命令已发送";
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
				cmd.paramType = 1;
				cmd.code = 9;
				cmd.rejectMessage = "当前没有播放音乐,命令无效!";
				cmd.deniedMessage = "您没有权限进行此操作!";
				cmd.sentMessage = "后一曲命令已发送";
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
				cmd.paramType = 1;
				cmd.code = 10;
				cmd.rejectMessage = "当前没有播放音乐,命令无效!";
				cmd.deniedMessage = "您没有权限进行此操作!";
				cmd.sentMessage = "停止命令已发送";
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
				cmd.paramType = 1;
				cmd.code = 14;
				cmd.rejectMessage = "当前没有播放音乐,命令无效!";
				cmd.deniedMessage = "您没有权限进行此操作!";
				cmd.sentMessage = "最大音量已发送";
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
				cmd.paramType = 1;
				cmd.code = 11;
				cmd.rejectMessage = "当前没有播放音乐,命令无效!";
				cmd.deniedMessage = "您没有权限进行此操作!";
				cmd.sentMessage = "增加音量命令已发送";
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
				cmd.paramType = 1;
				cmd.code = 12;
				cmd.rejectMessage = "当前没有播放音乐,命令无效!";
				cmd.deniedMessage = "您没有权限进行此操作!";
				cmd.sentMessage = "减小音量命令已发送";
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
				cmd.paramType = 1;
				cmd.code = 13;
				cmd.rejectMessage = "当前没有播放音乐,命令无效!";
				cmd.deniedMessage = "您没有权限进行此操作!";
				cmd.sentMessage = "静音命令已发送";
				commandThread.enqueue(cmd);

			}
		});

		nowPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				requestStatus();
				// Code 106 is sent only to systems at version 983 or higher, here as well as after
				// the weather mode toggle and after scheduling a timed reading.
				if (protocolVersion >= 983)
					sendCommand(106, (byte) 0);
			}
		});

		mp3RecordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				if (checkPermission(mp3RecordAccess)) {
					return;
				}

				String[] permissions;
				boolean storagePermission = isPermissionGranted(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				boolean recordPermission = isPermissionGranted(MainActivity.this, Manifest.permission.RECORD_AUDIO);

				// Only the missing permissions are requested. The recording dialog opens directly
				// only when both are already granted.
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

				// Request code 300 tells this request apart from 301, which the record button uses
				// for the microphone alone.
				requestPermissions(MainActivity.this, permissions, 300);

			}
		});

		setTimeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSetTimeDialog();
			}
		});

		qinYuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy)
					return;

				switchWeatherMode(!weatherModeOn);

				if (protocolVersion >= 983)
					sendCommand(106, (byte) 0);

			}
		});

		recordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!isPermissionGranted(MainActivity.this, Manifest.permission.RECORD_AUDIO)) {
					String[] permissions = { Manifest.permission.RECORD_AUDIO };
					// Speech is sent only once RECORD_AUDIO is granted. Otherwise the permission
					// request goes out instead.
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

				// Song requests require a bell system version of 960 or higher. This is checked
				// before the song permission.
				if (protocolVersion < 960) {
					showMessage("铃声系统版本过低，不支持远程点歌!", true, 2);
					return;
				}

				if (!hasPermission) {
					showMessage("您没有权限进行此操作!", true, 1);
					return;
				}

				setMode(3);

				// 点歌按钮只在第一次进入时创建
				if (bottomLayout.getChildCount() < 3) {
					musicSpinner.setAdapter(musicAdapter);
					musicSpinner.setSelection(currentSongIndex);
					musicSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
							// setSelection above also fires this callback. Comparing against
							// currentSongIndex keeps the initial selection from sending a play
							// command.
							if (currentSongIndex != position) {
								Command cmd = new Command();
								cmd.paramType = 2;
								cmd.code = 60;
								cmd.byteParam = (byte) position;
								// Commands from the song page set origin to 2. The same commands
								// on the main page leave it unset.
								cmd.origin = 2;
								cmd.deniedMessage = "您没有权限进行此操作!";
								commandThread.enqueue(cmd);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});

					// These convert dp to pixels, rounding to nearest. For example, at density
					// 3.0: padding 6 px, bottom padding 9 px, button height 108 px. On a 1080 px
					// wide screen each button is (1080 − 12) / 3 = 356 px wide.
					int paddingLeft = (int) (getBaseContext().getResources().getDisplayMetrics().density * 2.0f + 0.5f);
					int paddingBottom = (int) (getBaseContext().getResources().getDisplayMetrics().density * 3.0f + 0.5f);
					int buttonHeight = (int) (getBaseContext().getResources().getDisplayMetrics().density * 36.0f + 0.5f);
					int windowWidth = MainActivity.this.getResources().getDisplayMetrics().widthPixels;
					int buttonWidth = (windowWidth - (paddingLeft * 2)) / 3;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
					params.weight = 1;

					// 点歌项目
					OnClickListener songClickListener = new OnClickListener() {
						@Override
						public void onClick(View v) {

							if (busy) {
								return;
							}

							Command cmd = new Command();
							cmd.paramType = 2;
							cmd.code = 59;
							// The song number comes from the view ID set when the grid is built.
							// Any other view given this listener must also carry an ID of 1000
							// plus its index.
							cmd.byteParam = (byte) (v.getId() - 1000);
							cmd.deniedMessage = "您没有权限进行此操作!";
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
					params.setMargins(paddingLeft, 0, paddingLeft, paddingBottom);
					djTopButtons[1].setLayoutParams(params);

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
							cmd.paramType = 1;
							cmd.code = 7;
							cmd.origin = 2;

							cmd.rejectMessage = "当前没有播放音乐,命令无效!";
							cmd.deniedMessage = "您没有权限进行此操作!";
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
							cmd.paramType = 1;
							cmd.code = 8;
							cmd.origin = 2;

							cmd.rejectMessage = "当前没有播放音乐,命令无效!";
							cmd.deniedMessage = "您没有权限进行此操作!";
							cmd.sentMessage = "前一曲命令已发送";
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
							cmd.paramType = 1;
							cmd.code = 11;
							cmd.origin = 2;

							cmd.rejectMessage = "当前没有播放音乐,命令无效!";
							cmd.deniedMessage = "您没有权限进行此操作!";
							cmd.sentMessage = "增大音量命令已发送";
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

					params.setMargins(paddingLeft, 0, paddingLeft, paddingBottom);
					djBottomButtons[1].setLayoutParams(params);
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
							cmd.paramType = 1;
							cmd.code = 10;
							cmd.origin = 2;

							cmd.rejectMessage = "当前没有播放音乐,命令无效!";
							cmd.deniedMessage = "您没有权限进行此操作!";
							cmd.sentMessage = "停止播放命令已发送";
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
							cmd.paramType = 1;
							cmd.code = 9;
							cmd.origin = 2;

							cmd.rejectMessage = "当前没有播放音乐,命令无效!";
							cmd.deniedMessage = "您没有权限进行此操作!";
							cmd.sentMessage = "后一曲命令已发送";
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
							cmd.paramType = 1;
							cmd.code = 12;
							cmd.origin = 2;

							cmd.rejectMessage = "当前没有播放音乐,命令无效!";
							cmd.deniedMessage = "您没有权限进行此操作!";
							cmd.sentMessage = "减小音量命令已发送";
							commandThread.enqueue(cmd);

						}
					});

					// 控制按钮放在点歌按钮之前或之后
					if (!bottomButtonsEnabled) {
						bottomLayout.addView(djTopRow);
						bottomLayout.addView(djBottomRow);
					}

					// 40 rows of three buttons fill all 120 slots of gridButtons. The label loop
					// below is capped at 120 to match, so changing one number means changing all
					// three.
					for (int i = 0; i < 40; i++) {
						LinearLayout row = new LinearLayout(MainActivity.this);
						row.setOrientation(LinearLayout.HORIZONTAL);
						gridButtons[i * 3] = new TextView(MainActivity.this);
						// Each grid button's view ID is 1000 plus its index, and the song click
						// listener subtracts 1000 again to get the byte it sends. For example, the
						// middle button of the sixth row (i = 5) gets ID 1016 and sends 16. The
						// largest ID, 1119, gives 119, which still fits in a signed byte.
						gridButtons[i * 3].setId(1000 + i * 3);
						gridButtons[i * 3].setBackgroundResource(R.drawable.button_selector);
						gridButtons[i * 3].setGravity(Gravity.CENTER);
						gridButtons[i * 3].setSingleLine(true);
						// TruncateAt.valueOf("END") is TruncateAt.END. Long song names stay on one
						// line and end with an ellipsis.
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

						params.setMargins(paddingLeft, 0, paddingLeft, paddingBottom);
						gridButtons[i * 3 + 1].setLayoutParams(params);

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
				int buttonTotal = buttonLabels.size();

				// Labels beyond 120 are ignored. A label of exactly one space marks an unset slot:
				// it shows "未设置", is greyed, and cannot be clicked.
				for (int i = 0; i < buttonTotal & i < 120; i++) {
					if (buttonLabels.get(i).equals(" ")) {
						gridButtons[i].setText("未设置");
						gridButtons[i].setEnabled(false);
						gridButtons[i].setClickable(false);
						gridButtons[i].setTextColor(labelColorDisable);
					} else {
						gridButtons[i].setText(buttonLabels.get(i));
						gridButtons[i].setEnabled(true);
						gridButtons[i].setClickable(true);
						gridButtons[i].setTextColor(labelColor);
					}

					gridButtons[i].setVisibility(View.VISIBLE);
					// This padding is in raw pixels, not dp.
					gridButtons[i].setPadding(3, 1, 3, 1);
				}

				// Buttons with no label are hidden. If the label list is longer than 120, this
				// loop does nothing.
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

				// Input starting with "插件" is sent as a plugin command instead of being read
				// aloud.
				if (text.startsWith("插件")) {
					// 发送插件指令
					sendCommand(text);
					return;
				}

				byte[] content = null;

				try {
					// The text is sent as GB2312 bytes with a trailing NUL terminator added.
					content = (text + "\0").getBytes("gb2312");
					int length = content.length;
				} catch (Exception e) {

				}

				Command cmd = new Command();
				cmd.paramType = 4;
				cmd.code = 26;
				cmd.data = content;
				cmd.successMessage = "文本内容已成功发送并开始朗读!";
				cmd.failureMessage = "远程朗读失败,朗读引擎有错误!";
				cmd.deniedMessage = "您没有权限进行此操作!";

				commandThread.enqueue(cmd);

				// 打开功放
				if (autoAmplifier && amplifierAccess != 0)
					showWaitingDialog(true, "打开功放中，请稍候...");

				// 记录最近朗读的内容
				if (!text.equals(slots[0]) && !text.equals(slots[1]) && !text.equals(slots[2])) {
					if (presetCommands != null) {
						int count = presetCommands.length;
						for (int i = 0; i < count; i++) {
							// Texts that match a preset command are not recorded. The return only
							// leaves the listener, because the command has already been queued.
							if (text.equals(presetCommands[i]))
								return;
						}
					}

					slots[2] = slots[1];
					slots[1] = slots[0];
					slots[0] = text;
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

				// Timed reading also requires version 960. This is checked only after the text is
				// found to be non-empty.
				if (protocolVersion < 960) {
					showMessage("铃声系统版本过低，不支持定时朗读！", true, 1);
					return;
				}

				if (text.startsWith("插件")) {
					// 发送插件指令
					sendCommand(text);
					return;
				}

				// Starting from an empty array means an encoding failure sends a command with
				// empty data rather than no array at all.
				byte[] content = new byte[0];
				try {
					content = (text + "\0").getBytes("gb2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// 获取当前时间
				Calendar calendar = Calendar.getInstance();
				// The picker starts one minute from now. At 23:59, minute becomes 60, rolls to
				// hour 24 and minute 0, and the hour then wraps to 0, giving 00:00.
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE) + 1;
				if (minute >= 60) {
					hour++;
					minute = 0;
				}

				if (hour > 23)
					hour = 0;

				final byte[] textBytes = content;

				SecondsTimePickerDialog dialog = new SecondsTimePickerDialog(MainActivity.this, new SecondsTimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour, int second) {
						// Both the chosen time and the current time are counted in seconds since
						// midnight. For example, 10:00:30 is 36030.
						int totalSeconds = hourOfDay * 3600 + minuteOfHour * 60 + second;
						Calendar now = Calendar.getInstance();
						int nowSeconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
						// A time is rejected only if it is more than 60 seconds in the past. A
						// slightly earlier time, such as 10:00:00 chosen at 10:00:30, falls
						// through to the next check.
						if ((nowSeconds - totalSeconds) > 60) {
							// 如果设定时间早于当前时间
							showMessage("设定的时间早于当前时间，操作无效!", true, 1);
							return;
						}

						// Anything less than 5 seconds ahead, including up to 60 seconds behind,
						// becomes 0. In the example above, 36000 − 36030 = −30, so the text is
						// read immediately.
						if ((totalSeconds - nowSeconds) < 5) {
							// 时间相差很小, 则立即朗读
							totalSeconds = 0;
						}

						String currentInput = commandEdit.getText().toString();
						if (!currentInput.equals(slots[0]) && !currentInput.equals(slots[1]) && !currentInput.equals(slots[2])) {
							slots[2] = slots[1];
							slots[1] = slots[0];
							slots[0] = currentInput;
						}

						Command cmd = new Command();
						// A nonzero time sends a scheduled entry: type 6, code 62, with the
						// seconds in intParam. Zero sends the same immediate read-aloud command as
						// the speak button: type 4, code 26.
						cmd.paramType = totalSeconds > 0 ? 6 : 4;
						cmd.code = totalSeconds > 0 ? (byte) 62 : (byte) 26;
						cmd.intParam = totalSeconds;
						cmd.data = textBytes;
						cmd.successMessage = totalSeconds > 0 ? "文本朗读内容已经成功添加到作息表中!" : "文本内容已成功发送并开始朗读!";
						cmd.failureMessage = "远程朗读失败,朗读引擎有错误!";
						cmd.deniedMessage = "您没有权限进行此操作!";
						commandThread.enqueue(cmd);

						// 立即朗读时打开功放
						if (totalSeconds == 0 && autoAmplifier)
							showWaitingDialog(true, "打开功放中，请稍候...");

						if (protocolVersion >= 983 && totalSeconds > 0)
							sendCommand(106, (byte) 0);

					}
				}, hour, minute, 0, true);
				dialog.show();
			}
		});

		initLoginViews();
		refreshLoginState();

		// 登录信息完整时自动登录, 否则显示登录界面
		if (autoLogin && (!"".equals(userId) && !"".equals(itemCode) && !"".equals(hostName) && !"".equals(hostAddress)
				|| directConnect && !"".equals(hostName) && !"".equals(hostAddress))) {
			// Mode 0 is used for auto-login and mode 1 for the login screen.
			setMode(0);
			sendCommand(100, (byte) 0);
		} else {
			setMode(1);
		}
	}
}
