package cn.velvevik.remote;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;

/**
 * 主界面，负责登录和显示当前状态。
 */
public class MainActivity extends AppCompatActivity implements NetBroadcastReceiver.NetworkChangeListener
{
	static byte KEY_SPACE = 0x20;
	static byte DEFAULT_SEED = 0x25;
	static byte KEY_AMPERSAND = 0x26;
	static byte KEY_QUOTE = 0x27;
	// 实现网络变化的监听者
	public static NetBroadcastReceiver.NetworkChangeListener networkListener;

	private int loginState = 0;

	private ArrayList<String> status = new ArrayList<String>();

	/**
	 * 等待动画。
	 */
	AnimationDrawable loadingAnimation;

	/**
	 * 当前视图。
	 */
	LinearLayout currentPanel = null;


	/**
	 * 当前是否忙。
	 */
	private boolean busy = false;

	private String currentText = "";

	// 网络类型
	private int networkState;

	// 是否自动登录
	private boolean autoFlag = false;
	// 是否使用网页遥控方式登录
	private boolean flagH = false;
	// 是否能够自动切换登录网络
	private boolean autoSwitchLogin = false;
	// 电脑的网络地址
	private String addr = "";
	// 登录用户名
	private String hostName = "";
	// 登录密码
	private String hostAddress = "";
	// 端口
	private String itemCode = "";
	// 是否明文显示密码
	private boolean flagK = false;
	// 登录按钮是否可用
	private boolean flagL = false;

	/**
	 * arg1 selects the step: 1 opens the upload progress dialog, 2 updates it, 3 shows msg.obj as
	 * a message, 4 closes it. Other values are ignored.
	 */
	public class UploadHandler extends Handler
	{
		ProgressDialog dlg;

		@Override
		public void handleMessage(Message msg)
		{
			int cmd = msg.arg1;
			switch (cmd)
			{
			case 1:
				dlg = new ProgressDialog(MainActivity.this);
				dlg.setCancelable(false);
				dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dlg.setMessage("文件正在上传中...");
				dlg.show();
				break;
			// Relies on a dialog created by an earlier message with arg1 1; progress comes from
			// arg2.
			case 2:
				dlg.setProgress(msg.arg2);
				break;
			case 3:
				showMessage((String) msg.obj, true, 1);
				break;
			case 4:
				// The dialog may not exist if no message with arg1 1 arrived first.
				if (dlg != null)
				{
					dlg.dismiss();
				}
				break;
			}
		}
	}

	private MessageHandler messageHandle = new MessageHandler();
	// 保存的登录账号列表
	private ArrayList<HistoryEntry> accountList = new ArrayList<HistoryEntry>();

	private TextView controlStatusView;
	private TextView statusText;
	private EditText inputFieldB;
	private EditText editTextA;
	private EditText editTextB;
	private EditText editTextC;
	private Button loginButton;
	private LinearLayout layoutA, layoutB, layoutC, layoutD, layoutE;

	Toolbar toolbar;
	private void setMode(int mode)
	{
		// Modes 0 to 4 each show exactly one layout and hide the rest.
		layoutA.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
		layoutB.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
		layoutC.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
		layoutD.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
		layoutE.setVisibility(mode == 4 ? View.VISIBLE : View.GONE);
		invalidateOptionsMenu();
		// The loading animation runs only in mode 0, and is started or stopped only when its state
		// differs.
		if (mode != 0)
		{
			if (loadingAnimation.isRunning())
				loadingAnimation.stop();
		} else if (!loadingAnimation.isRunning())
		{
			loadingAnimation.start();
		}
		// Entering mode 1 clears the old status text and re-applies the network based login
		// choice.
		if (mode == 1)
		{
			currentText = "";
			statusText.setText("");
			controlStatusView.setText("主播放器状态控制:");
			sendStatusMessage(0, getResources().getString(R.string.net_none_msg));
			busy = false;
			applyNetworkLogin();
		}

		// The toolbar is hidden in modes 0 and 1 and shown in every other mode.
		if (mode != 1 && mode != 0)
		{
			toolbar.setVisibility(View.VISIBLE);
		}
		else
		{
			toolbar.setVisibility(View.GONE);
		}
		// Recorded last, so checks during this call still see the previous mode.
		loginState = mode;
	}

	// 智能处理登录方式
	private void applyNetworkLogin()
	{
		// Does nothing unless automatic switching was enabled from the menu.
		if (!autoSwitchLogin)
		{
			return;
		}
		// networkState 0 forces web remote login and 1 forces direct login. Any other value
		// returns without touching the title.
		if (networkState == 0)
		{
			// The notice appears only when the login mode actually changes.
			if (!flagH)
			{
				showMessage("当前为移动网络，已自动切换登录方式!", true, 2);
			}
			flagH = true;
		} else if (networkState == 1)
		{
			if (flagH)
			{
				showMessage("当前为WIFI网络，已自动切换登录方式!", true, 2);
			}
			flagH = false;
		} else
		{
			return;
		}
		updateLoginTitle(flagH);
	}

