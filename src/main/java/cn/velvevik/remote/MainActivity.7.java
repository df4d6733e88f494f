package cn.velvevik.remote;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements NetBroadcastReceiver.NetworkChangeListener {

	public static int protocolVersion;
	public static NetBroadcastReceiver.NetworkChangeListener networkListener;

	static byte cmdByteR=44;
	static byte KEY_AMPERSAND=38;
	static byte KEY_PAREN=40;
	private String lastMessage;
	private String pathC;
	private String pathB;
	private String pathA;
	private boolean flagE;
	private boolean autoLogin;
	private String powerString;
	private boolean busy2;
	private int mode3G;
	private int modeWifi;
	private boolean bottomButtonsEnabled;
	private int loginState=0;
	private int crcSlot1;
	private int crcSlot2;
	private int crcSlot3;
	private int crcSlot4;
	private int crcSlot5;
	private int crcSlot6;
	private int channelIndex;
	private String[] presetCommands;
	private String[] slots =new String[3];
	private String[] cachedValues =new String[3];
	private ArrayList<String> recentItems =new ArrayList<>();
	LinearLayout layoutBottom=null;
	LinearLayout currentPanel=null;
	AnimationDrawable loadingAnimation;
	private int networkState;
	private boolean busy=false;
	private int countA=0;
	private int countB=0;
	private int countC=0;
	private boolean flagH=false;
	private boolean autoSwitchLogin=false;
	private int delayA =1;
	private String addr="";
	private String hostName="";
	private String hostAddress="";
	private String itemCode ="";
	
	private CommandThread commandThread=new CommandThread();
	AlertDialog alertDialog=null;
	View currentView=null;
	private ArrayList<HistoryEntry> accounts =new ArrayList<>();
	Toolbar toolbar;
	private LinearLayout bottomLayout;

	public class UploadHandler extends Handler{
        ProgressDialog progressDialog;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1){
                case 1:
                    progressDialog =new ProgressDialog(MainActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage("文件正在上传中...");
                    progressDialog.show();
                    break;
                // Only valid after a message with arg1 1, because that is where progressDialog is
                // created.
                case 2:progressDialog.setProgress(msg.arg2);
                    break;
                case 3:showMessage((String)msg.obj,true,1);
                    break;
                case 4:
                    if(progressDialog!=null)progressDialog.dismiss();
                    break;
            }
        }
    }
	
	private void loadSettings() {
		SharedPreferences sharedPreferences=getSharedPreferences("Remote",0);
		addr=sharedPreferences.getString("Addr","192.168.1.100");
		itemCode =sharedPreferences.getString("Port","1580");
		hostName=sharedPreferences.getString("User","");
		hostAddress=sharedPreferences.getString("Pass","");
		lastMessage=sharedPreferences.getString("Server_Addr","remote-server.example");

		int count=sharedPreferences.getInt("Login_Sum",0);
		accounts.clear();
		for (int i=0;i<count;i++){
			HistoryEntry entry;
			entry=new HistoryEntry();
			entry.address=sharedPreferences.getString("Addr"+i,"");
			entry.port=sharedPreferences.getString("Port"+i,"1580");
			entry.user=sharedPreferences.getString("User"+i,"");
			entry.password=sharedPreferences.getString("Pass"+i,"");
			// Entries with an empty address or user are dropped. The in-memory list can therefore
			// be shorter than Login_Sum, and saveSettings then writes the shorter count.
			if(!"".equals(entry.address)&&!"".equals(entry.user))accounts.add(entry);
		}
		autoLogin=sharedPreferences.getBoolean("AutoLogin",true);
		powerString=sharedPreferences.getString("PowerString","插件:天气预报:播报今明天气\n插件:网络校时:默认服务器校时");
		// presetCommands is rebuilt only when a string is present. Each line becomes one command.
		if(powerString!=null){
			presetCommands = powerString.split("\n");
		}
		// UpAddr and UpPort default to the Addr and Port just read, so those fields must be loaded
		// first.
		pathA=sharedPreferences.getString("UpAddr",addr);
		pathB=sharedPreferences.getString("UpMac","00-00-00-00-00-00");
		pathC=sharedPreferences.getString("UpPort", itemCode);
		flagE=sharedPreferences.getBoolean("InNetWork",true);
		flagH=sharedPreferences.getBoolean("LinkServer",true);
		autoSwitchLogin=sharedPreferences.getBoolean("LinkMode",false);
		mode3G=sharedPreferences.getInt("Mode3G",0);
		modeWifi=sharedPreferences.getInt("ModeWifi",1);
		bottomButtonsEnabled=sharedPreferences.getBoolean("BtBottom",false);
		crcSlot1=sharedPreferences.getInt("crc1",0);
		crcSlot2=sharedPreferences.getInt("crc2",0);
		crcSlot3=sharedPreferences.getInt("crc3",0);
		crcSlot4=sharedPreferences.getInt("crc4",0);
		crcSlot5=sharedPreferences.getInt("crc5",0);
		crcSlot6=sharedPreferences.getInt("crc6",0);
		channelIndex=sharedPreferences.getInt("crc7",0);
		slots[0]=sharedPreferences.getString("SendText0","");
		slots[1]=sharedPreferences.getString("SendText1","");
		slots[2]=sharedPreferences.getString("SendText2","");
		cachedValues[0]=sharedPreferences.getString("SendPower0","");
		cachedValues[1]=sharedPreferences.getString("SendPower1","");
		cachedValues[2]=sharedPreferences.getString("SendPower2","");

		countA=sharedPreferences.getInt("点歌台默认页",1);
		countB=sharedPreferences.getInt("点歌台列数",3);
		countC=sharedPreferences.getInt("点歌台行数",8);

		loadSavedItems(1);
		loadSavedItems(2);
		loadSavedItems(3);
		loadSavedItems(4);
		loadSavedItems(5);
		loadSavedItems(6);
		loadSavedItems(7);
	}

	private void requestRefresh() {
		sendCommand(100,(byte)1);
	}

	private int readInt() {
		byte[] buffer;
		int result;
		buffer =new byte[4];
		result = readSocket(buffer);
		// A failed read returns -1, which callers cannot tell apart from a decoded value of -1.
		if(result==-1) {
			return -1;
		}
		return bytesToInt(buffer);
	}

	private void saveSettings() {
		SharedPreferences sharedPreferences=getSharedPreferences("Remote",0);
		SharedPreferences.Editor editor=sharedPreferences.edit();
		editor.putString("Addr",addr);
		editor.putString("User",hostName);
		editor.putString("Pass",hostAddress);
		editor.putString("Port", itemCode);
		editor.putString("Server_Addr",lastMessage);
		// Only indices below the new Login_Sum are written. Keys from a longer earlier list stay
		// stored, but loadSettings never reads them.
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
		editor.putInt("crc1",crcSlot1);
		editor.putInt("crc2",crcSlot2);
		editor.putInt("crc3",crcSlot3);
		editor.putInt("crc4",crcSlot4);
		editor.putInt("crc5",crcSlot5);
		editor.putInt("crc6",crcSlot6);
		editor.putInt("crc7",channelIndex);
		editor.putString("SendText0",slots[0]);
		editor.putString("SendText1",slots[1]);
		editor.putString("SendText2",slots[2]);
		editor.putString("SendPower0",cachedValues[0]);
		editor.putString("SendPower1",cachedValues[1]);
		editor.putString("SendPower2",cachedValues[2]);

		editor.putInt("点歌台默认页",countA);
		editor.putInt("点歌台列数",countB);
		editor.putInt("点歌台行数",countC);

		editor.putString("UpAddr",pathA);
		editor.putString("UpMac",pathB);
		editor.putString("UpPort",pathC);
		editor.putBoolean("InNetWork",flagE);
		editor.putBoolean("LinkServer",flagH);
		editor.putBoolean("LinkMode",autoSwitchLogin);
		editor.putString("PowerString",powerString);
		editor.putInt("Mode3G",mode3G);
		editor.putInt("ModeWifi",modeWifi);
		editor.putBoolean("BtBottom",bottomButtonsEnabled);
		editor.putBoolean("AutoLogin",autoLogin);
		// commit writes synchronously, so the settings are stored once this returns.
		editor.commit();
	}

	private void sendSyncRequest() {
		Command command=new Command();
		command.type=105;
		commandThread.enqueue(command);
	}

	private byte readByte() {
		byte[] buffer;
		int result;
		buffer=new byte[1];
		result = readSocket(buffer);
		// Any result other than exactly one byte read yields -1.
		if(result==1) {
			return buffer[0];
		}
		return -1;
	}

	private void showWeekDialog() {
		if (checkPermission(delayA)) return;
		String[] labels={"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
		ArrayList<ChoiceItem> items=new ArrayList<>();
		for(int i=0;i<7;i++){
		    ChoiceItem item=new ChoiceItem();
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
				// While busy, a tap is ignored and the dialog stays open.
				if(busy)return;
				notifyTemporarySwitch((byte)which);
				// The extra 106 command is sent only when the remote reports protocolVersion 983
				// or higher.
				if(protocolVersion>=983){
					sendCommand(106,(byte)0);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showDelayDialog() {
		LayoutInflater inflater=LayoutInflater.from(this);
		final View delay=inflater.inflate(R.layout.delay,null);
		// Set to match delayAdd, which starts checked. The two listeners below keep the radio
		// buttons mutually exclusive by unchecking each other.
		busy2=true;
		final RadioButton delayAdd=(RadioButton) delay.findViewById(R.id.radioButton1);
		final RadioButton delaySub=(RadioButton) delay.findViewById(R.id.radioButton2);
		final EditText editText=(EditText) delay.findViewById(R.id.editText1);
		editText.setText("0");
		delayAdd.setChecked(true);
		delayAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					busy2 =true;
					delaySub.setChecked(false);
				}
			}
		});
		delaySub.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					busy2 =false;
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
				// Empty input sends nothing. Non-numeric input parses to 0, which sends a restore
				// command with value 0.
				if (s.length()>0) {
					String t;
					int delta=0;
					try{
						delta=Integer.parseInt(s);
					}catch(NumberFormatException e){
					}
					// busy2 is true while the first radio button is checked. In that case the
					// entered minutes are negated. For example, entering 5 sends -5 and reports
					// the schedule moved earlier by 5 minutes.
					if(busy2)delta=-delta;
					if(delta>0){
						t="临时推迟作息表"+delta+"分钟!";
					}else if(delta<0){
						t="临时提前作息表"+(-delta)+"分钟!";
					}else {
						t="恢复作息表时间!";
					}
					showMessage(t,true,1);
					Command command=new Command();
					command.type=8;
					command.code=51;
					command.value=delta;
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

	private void requestStatus() {
		Command command=new Command();
		command.type=104;
		commandThread.enqueue(command);
	}

	// Reply: pending time (or a status code <= 0), remote time, title length, gb2312 title
	private String getStatusText(){
		// Returns null if the 0x21 request cannot be sent, if a read throws, or if the first value
		// is below -2. A positive first value means a schedule item is pending, and three more
		// fields follow it.
		if(!sendByte((byte)0x21,true)) return null;
		try{
			int pendingSecs = readInt();
			if(pendingSecs>0){
				int remoteSecs=readInt();
				int length = readInt();
				String title;
				if(length>0){
					byte[] titleBuffer=readBytes(length);
					// The last received byte is overwritten with a space before gb2312 decoding,
					// so that byte never shows in the title.
					if(titleBuffer.length>0)titleBuffer[titleBuffer.length-1]=' ';
					title=new String(titleBuffer,"gb2312");
				}else{
					title="无标题";
				}
				// Seconds are split into h:m:s. For example, 3725 becomes 01:02:05. Hours are not
				// capped at 24.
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
		return null;
	}

	private byte[] readBytes(int length) {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		int remaining=length;
		// Reads in chunks of at most 1024 bytes and stops early when readSocket returns 0 or less,
		// so the result can be shorter than length. For example, 2500 is read as 1024, 1024 and
		// 452.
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
		// networkState still holds the previous state here and is updated last. busy is set when
		// the connection drops. It is not cleared here, so after reconnecting with loginState 2 a
		// refresh is requested.
		if(newState==-1 && networkState!=-1){
			busy=true;
		}else if(newState!=-1 && networkState==-1 && busy&&loginState==2){
			requestRefresh();
		}
		sendStatusMessage(0, getResources().getString(R.string.net_none_msg));
		networkState=newState;
	}

	public boolean isConnected(){
		// States 0 and 1 count as connected. Every other value, including -1, does not.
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
				// An upload starts only when the name is longer than four characters and the mode
				// is nonzero.
				if(fileName!=null&&fileName.length()>4&&mode!=0){
					UploadThread thread=new UploadThread();
					thread.configure(filePath,fileName,mode,n);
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
					// index 0 puts currentPanel above layoutBottom at the top. Appending keeps the
					// same order at the end.
					if(currentPanel!=null && layoutBottom!=null){
						bottomLayout.removeView(currentPanel);
						bottomLayout.removeView(layoutBottom);
						if(!bottomButtonsEnabled){
							bottomLayout.addView(layoutBottom,0);
							bottomLayout.addView(currentPanel,0);
						}else{
							bottomLayout.addView(currentPanel);
							bottomLayout.addView(layoutBottom);
						}
					}
				}
			}
		}
		// Always forwarded, including when the Intent is null.
		super.onActivityResult(requestCode,resultCode,i);
	}
}
