package cn.velvevik.remote;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.CRC32;

public class MainActivity extends AppCompatActivity implements NetBroadcastReceiver.NetworkChangeListener {

	private int loginState=0;
    /**
     * 最近使用的功放参数: 0最新  1次新 2最旧
     */
    private String[] cachedValues = new String[3];
    /**
     * 预存的功放命令，不加入最近使用列表
     */
    private String[] presetCommands;

    private Socket socket = null;

	private int port = 2010;
    
    private int selectedIndex = -1;
	private boolean busy = false;

	private int currentTrack = 0;
    private boolean flagC;
    private boolean flagD;
    /** 作息表当前是否为晴天模式 */
    private boolean sunnyMode;

	private int menuCount = 1;
    public static int protocolVersion;
	private ArrayList<String> playerNames = new ArrayList<>();
	private ArrayList<ControlItem> menuItems;

	/** 0 表示移动网络 */
	private int networkState;
	private  int modeWifi;
	private  int mode3G;
	private boolean flagH = false;
	private int delayB = 1;
	private int delayG = 1;
	private int commandGuard = 1;
	private int delayN = 1;

	public static NetBroadcastReceiver.NetworkChangeListener networkListener;
	/**
	 * 服务器地址，填写ip或这完整域名
	 */
	private String addr = "";
	private String hostName = "";
	private String hostAddress = "";
	private String itemCode = "";
	private String lastMessage;
	static byte KEY_AMPERSAND = 38; //符号 &
	static  byte KEY_QUOTE = 39;  //符号 '

    AlertDialog alertDialog = null;
    View currentView = null;
	private TextView controlStatusView;
	private MainActivity.MessageHandler messageHandler = new MainActivity.MessageHandler();
	private CommandThread commandThread = new CommandThread();

