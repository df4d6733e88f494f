package cn.velvevik.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("HandlerLeak")
public class MainActivity extends AppCompatActivity   implements NetBroadcastReceiver.NetworkChangeListener {
	static byte KEY_SPACE = (byte) ' ';
	static byte KEY_AMPERSAND = 0x26;
	static byte DEFAULT_SEED = 0x25;
	
	private int networkState;
	public static int protocolVersion;
	private boolean busy2;
	AnimationDrawable loadingAnimation;

	private Socket socket = null;
	private boolean busy = false;
	private Toast toast = null;
	private String currentText = "";
	private String[] presetCommands;
	private String[] slots = new String[3];
	private String[] cachedValues = new String[3];
	private ArrayList<String> recordList = new ArrayList<>();
	private int lastWeekSelection = -1;
	private TableLayout scheduleTable;
	private int delayA = 1, delayC = 1;
	private TextView emptyView,statusText;
	private Spinner daySpinner;
	
	AlertDialog alertDialog = null;
	private MessageHandler messageHandler = new MessageHandler();

	private CommandThread commandThread = new CommandThread();
	
	// upload progress handler
	public class UploadHandler extends Handler{
		ProgressDialog progressDialog;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:
				progressDialog = new ProgressDialog(MainActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage("文件正在上传中...");
				progressDialog.show();			
				break;
			case 2:
				progressDialog.setProgress(msg.arg2);
				break;
			case 3:
				showMessage((String) msg.obj, true, 1);
				break;
			case 4:
				if (progressDialog != null)
					progressDialog.dismiss();
				break;
			}
		}
	}
	
	/**
	 * checkPermission returning true means the action must not run. Ids 0 to 4 are fixed actions,
	 * and ids from 5 up load remote schedule number id - 5.
	 */
	private void dispatchCommand(char id) {
		Command command;
		switch (id) {
		case 0:
			if (checkPermission(delayA))
				break;
			showWeekDialog();
			break;
		case 1:
			if (checkPermission(delayA))
				break;
			showDelayDialog();
			break;
		case 2:
			if (checkPermission(delayC))
				break;

			// From protocol 980 on, stopping uses type 3 with a pause length. Older peers get the
			// plain type 1 stop code.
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
				
				// The defaults are set before the watchers are attached, so they do not tick the
				// restart box. Any later edit does tick it.
				editHour.setText("1");
				editMinute.setText("0");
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
						int a = Integer.parseInt(editHour.getText().toString());
						int b = Integer.parseInt(editMinute.getText().toString());
						boolean reStart = checkBox.isChecked();

						Command command = new Command();
						command.type = 3;
						command.code = 0x45;
						// The value is the pause in minutes, for example 1 h 30 min gives 90. An
						// unticked box sends 0.
						if (reStart)
							command.value = a * 60 + b;
						else
							command.value = 0;
						command.message = "作息表暂停运行[无晴雨天信息]!";
						command.sunnyCode = 2;
						command.sunnyMessage = "作息表暂停运行[晴天模式]!";
						command.rainyCode = 3;
						command.rainyMessage = "作息表暂停运行[雨天模式]!";
						command.deniedMessage = "您没有权限进行此操作!";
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
				command.type = 1;
				command.code = 3;
				command.message = "作息表暂停运行[无晴雨天信息]!";
				command.sunnyCode = 2;
				command.sunnyMessage = "作息表暂停运行[晴天模式]!";
				command.rainyCode = 3;
				command.rainyMessage = "作息表暂停运行[雨天模式]!";
				command.deniedMessage = "您没有权限进行此操作!";
				commandThread.enqueue(command);
				
				// 取环境信息
				if (protocolVersion >= 983)
					sendCommand(106, (byte) 0);
			}
			break;
		case 3:
			if (checkPermission(delayC))
				break;

			// 发送开始作息命令
			command = new Command();
			command.type = 1;
			command.code = 4;
			command.message = "作息表开始运行[无晴雨天信息]!";
			command.sunnyCode = 2;
			command.sunnyMessage = "作息表开始运行[晴天模式]!";
			command.rainyCode = 3;
			command.rainyMessage = "作息表开始运行[雨天模式]!";
			command.deniedMessage = "您没有权限进行此操作!";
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
			int index = id - 5;
			if (index < 0 || checkPermission(delayA))
				return;

			// 发送命令
			command = new Command();
			command.type = 5;
			command.code = 36;
			command.value = index;
			command.message = "远程作息表加载成功[无晴雨天信息]!";
			command.failMessage = "远程作息表加载失败!";
			command.stoppedMessage = "远程作息表加载成功[停播状态中]!";
			command.deniedMessage = "您没有权限进行此操作!";
			command.sunnyCode = 2;
			command.sunnyMessage = "远程作息表加载成功[晴天模式]!";
			command.rainyCode = 3;
			command.rainyMessage = "远程作息表加载成功[雨天模式]!";
			commandThread.enqueue(command);
			// 取环境信息
			if (protocolVersion >= 983)
				sendCommand(106, (byte) 0);
			break;
		}
	}

	/**
	 * Drops any pending message 11 before queueing. The seed byte travels in command.code.
	 */
	private void sendCommand(int cmd, byte seed) {
		Command command = new Command();
		messageHandler.removeMessages(11);
		command.type = cmd;
		command.code = seed;
		commandThread.enqueue(command);
	}

	private void sendStatusMessage(int type, String msg) {
		Message myMessage = new Message();
		myMessage.arg1 = 13;
		myMessage.arg2 = type;
		myMessage.obj = msg;
		messageHandler.sendMessage(myMessage);
	}
	
	private int loginState = 0;

	public static void requestPermissions(Activity activity,
			String[] permissions, int requestCode)
	{
		// Below API 23 permissions are granted at install, so nothing is requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
	
	/**
	 * Items are listed as amplifier records, then text records, then presets, and the clear
	 * entries come last. The click handler finds the clear entries by counting back from the end.
	 * Every element of cachedValues and slots must be non-null.
	 */
	private void showRecordPicker(EditText editText) {
		int len;
		boolean c = false;
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		
		for (int i = 0; i < 3; i++) {
			len = cachedValues[i].length();
			if (len <= 0)
				continue;
			ListItem item = new ListItem();
			item.text = cachedValues[i];
			item.color = Color.rgb(0, 0x88, 0);
			item.icon = getBaseContext().getResources().getDrawable(
					R.drawable.icon_power);
			items.add(item);
			c = true;
		}
		
		boolean b = false;
		for (int i = 0; i < 3; i++) {
			len = slots[i].length();
			if (len <= 0)
				continue;
			b = true;
			ListItem item = new ListItem();
			item.text = slots[i];
			item.color = Color.BLACK;
			item.icon = getBaseContext().getResources().getDrawable(
					R.drawable.icon_speak);
			items.add(item);
		}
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
		
		if (c) {
			ListItem item = new ListItem();
			item.text = "清除功放控制记录...";
			item.color = Color.rgb(0x88, 0, 0);
			item.icon = getBaseContext().getResources().getDrawable(
					R.drawable.icon_clear);
			items.add(item);
		}
		
		if (b) {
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
		final boolean bB = b, cC = c;
		b2.setSingleChoiceItems(cA, -1,
				new DialogInterface.OnClickListener() {									
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The amplifier clear entry is last when only amplifier records exist, and
						// second to last when text records exist too.
						if ((!bB && cC && which == cA.getCount()  - 1)
								|| (bB && cC && which == cA.getCount()  - 2)) {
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
											cachedValues[0] = "";
											cachedValues[1] = "";
											cachedValues[2] = "";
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
						} else if (bB && which == cA.getCount()  - 1) {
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
											slots[0] = "";
											slots[1] = "";
											slots[2] = "";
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
		
		sendHandlerMessage(4);
		lastWeekSelection = day;
		daySpinner.setSelection(day);
		if (data != null && data.length() > 0) {
			strAry = data.split("\\*\\*");
			cnt = strAry.length;
		} else {
			cnt = 0;
		}

		// Rows needed minus data rows present. For example, 5 records with header + 7 rows gives
		// -2, so the last 2 rows are hidden. 9 records gives +2, so two rows are inflated.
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
			// A record with fewer than four fields is skipped, and its row keeps whatever text and
			// visibility it had before.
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
	 * value 1 only logs to statusText, value 2 only shows a toast, and any other value does both.
	 * The newest log line goes first.
	 */
	private void showMessage(String msg, boolean longTime, int value) {
		if (value != 1) {
			if (toast != null)
				toast.cancel();
			// 1 and 0 are Toast.LENGTH_LONG and Toast.LENGTH_SHORT.
			toast = Toast.makeText(getApplicationContext(), msg, longTime ? 1
					: 0);
			toast.show();
		}
		if (value != 2) {
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss  ");
			currentText = sdf.format(date) + msg + "\r\n" + currentText;
			statusText.setText(currentText);
		}
	}

	/**
	 * Command text is dropped while loginState is 0, and plain text is always queued.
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
		// Before API 23 a declared permission is always held.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return ContextCompat.checkSelfPermission(ctx, permission)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * A missing socket returns false without reporting. An IOException marks the activity busy,
	 * refreshes networkState and posts a type 3 status message.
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
	 * Builds a little-endian int from b[0..3], each byte taken as unsigned (0..255), so b needs at
	 * least four elements. For example {0x10, 0x27, 0x00, 0x00} gives 0x2710 = 10000. A top byte
	 * of 0x80 or more makes the result negative.
	 */
	private int bytesToInt(byte[] b)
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
	 * Loads the schedule text for one week value and uses the copy cached in SharedPreferences
	 * when the remote CRC matches. Returns "" if the first byte cannot be sent, and null if the
	 * length is not positive or decoding fails.
	 */
	private String loadWeek(byte week) {
		int cnt;
		String result;
		SharedPreferences sp = getSharedPreferences("ShowWeek", 0);
		// With no stored entry the CRC defaults to 0, so a remote CRC of 0 reads the cache and
		// yields the default "".
		int savedCrc = sp.getInt("WeekCrc" + week, 0);

		if (!sendByte((byte) 66, false))
			return "";
		sendByte(week, true);
		// Request 66 plus the week asks for the CRC only. Request 67 below asks for the full text.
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
					byte[] part = (n == chunk.length) ? chunk : new byte[n];
					readSocket(part);
					received.write(part, 0, n);
					remaining -= n;
				}
				// The server text is decoded as GB2312.
				result = new String(received.toByteArray(), "gb2312");
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("WeekCrc" + week, crc);
			editor.putString("Week" + week, result);
			// The CRC and text are stored together, so a later matching CRC always finds the text
			// it belongs to.
			editor.commit();
		} else {
			result = sp.getString("Week" + week, "");
		}
		return result;
	}

}