	private void sendStateMessage(int state)
	{
		Message msg = new Message();
		// arg1 3 tags this as a state message, and the state itself travels in arg2.
		msg.arg1 = 3;
		msg.arg2 = state;
		messageHandle.sendMessage(msg);
	}

	// 加载登录界面
	private void initLoginViews()
	{
		// 文本输入
		inputFieldB = (EditText) findViewById(R.id.editipAddr);
		editTextA = (EditText) findViewById(R.id.editPort);
		editTextB = (EditText) findViewById(R.id.editUserName);
		editTextC = (EditText) findViewById(R.id.editPassWord);
		loginButton = (Button) findViewById(R.id.button_startlogin);
		// 删除按钮
		ImageView ipaddr_del = (ImageView) findViewById(R.id.imageView_ipaddr_del);
		ImageView port_del = (ImageView) findViewById(R.id.imageView_port_del);
		ImageView user_del = (ImageView) findViewById(R.id.imageView_user_del);
		ImageView password_del = (ImageView) findViewById(R.id.imageView_password_del);
		ImageView imageViewShow = (ImageView) findViewById(R.id.imageView_show_password);

		TextView titleBox = (TextView) findViewById(R.id.textView_logintitle);
		// Address and port fields apply only to direct login, so they are hidden in web remote
		// mode.
		titleBox.setText(flagH ? "网页遥控账号登录" : "内网遥控插件账号登录");

		TextView linkWebServer = (TextView) findViewById(R.id.textView_LinkWebServer);
		View lyaout_ipaddr = findViewById(R.id.lyaout_ipaddr);
		lyaout_ipaddr.setVisibility(flagH ? View.GONE : View.VISIBLE);
		View lyaout_port = findViewById(R.id.lyaout_port);
		lyaout_port.setVisibility(flagH ? View.GONE : View.VISIBLE);
		linkWebServer.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View view) 
			{
				// Toggles between web remote and direct plugin login, then refreshes the title.
				flagH = !flagH;
				updateLoginTitle(flagH);
			}
		});

		inputFieldB.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
				// The delete icon is shown only while the field has text.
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

		editTextA.addTextChangedListener(new TextWatcher()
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

		editTextB.addTextChangedListener(new TextWatcher()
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

		editTextC.addTextChangedListener(new TextWatcher()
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
				// Focus is requested after clearing so the user can type again at once.
				inputFieldB.setText("");
				inputFieldB.setFocusable(true);
				inputFieldB.setFocusableInTouchMode(true);
				inputFieldB.requestFocus();
			}
		});

		// 清空端口编辑框
		port_del.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editTextA.setText("");
				editTextA.setFocusable(true);
				editTextA.setFocusableInTouchMode(true);
				editTextA.requestFocus();
			}
		});

		user_del.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editTextB.setText("");
				editTextB.setFocusable(true);
				editTextB.setFocusableInTouchMode(true);
				editTextB.requestFocus();
			}
		});

		password_del.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editTextC.setText("");
				editTextC.setFocusable(true);
				editTextC.setFocusableInTouchMode(true);
				editTextC.requestFocus();
			}
		});

		imageViewShow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				flagK = !flagK;
				imageViewShow.setImageResource(flagK ? R.drawable.mc_ic_eye_open : R.drawable.mc_ic_eye_closed);
				if (flagK)
					editTextC.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				else
					editTextC.setTransformationMethod(PasswordTransformationMethod.getInstance());
				// Keeps the cursor at the end of the password after swapping the transformation.
				editTextC.setSelection(editTextC.getText().length());
			}
		});

		TextView more = (TextView) findViewById(R.id.textView_more);
		more.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ArrayList<ListItem> mArray = new ArrayList<ListItem>();
				int size = accountList.size();
				for (int i = 0; i < size; i++)
				{
					ListItem lData = new ListItem();
					// Addresses of 3 characters or fewer are left out, so the label is just the
					// user name.
					lData.label = accountList.get(i).ipAddress.length() > 3 ? accountList.get(i).userName + "(" + accountList.get(i).ipAddress + ")" : accountList.get(i).userName;
					lData.color = 0xff0ca023;
					lData.icon = getBaseContext().getResources().getDrawable(R.drawable.img_pc);
					mArray.add(lData);
				}
				// 清除所有信息
				ListItem clearData = new ListItem();
				clearData.label = "清除所有登录信息";
				clearData.color = 0xffff0000;
				clearData.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_clear);
				mArray.add(clearData);

				// 自动登录
				ListItem autodata;
				if (autoFlag)
				{
					autodata = new ListItem();
					autodata.label = "禁止自动登录功能";
					autodata.color = 0xffff0000;
					autodata.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_stop);
				} else
				{
					autodata = new ListItem();
					autodata.label = "启用自动登录功能";
					autodata.color = 0xff0ca023;
					autodata.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_time);
				}
				mArray.add(autodata);

				// 启用自动登录切换
				ListItem networkdata;
				if (autoSwitchLogin)
				{
					networkdata = new ListItem();
					networkdata.label = "禁止自动切换登录方式";
					networkdata.color = 0xffff0000;
					networkdata.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_stop);
				} else
				{
					networkdata = new ListItem();
					networkdata.label = "启用自动切换登录方式";
					networkdata.color = 0xff0ca023;
					networkdata.icon = getBaseContext().getResources().getDrawable(R.drawable.img_pc);
				}
				mArray.add(networkdata);

				// 远程启动
				ListItem delRemoteRun = new ListItem();
				delRemoteRun.label = "远程唤醒电脑主机";
				delRemoteRun.color = 0xff0ca023;
				delRemoteRun.icon = getBaseContext().getResources().getDrawable(R.drawable.img_pc);
				mArray.add(delRemoteRun);

				// 设置
				ListItem setupdata = new ListItem();
				setupdata.label = "进入软件设置界面";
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
						// Indices follow the order items were added above: saved accounts, then
						// clear, auto login, auto switch, remote wake, settings. Changing that
						// order means shifting every offset here.
						if (which == accountList.size() + 4)
						{
							startActivity(new Intent(MainActivity.this, SetupActivity.class));
						} else if(which == accountList.size() + 3)
						{
							Intent intent = new Intent(MainActivity.this, NetWorkUpActivity.class);
							startActivity(intent);
						}
						else if (which == accountList.size() + 2)
						{
							autoSwitchLogin = !autoSwitchLogin;
							showMessage(autoSwitchLogin ? "自动切换登录方式已经开启!" : "自动切换登录方式已经被禁止!", true, 2);
						} else if (which == accountList.size() + 1)
						{
							autoFlag = !autoFlag;
							showMessage(autoFlag ? "自动登录已经开启，下次将自动登录!" : "自动登录已经禁止，下次运行将不再自动登录!", true, 2);
						} else if (which == accountList.size())
						{
							
							// Clears both the saved list and the current fields. saveSettings then
							// runs below.
							accountList.clear();
							showMessage("账号信息已经全部清除", true, 2);
							addr = "";
							hostName = "";
							hostAddress = "";
							itemCode = "";
							inputFieldB.setText(addr);
							editTextB.setText(hostName);
							editTextC.setText(hostAddress);
							editTextA.setText(itemCode);
						}
						else
						{
							HistoryEntry entry = accountList.get(which);
							inputFieldB.setText(entry.ipAddress);
							editTextB.setText(entry.userName);
							editTextC.setText(entry.password);
							editTextA.setText(entry.port);
							// Picking a saved account only fills the fields and returns, so
							// saveSettings runs only for the other choices.
							return;
						}
						saveSettings();
					}
				});

				builder.show();
			}
		});

		// Filled after the watchers are attached, so the delete icons and login button state
		// follow the restored values.
		inputFieldB.setText(addr);
		editTextB.setText(hostName);
		editTextC.setText(hostAddress);
		editTextA.setText(itemCode);

		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addr = inputFieldB.getText().toString();
				hostName = editTextB.getText().toString();
				hostAddress = editTextC.getText().toString();
				itemCode = editTextA.getText().toString();
				// The network type is read again at click time, so the login uses the current
				// connection.
				networkState = NetworkUtil.getNetworkType(MainActivity.this);
				sendStatusMessage(0, getResources().getString(R.string.net_none_msg));
				// Fields are copied into the members first, so the command uses the values as
				// entered.
				sendCommand(100, (byte) 0);
			}
		});
	}

	private boolean checkPermission(int permission)
	{
		// Returns true when permission is 0, meaning the caller should stop. The message style
		// depends on whether the current mode is 2.
		if (permission == 0)
		{
			showMessage("您没有权限进行此操作!", true, (loginState == 2) ? 1 : 2);
			return true;
		}
		return false;
	}

	private void updateLoginButton()
	{
		//是否全部填写完毕
		if(((inputFieldB.getText().length() > 0 && editTextA.getText().length() > 0 && editTextB.getText().length() > 0 && editTextC.getText().length() > 0)) 
		|| (flagH && (editTextB.getText().length() > 0 && editTextC.getText().length() > 0)))
		{
			// flagL caches the enabled state, so the button style changes only on a transition,
			// not on every keystroke.
			if(flagL)
			{
				return;
			}
			flagL = true;
			loginButton.setEnabled(true);
			loginButton.setTextColor(0xffffffff);
			loginButton.setBackgroundResource(R.drawable.login_bt_selector);
		}
		else
		{
			if(!flagL)
			{
				return;
			}
			flagL = false;
			loginButton.setEnabled(false);
			loginButton.setTextColor(0x88ffffff);
			loginButton.setBackgroundResource(R.drawable.login_bt_disable);
		}
	}

	private void sendDelayedMessage(int time)
	{
		Message msg = new Message();
		// what and arg1 are both 11; the delay is in milliseconds.
		msg.what = 11;
		msg.arg1 = 11;
		messageHandle.sendMessageDelayed(msg, time);
	}

}
