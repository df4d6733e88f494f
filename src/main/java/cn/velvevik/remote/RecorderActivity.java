/*
 * Records audio to external storage, lists the recordings for local playback, and uploads a chosen
 * recording over the Transport link. The record, pause and stop buttons drive a Recorder, and each
 * finished take is appended to the static recordings list that the RecordAdapter shows. A row's
 * upload button opens a dialog that starts an UploadThread; that thread calls uploadFile and then
 * sends a byte for the chosen mode, reporting progress to the UI through UploadHandler messages
 * whose arg1 is 1 to 4. StatusHandler is registered as Transport.handler to show connection state,
 * and the options menu switches the remote player through MainActivity.commandThread.
 */
package cn.velvevik.remote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RecorderActivity extends AppCompatActivity {
	/**
	 * Static, so it outlives this activity instance; onCreate shows the list panel at once when it
	 * already holds recordings from an earlier visit.
	 */
	static public ArrayList<Recording> recordings = new ArrayList<Recording>();

	private RecordAdapter adapter;
	private ImageButton recorderButton;
	private ImageButton stopButton;
	private ImageButton pauseButton;
	private TextView titleText;
	private TextView timeText;
	private TextView netNoneText;
	private ImageView infoImage;
	private ImageView waitingImage;
	private LinearLayout infoLayout1;
	private LinearLayout infoLayout2;
	private LinearLayout infoLayout3;
	private LinearLayout netNoneLayout;

	private Toast toast = null;
	/**
	 * Takes start, pause, resume and stop calls; getRecording is read only after stop returns
	 * true.
	 */
	private Recorder recorder = new Recorder();
	private boolean autoRecord;
	private ArrayList<String> playerNames;

	/**
	 * Registered as Transport.handler in onCreate so connection-state messages reach this screen.
	 */
	private StatusHandler statusHandler = new StatusHandler();

	/**
	 * Created with the activity, so the upload thread's messages are handled on the looper of the
	 * thread that built the activity, where the dialog and toasts are touched.
	 */
	private UploadHandler uploadHandler = new UploadHandler();

	private int playerSum;

	// 显示上传对话框
	private void showUploadDialog(final Recording recording) {
		// The append button starts checked, and the time picker row is shown only while the time
		// button is chosen; the other three buttons hide it again.
		View view = LayoutInflater.from(this).inflate(R.layout.dlg_music_upload, null);
		final RadioButton appendButton = (RadioButton) view.findViewById(R.id.radioButtonAppend);
		final RadioButton insertButton = (RadioButton) view.findViewById(R.id.radioButtonInsert);
		final RadioButton onlyUploadButton = (RadioButton) view.findViewById(R.id.radioButtonOnlyUp);
		final RadioButton timeButton = (RadioButton) view.findViewById(R.id.radioButtonTime);
		final LinearLayout timeLayout = (LinearLayout) view.findViewById(R.id.layoutTime);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker1);

		appendButton.setChecked(true);
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				timeLayout.setVisibility(View.GONE);
			}
		};
		appendButton.setOnClickListener(onClickListener);
		insertButton.setOnClickListener(onClickListener);
		onlyUploadButton.setOnClickListener(onClickListener);

		timeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				timeLayout.setVisibility(View.VISIBLE);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);// 创建对话框
		builder.setTitle(R.string.bt_upload_record);
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The checks run in order, so a later checked button overrides an earlier one, and
				// the time mode wins last.
				int uploadMode = UploadThread.UPLOAD_TAIL_APPEND;

				if (insertButton.isChecked())
					uploadMode = UploadThread.UPLOAD_TAIL_INSERT;

				if (onlyUploadButton.isChecked())
					uploadMode = UploadThread.UPLOAD_ONLY_UPLOAD;

				int offsetSeconds = 0;
				// Offset in seconds; for example 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723.
				if (timeButton.isChecked()) {
					uploadMode = UploadThread.UPLOAD_TIME_INSERT;
					// 获取时间定位时间
					offsetSeconds = timePicker.getCurrentHour() * 3600 + timePicker.getCurrentMinute() * 60
							+ timePicker.getCurrentSeconds();
				}


				UploadThread uploadThread=new UploadThread();
				// The upload runs on its own thread so the socket work stays off the dialog's
				// thread; the server-side name always gets the ".m4a" suffix.
				uploadThread.setParams(recording.path, recording.name+".m4a", uploadMode, offsetSeconds);
				uploadThread.start();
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
	 * arg1 selects the step: 1 creates and shows a non-cancelable horizontal progress dialog, 2
	 * sets its percent from arg2, 3 shows msg.obj as a long toast, 4 dismisses the dialog if one
	 * was made.
	 */
	private class UploadHandler extends Handler {
		ProgressDialog progressDialog;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:
				progressDialog = new ProgressDialog(RecorderActivity.this);// 声明一个progressDialog对象
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage("文件正在上传中...");
				progressDialog.show();
				break;
			case 2:
				progressDialog.setProgress(msg.arg2);
				break;
			case 3:
				showToast((String) msg.obj, true);
				break;
			case 4:
				if (progressDialog != null)
					progressDialog.dismiss();
				break;
			}
		};
	}

	/**
	 * Sends a command byte, the name length and the name, then reads one status byte: 1 lets the
	 * data follow, -1, -3 and -4 show a toast and return -1, -2 or -3. Any other reply only closes
	 * the file and returns 0. An IOException returns -1 after closing the file and dismissing the
	 * dialog.
	 */
	private int uploadFile(String path, String filename) {
		File file = null;
		FileInputStream inStream = null;

		file = new File(path);

		try {
			inStream = new FileInputStream(file);
			// available() on a freshly opened file stream gives the bytes left to read, used here
			// as the total length.
			int fileLen = inStream.available();
			byte[] oneBlock;
			byte[] fileNameBytes;

			// The trailing NUL is part of the encoded name and counted in its length; for example
			// "录音01.m4a" is 4 bytes for the two Chinese characters, 6 for "01.m4a" and 1 for the
			// NUL, 11 in all.
			fileNameBytes = (filename + "\0").getBytes("gb2312");
			int fileNameLen = fileNameBytes.length;

			// 发送标识和长度
			if (!Transport.send(MainActivity.protocolVersion >= 1005 ? (byte) 74 : (byte) 29, false)) {
				inStream.close();
				return -1;
			}
			Transport.send(Transport.intToBytes(fileNameLen), false);

			// 发送待创建的文件名称
			Transport.send(fileNameBytes, true);

			// The server's reply to the file name decides whether the data is sent at all.
			byte success = Transport.readByte();

			if (success == -1) {
				inStream.close();

				Message message = new Message();
				message.arg1 = 3;
				message.obj = "服务端文件创建失败,上传失败!";
				uploadHandler.sendMessage(message);
				return -1;
			}

			if (success == -3) {
				inStream.close();

				Message message = new Message();
				message.arg1 = 3;
				message.obj = "您没有权限进行此操作!";
				uploadHandler.sendMessage(message);
				return -2;
			}

			if (success == -4) {
				inStream.close();

				Message message = new Message();
				message.arg1 = 3;
				message.obj = "免费用户不能进行该操作!";
				uploadHandler.sendMessage(message);
				return -3;
			}

			if (success == 1) {
				// 已发送长度
				long sendLen = 0;
				// 每次写入约1KB
				int oneBlockLen = (MainActivity.protocolVersion >= 1005 ? 1024 : 1000);
				oneBlock = new byte[oneBlockLen];
				int len = -1;
				int blockNo = 1;

				// 每发送多少块读取一次服务端应答
				int ackInterval = (MainActivity.protocolVersion >= 1005 ? Transport.readInt() : 10000000);

				// The progress dialog appears only once the server has accepted the name, so the
				// error replies above never show it.
				Message message = new Message();
				message.arg1 = 1;// showDialog
				uploadHandler.sendMessage(message);

				// 发送文件长度
				Transport.send(Transport.intToBytes(fileLen), true);

				while ((len = inStream.read(oneBlock, 0, oneBlockLen)) > 0) {
					if (MainActivity.protocolVersion >= 1005)
						Transport.send(Transport.intToBytes(len), false);

					if (!Transport.send(oneBlock, len, true))// 输出文件流
						throw new IOException("send failed");

					if (MainActivity.protocolVersion >= 1005) {
						// Every ackInterval-th block waits for one reply byte; with an interval of
						// 8, replies are read after blocks 8, 16, 24 and so on.
						if ((blockNo % ackInterval) == 0) {
							Transport.readByte();
						}
					}

					blockNo++;

					sendLen += len;

					message = new Message();
					message.arg1 = 2;// updateProgress
					// Whole percent, truncated; for a 2500-byte file the first 1024-byte block
					// gives 1024 * 100 / 2500 = 40. An empty file never enters the loop, so there
					// is no division by zero.
					message.arg2 = (int) (sendLen * 100 / fileLen);// percent
					uploadHandler.sendMessage(message);
				}

				// A zero length marks the end of the block stream for version 1005 and later.
				if (MainActivity.protocolVersion >= 1005)
					Transport.send(Transport.intToBytes(0), false);

				inStream.close();
			} else
				inStream.close();

		} catch (IOException e) {
			e.printStackTrace();
			// The upload failed: the file is closed and the progress dialog, if shown, dismissed.
			try {
				if (inStream != null)
					inStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// The dialog is dismissed here because a failure can come after message 1 has shown
			// it.
			Message message = new Message();
			message.arg1 = 4;
			uploadHandler.sendMessage(message);
			return -1;
		}

		return 0;
	}

	/**
	 * setParams must be called before start, since run reads the four fields.
	 */
	public class UploadThread extends Thread {
		public static final int UPLOAD_TAIL_APPEND = 1;// 末尾追加
		public static final int UPLOAD_TAIL_INSERT = 2;// 插入
		public static final int UPLOAD_TIME_INSERT = 3;// 定位时间插入
		public static final int UPLOAD_ONLY_UPLOAD = 4;// 只上传

		private String filePath;
		private String fileName;
		private int uploadMode;
		private int offsetSeconds;

		public void setParams(String filePath, String fileName, int uploadMode, int offsetSeconds) {
			this.filePath = filePath;
			this.fileName = fileName;
			this.uploadMode = uploadMode;
			this.offsetSeconds = offsetSeconds;
		}

		@Override
		public void run() {
			// Polling is switched off before the first upload byte and back on after the mode byte
			// is sent, or at once when the upload fails.
			MainActivity.commandThread.setRunning(false);

			if (uploadFile(filePath, fileName) < 0) {
				MainActivity.commandThread.setRunning(true);
				return;
			}

			// The mode byte is sent only after uploadFile returns 0; the time mode adds the offset
			// in seconds as an int after its byte. Message 4 then closes the progress dialog.
			switch (uploadMode) {
			case UPLOAD_TAIL_APPEND:// 1末尾追加
				Transport.send((byte) 30, true);
				break;
			case UPLOAD_TAIL_INSERT:// 2插入
				Transport.send((byte) 31, true);
				break;
			case UPLOAD_TIME_INSERT:// 3定位时间插入
				Transport.send((byte) 63, false);
				Transport.send(Transport.intToBytes(offsetSeconds), true);
				break;
			case UPLOAD_ONLY_UPLOAD:// 只上传
				Transport.send((byte) 0, true);
				break;
			}

			MainActivity.commandThread.setRunning(true);

			Message message = new Message();
			message.arg1 = 4;// 上传完成
			uploadHandler.sendMessage(message);
		}
	}

	/**
	 * Each row's play and stop buttons and status text are written onto its Recording, so the
	 * play, stop and completion code can switch them without a lookup through the list view.
	 */
	public class RecordAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		ArrayList<Recording> recordings;

		public final class ViewHolder {
			ImageButton uploadButton;
			TextView titleView;
			TextView dateView;
			TextView timeView;
		}

		public RecordAdapter(Context context, ArrayList<Recording> recordings) {
			inflater = LayoutInflater.from(context);
			this.recordings = recordings;
		}

		/**
		 * Walks the static list, which is the same list this adapter was built with, and stops,
		 * releases and clears each player that is playing, resetting its row buttons.
		 */
		void stopAll() {
			for (int i = 0; i < RecorderActivity.recordings.size(); i++) {
				Recording recording = RecorderActivity.recordings.get(i);

				if (recording.player != null && recording.player.isPlaying()) {
					recording.player.stop();
					recording.player.release();
					recording.player = null;
					recording.stopButton.setVisibility(View.GONE);
					recording.playButton.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * The new player starts before stopAll runs but is not yet stored in recording.player, so
		 * stopAll stops every other player, and an older player of this same recording, but not
		 * the new one. On an IOException the player is released and the buttons stay as they were.
		 */
		void playRecording(final Recording recording) {
			MediaPlayer player = new MediaPlayer();

			try {
				player.setDataSource(recording.path);
				player.prepare();
				player.start();
				// When playback ends by itself the player is released and cleared so the row shows
				// play again and stopAll skips it.
				player.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						recording.stopButton.setVisibility(View.GONE);
						recording.playButton.setVisibility(View.VISIBLE);
						mp.release();
						recording.player = null;
					}
				});

				stopAll();

				recording.player = player;
				recording.stopButton.setVisibility(View.VISIBLE);
				recording.playButton.setVisibility(View.GONE);

			} catch (IOException e) {
				e.printStackTrace();
				player.release();
			}
		}

		/**
		 * Does nothing when there is no player; otherwise stops, releases and clears it and shows
		 * the play button.
		 */
		void stopRecording(final Recording recording) {
			if (recording.player != null) {
				recording.player.stop();
				recording.stopButton.setVisibility(View.GONE);
				recording.playButton.setVisibility(View.VISIBLE);
				recording.player.release();
				recording.player = null;
			}
		}

		@Override
		public int getCount() {
			return recordings.size();
		}

		@Override
		public Object getItem(int position) {
			return recordings.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// The buttons that act on the row are bound to this recording anew on each call, so a
			// recycled view never acts on the recording it showed before.
			final Recording recording = recordings.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_recorder, null);

				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.textViewTitle);
				holder.dateView = (TextView) convertView.findViewById(R.id.textViewDate);
				holder.timeView = (TextView) convertView.findViewById(R.id.textViewTime);

				// The play and stop buttons and the status text are stored on the Recording itself.
				// They are looked up again on every call because a recycled row view may have
				// served another recording before.
				recording.statusText = (TextView) convertView.findViewById(R.id.textViewStatus);

				recording.playButton = (ImageButton) convertView.findViewById(R.id.imageButtonPlay);
				recording.stopButton = (ImageButton) convertView.findViewById(R.id.imageButtonStop);
				holder.uploadButton = (ImageButton) convertView.findViewById(R.id.imageButtonUpload);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				recording.playButton = (ImageButton) convertView.findViewById(R.id.imageButtonPlay);
				recording.stopButton = (ImageButton) convertView.findViewById(R.id.imageButtonStop);
				recording.statusText = (TextView) convertView.findViewById(R.id.textViewStatus);
			}

			// A recycled row view may have shown a playing recording, so the buttons are set for
			// this one: stop only while its player plays.
			if (recording.player != null) {
				if (recording.player.isPlaying()) {
					recording.stopButton.setVisibility(View.VISIBLE);
					recording.playButton.setVisibility(View.GONE);
				} else {
					recording.stopButton.setVisibility(View.GONE);
					recording.playButton.setVisibility(View.VISIBLE);
				}
			} else {
				recording.stopButton.setVisibility(View.GONE);
				recording.playButton.setVisibility(View.VISIBLE);
			}
			recording.playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					playRecording(recording);
				}
			});
			recording.stopButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					stopRecording(recording);
				}
			});

			// The upload button lives in the holder because it needs no link back from the
			// Recording.
			holder.uploadButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showUploadDialog(recording);
				}
			});

			holder.titleView.setText(recording.name);
			holder.dateView.setText(recording.date);
			holder.timeView.setText(recording.duration);

			recording.refresh();

			return convertView;
		}
	}

	// 显示自定义Toast
	private void showToast(String text, boolean time_long) {
		// 创建Toast对象并设置显示的消息及显示时间长短
		Toast toast = Toast.makeText(getApplicationContext(), text, time_long ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

		// 设置Toast的显示位置(居中显示)
		toast.setGravity(android.view.Gravity.CENTER, 0, 0);

		// Width:wrap_content Height:wrap_content weight:17
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 17);

		// 获取Toast的View
		View view = toast.getView();

		// 如果view不是null? 将布局设置到view
		if (view != null)
			view.setLayoutParams(params);

		toast.show();
	}

	// 设置当前远程播放器
	private void selectPlayer(int index) {
		Command commandSetSource = new Command();
		if (MainActivity.currentTrack != index) {
			commandSetSource.action = 7;
			commandSetSource.code = 50;
			commandSetSource.subCode = (byte) index;
			MainActivity.commandThread.enqueue(commandSetSource);
			MainActivity.currentTrack = index;
		}
		// 显示名称
		if (index < playerNames.size())
			showToast(playerNames.get(index) + "设置为当前远程播放器", true);
	}

	// 创建计时器
	Timer timer = null;

	/**
	 * Timer tasks run on the timer's own thread, so the text update is posted to the main looper.
	 */
	private void updateTime() {
		Handler mainHandler = new Handler(Looper.getMainLooper());

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				// 主线程更新UI
				timeText.setText(recorder.getTimeText(true));
			}
		};
		mainHandler.post(myRunnable);
	}

	// 开启计时器
	private void startTimer() {
		// First tick after 10 ms, then every 100 ms. A new Timer is made on each start, and pause
		// and stop cancel it through stopTimer.
		timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				updateTime();
			}
		};
		timer.schedule(task, 10, 100);
	}

	// 停止计时器
	private void stopTimer() {
		// Safe to call twice; the null check makes a second call do nothing.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	// 开始录音
	private void startRecording() {
		// 保存到本地目录
		String name = String.format("录音%02d", recordings.size() + 1);
		// The name numbers from the list size, so with four recordings it is "录音05". A null result
		// means recording began; any other string is shown as an error toast.
		String text = recorder.start(Environment.getExternalStorageDirectory().toString(), name,
				MediaRecorder.AudioEncoder.AAC);

		if (text == null) {
			titleText.setText("录音中");

			recorderButton.setVisibility(View.GONE);
			stopButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.VISIBLE);

			infoLayout1.setVisibility(View.GONE);
			infoLayout2.setVisibility(View.VISIBLE);
			infoLayout3.setVisibility(View.GONE);

			startTimer();
		} else
			showToast(text, true);
	}

	/**
	 * Finishing after the start leaves MainActivity in place of this screen.
	 */
	private void goToMain() {
		Intent i = new Intent(RecorderActivity.this, MainActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Transport.context = this;
		Transport.handler = statusHandler;

		setContentView(R.layout.activity_recorder);

		Intent i = getIntent();
		playerNames = i.getStringArrayListExtra("PlayerName");
		// PlayerSum defaults to 0 and AutoRecorder to true when the extras are absent.
		playerSum = i.getIntExtra("PlayerSum", 0);
		autoRecord = i.getBooleanExtra("AutoRecorder", true);

		MainActivity.recorderActive = true;

		ListView listView = (ListView) findViewById(R.id.recorder_lv);
		infoLayout1 = (LinearLayout) findViewById(R.id.layoutInfo1);
		infoLayout2 = (LinearLayout) findViewById(R.id.layoutInfo2);
		infoLayout3 = (LinearLayout) findViewById(R.id.layoutInfo3);
		netNoneLayout = (LinearLayout) findViewById(R.id.layout_net_none);
		titleText = ((TextView) findViewById(R.id.textViewTitle));
		timeText = ((TextView) findViewById(R.id.textViewTime));
		netNoneText = ((TextView) findViewById(R.id.textView_net_none));
		infoImage = ((ImageView) findViewById(R.id.imageView_info));
		waitingImage = ((ImageView) findViewById(R.id.imageView_waiting));

		if (recordings.size() > 0) {
			infoLayout1.setVisibility(View.GONE);
			infoLayout2.setVisibility(View.GONE);
			infoLayout3.setVisibility(View.VISIBLE);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		adapter = new RecordAdapter(RecorderActivity.this, recordings);
		// The adapter holds the same static list, so adding to recordings and calling
		// notifyDataSetChanged is enough to show a new take.
		listView.setAdapter(adapter);

		recorderButton = (ImageButton) findViewById(R.id.recorderButton);
		stopButton = (ImageButton) findViewById(R.id.stopButton);
		pauseButton = (ImageButton) findViewById(R.id.pauseButton);

		recorderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startRecording();
			}
		});

		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The buttons and panels switch back before stop is tried; the take is added to
				// the list only when stop succeeds.
				recorderButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.GONE);

				infoLayout1.setVisibility(View.GONE);
				infoLayout2.setVisibility(View.GONE);
				infoLayout3.setVisibility(View.VISIBLE);

				if (recorder.stop()) {
					stopTimer();
					recordings.add(recorder.getRecording());
					adapter.notifyDataSetChanged();
				}
			}
		});

		pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pausing also stops the timer, so the shown time holds still until resume starts
				// a new one.
				if (recorder.isPaused()) {
					recorder.resume();
					titleText.setText("录音中");
					startTimer();
				} else {
					recorder.pause();
					titleText.setText("暂停中");
					stopTimer();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, 1, "对讲模式").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);// 对讲模式
		menu.add(Menu.NONE, 2, 2, "返回主页").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);// 返回主页

		// 播放设备列表
		for (int i = 0; i <= playerSum && i < playerNames.size(); i++)
			menu.add(Menu.NONE, i + 3, i + 3, playerNames.get(i)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to MainActivity instead of the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goToMain();
			return false;// 跳转到主页
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int id = item.getItemId();

		if (id == android.R.id.home) {
			goToMain();
			return true;
		}

		switch (id) {
		case 1:// 对讲模式
			// The same extras this screen was started with are passed on.
			Intent intent = new Intent(RecorderActivity.this, TalkbackActivity.class);
			intent.putStringArrayListExtra("PlayerName", playerNames);
			intent.putExtra("PlayerSum", playerSum);
			intent.putExtra("AutoRecorder", autoRecord);
			RecorderActivity.this.startActivity(intent);
			return true;
		case 2:// 返回主页
			goToMain();
			return true;
		}

		// 播放设备列表
		if (id >= 3 && id < (playerSum + 4))
			selectPlayer(id - 3);

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The list may have grown while the screen was away, so rows are rebuilt.
		adapter.notifyDataSetChanged();

		// Runs on every start, so returning to this screen with the flag set begins a new take.
		if (autoRecord)
			startRecording();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A recording made so far goes into the list, as the stop button does.
		if (recorder.stop()) {// 停止录音
			recordings.add(recorder.getRecording());
			adapter.notifyDataSetChanged();
		}
		stopTimer();
	}

	// 网络状态提示处理
	public class StatusHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only messages with arg1 13 matter; arg2 picks the state: 0 idle icon, with the
			// banner kept only while Transport.connectState is -1; 1 animated waiting with the
			// banner; 2 animation stopped and banner hidden; 3 idle icon with the banner shown.
			if (msg.arg1 != 13)
				return;

			netNoneText.setText(((String) msg.obj));

			if (msg.arg2 == 0) {
				waitingImage.setVisibility(View.GONE);
				infoImage.setVisibility(View.VISIBLE);
				netNoneLayout.setVisibility(Transport.connectState == -1 ? View.VISIBLE : View.GONE);
			} else if (msg.arg2 == 1) {
				waitingImage.setVisibility(View.VISIBLE);
				infoImage.setVisibility(View.GONE);
				((AnimationDrawable) waitingImage.getDrawable()).start();
				netNoneLayout.setVisibility(View.VISIBLE);
			} else if (msg.arg2 == 2) {
				((AnimationDrawable) waitingImage.getDrawable()).stop();
				netNoneLayout.setVisibility(View.GONE);
			} else if (msg.arg2 == 3) {
				waitingImage.setVisibility(View.GONE);
				infoImage.setVisibility(View.VISIBLE);
				netNoneLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
