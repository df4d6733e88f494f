package cn.velvevik.remote;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import java.net.Socket;
import java.util.ArrayList;

// This file is one section of the MainActivity class. It covers the message handling,
// the key, menu and permission callbacks, and the upload handler. Members declared in other
// sections that this section uses:
//   private void exitApp()
//   private void openSetupActivity()
//   private void updateCountdown()
//   private void sendSyncRequest()
//   private void saveSettings()
//   private void showRecordDialog()
//   private void setMode(int mode)
//   private void sendStatusMessage(int what)
//   private void sendSpeechCommand(boolean enabled)
//   private void selectTrack(int index)
//   private void confirmSwitchTrack(int volume)
//   private void showInfoDialog(String text)
//   private void showMessage(String text, boolean flag, int level)
//   private void showSchedule(String text, int level)
//   private void sendCommand(int id, byte value)
//   private void showWaitingDialog(boolean flag, String text)
//   class StatusHandler extends Handler

public class MainActivity extends AppCompatActivity implements NetBroadcastReceiver.NetworkStateListener {

  private TextView controlLabel1,controlLabel2,controlLabel3,addVolButton;
  private TextView controlLabel4,controlLabel5,controlLabel6,controlLabel7;
  private TextView controlLabel8,controlLabel10,controlLabel11;
  private TextView modeText;
  private int networkState;

  private ArrayList<ListItem> remoteSongs;
  private ArrayList<ListItem> menuItems;

  private long startTime;

  private RemoteConnection connection=null;
  private AlertDialog.Builder alertBuilder=null;

  private Socket socket=null;

  static byte KEY_SPACE=(byte)0x20,DEFAULT_SEED=(byte)0x25,KEY_AMPERSAND=(byte)0x26,KEY_QUOTE=(byte)0x27,KEY_PAREN=(byte)0x28;

  Toolbar toolbar;
  private int selectedIndex=-1;

  private boolean flagB=false;

  LinearLayout contentLayout=null;
  LinearLayout panelLayout=null;

  private boolean flagC=false;

  private int countA=0;

  private String temp="";
  private int loginState=0,menuCount=1;

  private ArrayList<String> playerNames=new ArrayList<String>();
  public static NetBroadcastReceiver.NetworkStateListener networkListener;