	private void sendCommand(String str) {
		byte[] bytes = null;
		try {
			if(checkPermission(commandGuard)) {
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
			cmd.cmdType = 0x0b;
			cmd.subCmd = 0x10;
			cmd.data = bytes;
			cmd.successMsg = "功放控制运行成功!";
			if(str.startsWith("插件")) {
				cmd.successMsg ="插件调用命令已经发送";
			}
			cmd.errorMsg = "功放控制运行有错!";
			cmd.unavailableMsg = "远程铃声系统中未开启功放控制!";
			cmd.noPermissionMsg = "您没有权限进行此操作!";
			commandThread.enqueue(cmd);
			showWaitingDialog(true,"功放操作中，请稍候...");

			if(str.equals(cachedValues[0])||str.equals(cachedValues[1])||str.equals(cachedValues[2])) {
				return;
			}
			//判断预存的命令
			String[] arr = presetCommands;
			if(arr!=null) {
				for (String s : arr) {
					if (str.equals(s)) return;
				}
			}
			cachedValues[2] = cachedValues[1];
			cachedValues[1] = cachedValues[0];
			cachedValues[0] = str;
		} catch (UnsupportedEncodingException e) {
		}
		
	}

	private void postStatus(String msg, boolean isAlert, int isGreen) {
		Message message = new Message();
		message.obj = msg;
		message.arg1 = 2;
		message.arg2 = isGreen;
		if (isAlert) message.arg2 += 10;
        messageHandler.sendMessage(message);
		return;
    }

	private void sendSpeechCommand(boolean ignore) {
		if(busy) return;
		if(checkPermission(delayN)) {
			return;
		}
		Command cmd = new Command();
		boolean is3G = (networkState == 0);
		int flag = 0x30;
		if(is3G) {
			switch(mode3G) {
			case 2:
				cmd.modeDesc="移动网络，32kHz高音质模式";
				break;
			case 1:
				flag = 0x2b;
				cmd.modeDesc = "移动网络，16kHz均衡模式";
				break;
			default:
				flag = 0x2e;
				cmd.modeDesc="移动网络，8kHz省流量模式";
			}
		}else {
			switch(modeWifi) {
			case 2:
				cmd.modeDesc="WIFI网络，32kHz高音质模式";
				break;
			case 1:
				flag = 0x2b;
				cmd.modeDesc = "WIFI网络，16kHz均衡模式";
				break;
			default:
				flag = 0x2e;
				cmd.modeDesc="WIFI网络，8kHz省流量模式";
			}
		}
		cmd.cmdType = 1;
		cmd.subCmd = (byte) flag;
		cmd.value = is3G?mode3G:modeWifi;
		cmd.errorMsg = "远程铃声系统现在无法开始网络语音!";
		cmd.unavailableMsg = "远程铃声系统已经有用户在使用网络语音!";
	    cmd.noPermissionMsg = "您没有权限进行此操作!";
        cmd.freeUserMsg = "免费用户不能进行该操作!";
		commandThread.enqueue(cmd);
		if(!ignore) {
			showMessage("实时语音命令已发送!", false, 1);
			if(!flagD || delayG == 0) return;
			showWaitingDialog(true,"打开功放中，请稍候...");
		}
    }

	private void showWaitingDialog(boolean show, String msg) {
		if (show) {
			if (alertDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				currentView = LayoutInflater.from(this).inflate(R.layout.dlg_waiting, null);
				((TextView) currentView.findViewById(R.id.textView_message)).setText(msg);
				ImageView imageView = (ImageView) currentView.findViewById(R.id.imageView_waiting);
				builder.setView(currentView);
				((AnimationDrawable) imageView.getDrawable()).start();
				alertDialog = builder.show();
				//透明背景
				ColorDrawable background = new ColorDrawable();
				background.setColor(0);
				alertDialog.setCancelable(false);
				alertDialog.getWindow().setBackgroundDrawable(background);
			} else {
				((TextView) currentView.findViewById(R.id.textView_message)).setText(msg);
			}
		} else if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * 最多读取10次，返回读到的字节数，连接断开时返回-1
	 */
	private int readSocket(byte[] buf) {
		int i=buf.length;
		if(socket==null) return 0;
		int counter=0;
		int sum = 0;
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



	private void postDisplayText(String msg) {
		Message message = new Message();
		message.arg1 = 9;
		message.obj = msg;
		messageHandler.sendMessage(message);
	}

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

	private long endTime ;
		
	private boolean connectToServer(boolean isSetCtr) {
		byte b;

		try {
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
			if(selectedIndex>=0&&(selectedIndex+5)<menuItems.size()) {
                menuItems.get(selectedIndex + 5).icon = this.getBaseContext().getResources().getDrawable(R.drawable.icon_zxb);
                selectedIndex = -1;
            }
			endTime = System.currentTimeMillis();
			if(isSetCtr) sendStatusMessage(1,hostName+"登录中");
			else queueSend(true,hostName+"登录中");
			postConnectStatus(hostName+"登录中");

			socket = new Socket();
			
			if (flagH){
				if (lastMessage.charAt(0) == 'k'){
					postConnectStatus("域名解析中");
					if (isSetCtr) sendStatusMessage(1,"域名解析中");
					else queueSend(true,"域名解析中");
					try {
						lastMessage = InetAddress.getByName("k.ringserver.example").getHostAddress();
					} catch (UnknownHostException e) {
						lastMessage = "k.ringserver.example";
						e.printStackTrace();
					}
				}
				InetSocketAddress addr = new InetSocketAddress(lastMessage, 1600);
				socket.connect(addr, 5000);

				postConnectStatus("已连接到遥控服务器");
				if(isSetCtr) sendStatusMessage(1,"已连接到遥控服务器");
				else queueSend(true,"已连接到遥控服务器");
				//下面发送本机注册用户名
				byte[] b_username = hostName.getBytes("gb2312");
				int i = b_username.length;
				writeBytes(intToBytes(i), false);
				writeBytes(b_username, true);
				//下面发送本机注册用户密码
				byte[] b_password =  md5(hostAddress).toLowerCase().getBytes();
				writeBytes(intToBytes(b_password.length), false);
				writeBytes(b_password, true);


				// 下面接受服务器反馈
				int rc = readInt();
				if (rc == 0) {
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
							if(isSetCtr) sendStatusMessage(1,"连接超时，未连接到铃声系统!");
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
						if(isSetCtr) sendStatusMessage(1,"连接超时，未连接到铃声系统!");
						else postStatus("连接超时，未连接到铃声系统!", false, loginState == 2 ? 1 : 2);
						return false;
					}
					else {
						if(isSetCtr) sendStatusMessage(1,"连接成功，正获取信息");
						else queueSend(true,"连接成功，正获取信息");
						postConnectStatus("连接成功，正获取信息");
						return handleLoginResult(b);
					}
				}
				else if (rc == -1) {
					if(isSetCtr) sendStatusMessage(1,"连接超时，未连接到铃声系统!");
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
					socket.close();
					InetSocketAddress relayAddr = new InetSocketAddress(host, relayPort);
					socket = new Socket();
					socket.connect(relayAddr, 5000);
					postConnectStatus("已连接到中转服务器");
					if(isSetCtr) sendStatusMessage(1,"已连接到中转服务器");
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
							if(isSetCtr) sendStatusMessage(1,"连接超时，未连接到铃声系统!");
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
						if(isSetCtr) sendStatusMessage(1,"连接超时，未连接到铃声系统!");
						else postStatus("连接超时，未连接到铃声系统!", false, loginState==2?1:2);
						return false;
					}
					else {
						if(isSetCtr) sendStatusMessage(1,"连接成功，正获取信息");
						else queueSend(true,"连接成功，正获取信息");
						postConnectStatus("连接成功，正获取信息");
						return handleLoginResult(b);
					}
				}
				else {
					rc = readInt();
					
					if(rc>0&&rc<500) {
						byte[] b_t = new byte[rc];
						readSocket(b_t);
						String errMsg = new String(b_t, "gb2312");
						if(isSetCtr) sendStatusMessage(1,errMsg);
						else postStatus(errMsg, false, 3);
					}
					if (socket != null) socket.close();
					socket = null;
					return false;
				}
			}
			
			else{
			port = Integer.parseInt(itemCode);
			InetSocketAddress address = new InetSocketAddress(addr, port);
			socket.connect(address, 5000);

				CRC32 crc = new CRC32();
				crc.update(hostName.getBytes("gb2312"));
				int crcValue = (int) crc.getValue();// 取得校验值
				byte[] nameCrcBytes = intToBytes(crcValue);

				crc = new CRC32();
				crc.update(hostAddress.getBytes("gb2312"));
				crcValue = (int) crc.getValue();// 取得校验值
				byte[] passwordCrcBytes = intToBytes(crcValue);
				// 发送用户名和密码的校验值
				writeBytes(nameCrcBytes, false);
				writeBytes(passwordCrcBytes, true);

				b = readByte();
				if(isSetCtr) sendStatusMessage(1,"连接成功，正获取信息");
				else queueSend(true,"连接成功，正获取信息");
				postConnectStatus("连接成功，正获取信息");
				return handleLoginResult(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(flagH)lastMessage = "k.ringserver.example";
		if(isSetCtr) sendStatusMessage(1,"连接超时，未连接到铃声系统!");
		else postStatus("连接远程铃声系统失败！", true, loginState==2?1:2);
		return false;

	}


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

	private void postConnectStatus(String msg) {
		if (loginState != 0) return;
		Message message = new Message();
		message.arg1 = 12;
		message.obj = msg;
		messageHandler.sendMessage(message);
	}

	private void setSunnyMode(boolean sunny) {
		if(checkPermission(delayB)) {
			return;
		}
		Command cmd;
		String msg;
		if (sunny) {
			sunnyMode = true;
			cmd = new Command();
			cmd.cmdType = 1;
			cmd.subCmd = 1;
			msg = "作息表成功切换到[晴天模式]!";
		} else {
			sunnyMode = false;
			cmd = new Command();
			cmd.cmdType = 1;
			cmd.subCmd = 2;
			msg = "作息表成功切换到[雨天模式]!";
		}
		cmd.successMsg = msg;
		cmd.errorMsg = "作息表中无晴雨天信息,切换无效!";
		cmd.unavailableMsg = "作息表处于停播状态!";
		cmd.noPermissionMsg = "您没有权限进行此操作!";
		commandThread.enqueue(cmd);
	}

	private void selectTrack(int track) {
		if (this.currentTrack != track) {
			Command cmd = new Command();
			cmd.cmdType = 7;
			cmd.subCmd = 50;
			cmd.param = (byte) track;
			commandThread.enqueue(cmd);
			if (track < playerNames.size()) {
				controlStatusView.setText(playerNames.get(track) + "状态控制:");
				showMessage(playerNames.get(track) + "设置为当前远程播放器", true, 1);
			}
			this.currentTrack = track;
		}
	}


    public class UploadHandler extends Handler {

        ProgressDialog progressDialog;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                default:
                    break;
                case 3:
                    showMessage((String) msg.obj, true, 1);
                    break;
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
                case 4:
                    if (progressDialog != null) progressDialog.dismiss();
                    break;
            }
        }

    }

}