  public class MessageHandler extends Handler{
    @Override
    public void handleMessage(Message msg) {
      if (msg.arg1==0){
        int disableColor=getResources().getColor(R.color.button_text_disable);
        int enableColor=getResources().getColor(R.color.button_text);

        // A non-zero flag draws its label in the enabled colour and zero draws it in the disabled
        // colour.
        modeText.setTextColor(delayB!=0?enableColor:disableColor);
        controlLabel1.setTextColor(delayD!=0?enableColor:disableColor);
        controlLabel2.setTextColor(delayE!=0?enableColor:disableColor);
        controlLabel3.setTextColor(delayF!=0?enableColor:disableColor);
        controlLabel15.setTextColor(delayF!=0?enableColor:disableColor);
        controlLabel8.setTextColor(delayI!=0?enableColor:disableColor);
        addVolButton.setTextColor(delayI!=0?enableColor:disableColor);
        controlLabel10.setTextColor(delayI!=0?enableColor:disableColor);
        controlLabel11.setTextColor(delayI!=0?enableColor:disableColor);
        controlLabel4.setTextColor(delayH!=0?enableColor:disableColor);
        controlLabel5.setTextColor(delayH!=0?enableColor:disableColor);
        controlLabel6.setTextColor(delayH!=0?enableColor:disableColor);
        controlLabel7.setTextColor(delayH!=0?enableColor:disableColor);
        controlLabel20.setTextColor(delayJ!=0?enableColor:disableColor);
        controlLabel13.setTextColor(delayL!=0?enableColor:disableColor);
        controlLabel21.setTextColor(delayL!=0?enableColor:disableColor);
        controlLabel12.setTextColor(delayN!=0?enableColor:disableColor);
        // This label is enabled if any of the three flags is set.
        controlLabel22.setTextColor(delayA!=0||delayJ!=0||delayC!=0?enableColor:disableColor);
        controlLabel19.setTextColor(commandGuard!=0?enableColor:disableColor);
        controlLabel17.setTextColor(delayM!=0?enableColor:disableColor);
        controlLabel18.setTextColor(delayM!=0?enableColor:disableColor);
        controlLabel16.setTextColor(commandGuard!=0||delayM!=0?enableColor:disableColor);
        controlLabel14.setTextColor(delayO!=0?enableColor:disableColor);
      }else if(msg.arg1==1){
        Command tempCase=(Command) msg.obj;
        int s=tempCase.result;
        showWaitingDialog(false,null);
        // The chain is order-dependent. extraCode and altCode are tested only after the fixed
        // codes 1, 0, -1, -3 and -4. If one of them equals a fixed code whose text is non-null,
        // the fixed text wins.
        if (s==1&&tempCase.okText!=null) showMessage(tempCase.okText,tempCase.messageFlag,tempCase.messageLevel);
          else if (s==0&&tempCase.failText!=null) showMessage(tempCase.failText,tempCase.messageFlag,tempCase.messageLevel);
            else if (s==-1&&tempCase.errorText!=null) showMessage(tempCase.errorText,tempCase.messageFlag,tempCase.messageLevel);
              else if (s==-3&&tempCase.timeoutText!=null) showMessage(tempCase.timeoutText,tempCase.messageFlag,tempCase.messageLevel);
                else if (s==-4&&tempCase.deniedText!=null) showMessage(tempCase.deniedText,tempCase.messageFlag,tempCase.messageLevel);
                  else if (s==tempCase.extraCode&&tempCase.extraText!=null) showMessage(tempCase.extraText,tempCase.messageFlag,tempCase.messageLevel);
                    else if (s==tempCase.altCode&&tempCase.altText!=null) showMessage(tempCase.altText,tempCase.messageFlag,tempCase.messageLevel);

        // A result of -3 leaves the mode label unchanged.
        if (tempCase.command==1&&s!=-3){
          modeText.setText("晴天模式");
        }
        if (tempCase.command==2&&s!=-3){
          modeText.setText("雨天模式");
        }
        // After commands 41 and 42 a sync is requested and status message 1 is sent.
        if (tempCase.command==41||tempCase.command==42){
          sendSyncRequest();
          sendStatusMessage(1);
        }
        if (tempCase.command==59){
          // index selects the grid label that names the requested item.
          if (s==1) showMessage(gridLabels.get(tempCase.index)+":点播成功!",true,2);
            else if (s==0) showMessage(gridLabels.get(tempCase.index)+":点播失败!",true,2);
        }

        // Non-negative results are the current volume and -56 means paused. Any other value from
        // -1 to -99 shows nothing.
        if (tempCase.command==7){
          if (s>=0) showMessage("音乐已经开始播放![当前音量:"+s+"%]",false,tempCase.messageLevel);
            else if (s<=-100){
              // Values of -100 or below carry a volume: add 100, then negate within byte range.
              // For example, -130 becomes -30 and then 30. Inputs from -100 to -227 give 0 to 127.
              s+=100;
              s=(byte)(0-(byte)s);
              confirmSwitchTrack(s);
            }else if (s==-56) showMessage("音乐已经暂停播放!",false,tempCase.messageLevel);
        }
        if (tempCase.command==8||tempCase.command==9||tempCase.command==10||tempCase.command==11||tempCase.command==12||tempCase.command==13||tempCase.command==14){
          if (s>=0) showMessage(tempCase.extraText+"[当前音量:"+s+"%]",false,tempCase.messageLevel);
          if (s<=-100){
            s+=100;
            s=(byte)(0-(byte)s);
            confirmSwitchTrack(s);
          }
        }
        if (tempCase.command==69&&s>0&&tempCase.value>0){
          // The quotient fills the hours slot and the remainder the minutes slot, so value is read
          // as minutes. For example, 90 gives "1小时30分钟", 120 gives "2小时" and 45 gives "45分钟".
          int min=tempCase.value/60;
          int second=tempCase.value%60;
          String formatter="作息表将在";
          if (min>0){
            if (second==0) formatter+=String.format("%d小时后恢复自动运行!",min);
              else formatter+=String.format("%d小时%d分钟后恢复自动运行!",min,second);
          }else formatter+=String.format("%d分钟后恢复自动运行!",second);
          showMessage(formatter,true,tempCase.messageLevel);
        }
        if (tempCase.command==27&&s==1){
          // value indexes remoteSongs and must be within its size.
          showMessage("《"+remoteSongs.get(tempCase.value).name+"》加入播放列表!",false,tempCase.messageLevel);
        }
        if (tempCase.command==28&&s==1){
          showMessage("《"+remoteSongs.get(tempCase.value).name+"》成功插播!",false,tempCase.messageLevel);
        }
        if (tempCase.command==60&&s>=0){
          // Command 0x65 is always sent. Command 0x66 follows only when hasPermission is set.
          countA=s;
          sendCommand(0x65,(byte)6);
          if (!hasPermission) showMessage("您没有权限进行此操作!",true,tempCase.messageLevel);
            else sendCommand(0x66,(byte)0);
        }
        // menuItems entries are offset by 5 from the selection index. The old icon is reset before
        // selectedIndex changes, and -1 means nothing is selected.
        if (tempCase.command==36&&s!=-3&&s!=0){
          if (selectedIndex>=0&&(selectedIndex+5)<menuItems.size())
            menuItems.get(selectedIndex+5).icon=getBaseContext().getResources().getDrawable(R.drawable.icon_zxb);
          selectedIndex=tempCase.value;
          if (selectedIndex>=0&&(selectedIndex+5)<menuItems.size())
            menuItems.get(selectedIndex+5).icon=getBaseContext().getResources().getDrawable(R.drawable.icon_sel);
        }
        // flagB keeps a single broadcast dialog open. flagC starts the RemoteConnection thread
        // once and is not cleared here, so later broadcasts reuse the same connection.
        if ((tempCase.command==46||tempCase.command==43||tempCase.command==48)&&s==1){
          if (!flagB){
            flagB=true;
            alertBuilder=new AlertDialog.Builder(MainActivity.this);
            alertBuilder.setTitle("实时语音广播");

            startTime=System.currentTimeMillis();
            LinearLayout temp=(LinearLayout)LayoutInflater.from(MainActivity.this).inflate(R.layout.dlg_voice,null);
            RadioButton r1=(RadioButton)temp.findViewById(R.id.radio0);
            RadioButton r2=(RadioButton)temp.findViewById(R.id.radio1);
            recordMessageView=(TextView)temp.findViewById(R.id.textViewMsg);

            TextView t=(TextView)temp.findViewById(R.id.textViewTitle);
            t.setText(tempCase.extraText);

            r1.setChecked(true);
            // Clicks arrive after this handler returns, by which time connection has been assigned
            // below.
            View.OnClickListener listener=new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                switch (v.getId()){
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

            alertBuilder.setView(temp);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton("停止", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface arg0, int arg1) {
                // Stop only turns streaming off. The connection thread keeps running and flagC
                // stays true.
                connection.setStreaming(false);
                showMessage("实时语音广播结束！",true,1);
                alertBuilder=null;
                flagB=false;
              }
            });
            alertBuilder.show();
          }
          if (!flagC){
            flagC=true;
            StatusHandler handler=new StatusHandler();
            connection=new RemoteConnection(handler);
            connection.setRunning(true);
            new Thread(connection).start();
          }
          // These run on every matching result, even when the dialog is already open, so the
          // socket and target are refreshed each time.
          connection.setSocket(socket);
          connection.setTarget(tempCase.value);
          connection.setStreaming(true);
        }
      } else if (msg.arg1==2){
        // arg2 packs two values: the tens digit is the flag (non-zero means true) and the ones
        // digit is the level. For example, 21 gives true and level 1, and 3 gives false and level
        // 3.
        boolean f=(msg.arg2/10)!=0;
        int level=msg.arg2%10;
        String s=(String)msg.obj;
        showMessage(s,f,level);
      } else if (msg.arg1==3) setMode(msg.arg2);
      else
      if (msg.arg1==5){
        temp="";
        statusText.setText("");
      }
      else if (msg.arg1==6){
        int middle=gridLabels.size();
        int i=0;
        // The loop stops at the smaller of the label count and the button array size. A label of a
        // single space marks an unset slot.
        for (;(i<middle)&(i<CONST_BUTTON_COUNT);i++){
          if (gridLabels.get(i).equals(" ")){
            gridButtons[i].setText("未设置");
            gridButtons[i].setEnabled(false);
            gridButtons[i].setClickable(false);
            // This uses the same colour as an enabled button with a lower alpha.
            gridButtons[i].setTextColor(0x88525455);
          }else{
            gridButtons[i].setText(gridLabels.get(i));
            gridButtons[i].setEnabled(true);
            gridButtons[i].setClickable(true);
            gridButtons[i].setTextColor(0xff525455);
          }
          gridButtons[i].setVisibility(View.VISIBLE);
        }
        // Buttons past the last label are hidden.
        for (;i<CONST_BUTTON_COUNT;i++) gridButtons[i].setVisibility(View.GONE);
      }
      else if (msg.arg1==7){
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
        updateCountdown();
      }
      else if (msg.arg1==12){
        loginInfoTextView.setText((String)msg.obj);
      }
      else if (msg.arg1==13){
        messageText.setText((String)msg.obj);
        if (msg.arg2==0){
          busyIcon.setVisibility(View.GONE);
          iconA.setVisibility(View.VISIBLE);
          // In state 0 the bar stays visible only while networkState is -1.
          layoutF.setVisibility((networkState!=-1)?View.GONE:View.VISIBLE);
        }else if (msg.arg2==1){
          busyIcon.setVisibility(View.VISIBLE);
          iconA.setVisibility(View.GONE);
          layoutF.setVisibility(View.VISIBLE);
          ((AnimationDrawable)busyIcon.getDrawable()).start();
        }else if (msg.arg2==2){
          ((AnimationDrawable)busyIcon.getDrawable()).stop();
          layoutF.setVisibility(View.GONE);
        }else if (msg.arg2==3){
          busyIcon.setVisibility(View.GONE);
          iconA.setVisibility(View.VISIBLE);
          layoutF.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  private TextView messageText;
  private TextView loginInfoTextView;
  private ImageView iconA,busyIcon;
  private TextView statusText;
  private LinearLayout layoutF;
  private TextView controlLabel12,controlLabel13,controlLabel14,controlLabel15;
  private TextView controlLabel16,controlLabel17,controlLabel18,controlLabel19;
  private TextView controlLabel20,controlLabel21,controlLabel22;

  private ArrayList<String> gridLabels=new ArrayList<String>();
  private TextView[] gridButtons=new TextView[CONST_BUTTON_COUNT];
  private TextView recordMessageView;
  /**
   * All flags start at 1, so every label is drawn enabled until a value is cleared to 0.
   */
  private int delayA=1,delayB=1,delayC=1,delayD=1;
  private int delayE=1,delayF=1,delayH=1,delayI=1;
  private int delayJ=1,delayL=1,delayM=1,delayN=1;
  private int delayO=1,commandGuard=1;
  private String[] cachedValues=new String[3];

  @Override
  protected void onDestroy() {
    // A sync is sent and settings are saved before the activity is torn down.
    sendSyncRequest();
    saveSettings();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode,KeyEvent event){
    // In login states 3 and 4 any key, not just back, switches to mode 2 and is consumed.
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

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    int id=item.getItemId();
    // The home button acts only in login states 3 and 4. Otherwise it falls to the return below.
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
        setMode(1);
        return true;
      }else if (id==3){
        openSetupActivity();
        return true;
      }else if (id!=2) return true;
    }else{
      if (id==0){
        sendSyncRequest();
        return true;
      }
      if (id==1){
        Intent intent=new Intent(this,NetWorkUpActivity.class);
        startActivity(intent);
        return true;
      }
      // Menu ids are 0 and 1 for fixed items, 2 to 2+menuCount for players, 3+menuCount to exit
      // and 4+menuCount for setup. With menuCount 1 these are players 2 and 3, exit 4 and setup 5.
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

  private static final int PERMISSION_REQUEST=0x12c;
  /**
   * Being static, this is set at class load, so gridButtons gets 120 slots even though it is
   * declared earlier.
   */
  private static int CONST_BUTTON_COUNT=120;

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    menu.clear();
    // In login states 0 and 1 the menu stays empty.
    if (loginState!=0&&loginState!=1){
      menu.add(0,0,0,"切换账号").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      menu.add(0,1,1,"远程唤醒").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      // At most menuCount+1 player entries are added, fewer if playerNames is shorter.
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
      // Either one or two results are accepted, and every one of them must be granted.
      if (((grantResults.length==1)&&(grantResults[0]== PackageManager.PERMISSION_GRANTED))||
        (grantResults.length==2&&grantResults[0]== PackageManager.PERMISSION_GRANTED
          &&grantResults[1]== PackageManager.PERMISSION_GRANTED)
        ) showRecordDialog();
      else showMessage("获取权限失败，无法开始MP3录音！",false,1);
    }
    else if (requestCode==(PERMISSION_REQUEST+1)){
      // Only the first result is checked, and an empty array counts as denied.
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

  private boolean connected=false;
  private boolean hasPermission=false;

  public class UploadHandler extends Handler{
    ProgressDialog progressDialog;
    @Override
    public void handleMessage(Message msg) {
      switch (msg.arg1){
        case 1:
          progressDialog=new ProgressDialog(MainActivity.this);
          progressDialog.setCancelable(false);
          progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          progressDialog.setMessage("文件正在上传中...");
          progressDialog.show();
          break;
        case 2:
          // An arg1 of 1 must arrive first, because the dialog is created there.
          progressDialog.setProgress(msg.arg2);
          break;
        case 3:
          showMessage((String)msg.obj,true,1);
          break;
        case 4:
          // The null check lets a finish message arrive even if the dialog was never shown.
          if (progressDialog!=null) progressDialog.dismiss();
          break;
      }
    }
  }
}
