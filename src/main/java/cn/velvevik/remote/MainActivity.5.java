package cn.velvevik.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements NetBroadcastReceiver.NetworkChangeListener {

    static byte KEY_SPACE = 32;
    /**
     * 网络状态改变时的监听对象
     */
    public static NetBroadcastReceiver.NetworkChangeListener networkListener;
    public static int protocolVersion;//远程协议版本
    private ArrayList<ListItem> cyItems;//所有可选的常用曲目
    private ArrayList<ListItem> lbItems;//所有可选的列表曲目
    private ArrayList<ListItem> remoteSongs;//所有远程获取的文件项
    private ArrayList<ListItem> menuItems;//所有远程流程表项
    private ArrayAdapter<String> pageAdapter;//所有点歌台类型
    /**
     * Last checksums seen for request types 1 to 6. A new checksum from the server triggers a full
     * reload of that list.
     */
    private int crcSlot1;
    private int crcSlot2;
    private int crcSlot3;
    private int crcSlot4;
    private int crcSlot5;
    private int crcSlot6;
    private int channelIndex;
    private TextView recordMessageView;
    private long startTime;
    private boolean stateFlag;
    private com.czt.mp3recorder.MP3Recorder recorder = null;
    private ArrayList<String> djSongs = new ArrayList<>();//所有可选的点歌台单位歌曲列表
    private boolean hasPermission = false;
    private int countA = 0, countB = 0, countC = 0;
    private int menuCount = 1;
    private ArrayList<String> playerNames = new ArrayList<>();
    /**
     * These keep 1 until a type-8 request fills them from the server.
     */
    private int delayA = 1, delayB = 1, delayC = 1, delayD = 1, delayE = 1;
    private int delayF = 1, delayG = 1, delayH = 1, delayI = 1, delayJ = 1;
    private int commandGuard = 1, delayL = 1, delayM = 1, delayN = 1, delayO = 1;
    private AlertDialog.Builder alertBuilder = null;
    private CommandThread commandThread = new CommandThread();
    Handler uiHandler = new Handler();

    /**
     * 从服务器读取数据，有相同内容时不更新。
     * @param requestType 请求的数据类型
     * @return 读取到的条目数
     */
    private int loadRemoteData(int requestType) {
        // Every type except 8 first sends a request byte and reads a checksum. If it matches the
        // stored one, the call returns 0. Otherwise it sends a second byte and receives the list.
        // Reads are blocking, so this has to run off the UI thread.
        boolean flag;
        int sum = 0, crc;
        final SharedPreferences pref;
        SharedPreferences.Editor editor;

        try {
            if (requestType == 1) {//获取曲目
                readCommand:{
                    // Protocol 960 and later use request 61 for the common tracks. Older servers
                    // use 18.
                    sendByte(protocolVersion >= 960 ? (byte) 61 : (byte) 18, true);
                    crc = readInt();
                    if (crc == crcSlot1) return sum;//无新数据，不更新

                    pref = getSharedPreferences("cy", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.clear();
                    // The new checksum is kept before any record is read. If the read later
                    // throws, a repeat of this checksum still makes the next call return early.
                    crcSlot1 = crc;
                    cyItems.clear();
                    postStatus("远程获取常用曲目!",false,1);
                    sendByte((byte) 22, true);
                    String szTime;
                    // Each record is an int length followed by that many bytes. A length from 1 to
                    // 256 is read as a record; 0, a negative value or anything above 256 ends the
                    // list. For example, length 5 reads 5 bytes and overwrites the fifth with a
                    // space.
                    while ((crc = readInt()) > 0 && crc <= 256) {
                        byte[] buf = new byte[crc];
                        readSocket(buf);
                        // The last byte of every record is replaced with a space before gb2312
                        // decoding, so every stored text ends in a space.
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
                }
                // The editor was cleared at the start, so committing replaces all saved entries of
                // this group with the new records and "sum".
                editor.commit();
            } else if (requestType == 2) {//获取列表
                readCommand:{
                    sendByte((byte) 19, true);
                    crc = readInt();
                    if (crc == crcSlot2) return sum;//无新数据，不更新

                    pref = getSharedPreferences("lb", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.clear();
                    crcSlot2 = crc;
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
                }
                editor.commit();
            } else if (requestType == 3) {//获取音乐文件
                readCommand:{
                    sendByte((byte) 20, true);
                    crc = readInt();
                    if (crc == crcSlot3) return sum;//无新数据，不更新

                    pref = getSharedPreferences("ym", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.clear();
                    crcSlot3 = crc;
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
                }
                editor.commit();
            } else if (requestType == 4) {//获取流程显示信息，菜单内容
                readCommand:{
                    sendByte((byte) 21, true);
                    crc = readInt();
                    if (crc == crcSlot4) return sum;//无新数据，不更新

                    pref = getSharedPreferences("zxb", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.clear();
                    crcSlot4 = crc;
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
                }
                editor.commit();
            } else if (requestType == 5) {//读取点歌台类型
                readCommand:{
                    sendByte((byte) 54, true);
                    crc = readInt();
                    if (crc == crcSlot5) return sum;//无新数据，不更新

                    pref = getSharedPreferences("page", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.clear();
                    crcSlot5 = crc;
                    pageAdapter.clear();
                    sendByte((byte) 56, true);
                    postStatus("远程获取点歌台类型信息!",false,1);
                    String szTime;
                    while ((crc = readInt()) > 0 && crc <= 256) {
                        byte[] buf = new byte[crc];
                        readSocket(buf);
                        buf[crc - 1] = 32;
                        szTime = new String(buf, "gb2312");
                        pageAdapter.add(szTime);

                        editor.putString("page" + sum, szTime);
                        sum++;
                    }
                    editor.putInt("sum", sum);
                }
                editor.commit();
            } else if (requestType == 6) {//读取点歌台歌曲，名称，签到
                readCommand:{
                    sendByte((byte) 55, true);
                    crc = readInt();
                    // Even when the song list is unchanged, the permission flag and the three
                    // counts are fetched again with 57. They are refreshed on every call, while
                    // the songs are only reloaded when the checksum changes.
                    if (crc == crcSlot6) {
                        sendByte((byte) 57, true); //获取签到数据
                        flag = (readByte() == 0) ? false : true;
                        hasPermission = flag;
                        countA = readInt();
                        countB = readInt();
                        countC = readInt();
                        return sum;//无新数据，不更新
                    }

                    pref = getSharedPreferences("dj", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.clear();
                    crcSlot6 = crc;
                    djSongs.clear();
                    postStatus("远程获取点歌台歌曲信息!",false,1);
                    // On a changed checksum, 58 returns the same flag and three counts as 57,
                    // followed by the song records.
                    sendByte((byte) 58, true);//获取签到数据
                    flag = (readByte() == 0) ? false : true;
                    hasPermission = flag;
                    countA = readInt();
                    countB = readInt();
                    countC = readInt();

                    String szTime;
                    while ((crc = readInt()) > 0 && crc <= 256) {
                        byte[] buf = new byte[crc];
                        readSocket(buf);
                        buf[crc - 1] = 32;
                        szTime = new String(buf, "gb2312");
                        djSongs.add(szTime);

                        editor.putString("dj" + sum, szTime);
                        sum++;
                    }
                    editor.putInt("sum", sum);
                }
                editor.commit();
            } else if (requestType == 7) {//读取编程模式全部播放器名称
                readCommand:{
                    sendByte((byte) 64, true);
                    crc = readInt();
                    // The type-7 checksum is kept in channelIndex rather than in a crcSlot field.
                    if (crc == channelIndex) return sum;//无新数据，不更新

                    pref = getSharedPreferences("player", MODE_PRIVATE);
                    editor = pref.edit();
                    editor.clear();
                    channelIndex = crc;
                    playerNames.clear();
                    sendByte((byte) 65, true);
                    postStatus("远程获取播放器名称!",false,1);
                    String szTime;
                    while ((crc = readInt()) > 0 && crc <= 256) {
                        byte[] buf = new byte[crc];
                        readSocket(buf);
                        buf[crc - 1] = 32;
                        szTime = new String(buf, "gb2312");
                        // This drops the trailing space written above, so player names are stored
                        // without it. A 5-byte record becomes a string of at most 4 characters.
                        szTime = szTime.substring(0, szTime.length() - 1);
                        playerNames.add(szTime);

                        editor.putString("player" + sum, szTime);
                        sum++;
                    }
                    editor.putInt("sum", sum);
                }
                // With no player names this sets menuCount to -1. On the early return above it
                // keeps its previous value.
                menuCount = playerNames.size() - 1;
                editor.commit();
            } else if (requestType == 8) {//读取延时控制等数据
                // Type 8 has no checksum and no record list. The fifteen ints arrive in a fixed
                // order and must be read in exactly this order. sum stays 0.
                sendByte((byte) 71, true);
                delayA = readInt();
                delayB = readInt();
                delayC = readInt();
                delayD = readInt();
                delayE = readInt();
                delayF = readInt();
                delayG = readInt();
                delayH = readInt();
                delayI = readInt();
                delayJ = readInt();
                commandGuard = readInt();
                delayL = readInt();
                delayM = readInt();
                delayN = readInt();
                delayO = readInt();
            }
        } catch (Exception x) {
            postStatus("严重错误",false,3);
        }
        return sum;
    }

    private void showScheduleInfo(int weekday) {
        // Viewing the schedule needs protocol 961 or later.
        if (protocolVersion < 961) {
            showMessage("铃声系统版本过低，不能查看作息表信息！", true,2);
            return;
        }
        byte b;
        if (weekday < 0 || weekday > 7) {
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. After subtracting 1, Sunday is
            // 0 and Saturday is 6. Any weekday outside 0..7 selects today.
            b = (byte) (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);//星期天为1
            if (b < 0) b = 0;
        } else b = (byte) weekday;
        Command cmd = new Command();
        cmd.type = (byte) 103;
        // The weekday is sent both as arg and as code of command 103.
        cmd.arg = cmd.code = b;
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
                        cmd.type = 0x01;
                        String szMsg = null;
                        // Mode 0 sends code 0x29 (restart the computer) and mode 1 sends 0x2a
                        // (shut down). Any other mode sends 0x49 (restart the bell software). The
                        // command is only queued here, and commandThread reports successMessage or
                        // failMessage.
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
                        cmd.successMessage = szMsg;
                        cmd.failMessage = "您没有权限进行此操作!";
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
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded, so 9:05:03 gives
        // "-9-5-3" in the name.
        String fName = "录音" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE)
                + "-" + calendar.get(Calendar.HOUR_OF_DAY) + "-" + calendar.get(Calendar.MINUTE) + "-" + calendar.get(Calendar.SECOND) + ".mp3";
        // The file is written directly into the external storage root.
        String dir = Environment.getExternalStorageDirectory() + "/";
        final File file = new File(dir + fName);
        recorder = new com.czt.mp3recorder.MP3Recorder(file);
        alertBuilder = new AlertDialog.Builder(MainActivity.this);
        alertBuilder.setTitle("MP3录音");

        startTime = System.currentTimeMillis();
        LayoutInflater dlgInflater = LayoutInflater.from(MainActivity.this);
        final LinearLayout recordSession = (LinearLayout) dlgInflater.inflate(R.layout.mp3_record_dlg, null);
        recordMessageView = (TextView) recordSession.findViewById(R.id.textViewMsg);
        final Button buttonInsert = (Button) recordSession.findViewById(R.id.button_insert);
        final Button buttonAdd = (Button) recordSession.findViewById(R.id.button_add);
        final Button buttonDelay = (Button) recordSession.findViewById(R.id.button_delay);
        // The delayed-upload button needs protocol 960 or later and is hidden below it.
        if(protocolVersion<960) buttonDelay.setVisibility(View.GONE);
        final String fileName = fName, fileDir = dir;
        alertBuilder.setView(recordSession);
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel and back both stop the recorder if it is running and delete the file, so
                // no recording is left behind or uploaded.
                if (recorder.isRecording()) recorder.stop();
                file.delete();
                // Every path that closes this dialog sets alertBuilder back to null.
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
                // The recorder is stopped before the upload thread is given the file, so no more
                // is written while it is read. Insert uploads with type 2 and Add with type 1,
                // both with no delay.
                if (recorder.isRecording()) recorder.stop();
                UploadThread thread = new UploadThread();
                thread.configure(fileDir, fileName, 2, 0);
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
                thread.configure(fileDir, fileName, 1, 0);
                thread.start();
                dialog.dismiss();
                showMessage(fileName, true,1);
                alertBuilder=null;
            }
        });
        buttonDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the upload waits for the time picker. The file is only sent from onTimeSet,
                // so dismissing the picker sends nothing and keeps the file.
                if (recorder.isRecording()) recorder.stop();
                dialog.dismiss();
                showMessage(fileName, true,1);
                alertBuilder=null;

                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY), minute = cal.get(Calendar.MINUTE);
                // The picker defaults to one minute from now. 10:59 becomes 11:00, and 23:59
                // becomes 24:00, which wraps to 0:00.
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
                        int seconds = hour * 3600 + minute * 60 + second;//设定的时间秒
                        Calendar now = Calendar.getInstance();
                        int orgSeconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
                        int type = 2;
                        // Both times are seconds since midnight and are compared within the same
                        // day. A pick more than 60 s behind now is refused. Up to 60 s behind, or
                        // less than 5 s ahead, plays at once. Later picks are delayed. Example:
                        // now 10:00:00 (36000) and pick 10:01:00 (36060) gives type 3 with 36060.
                        // Pick 09:59:30 gives type 2 with 0. At 23:59:30, picking 00:00:00 gives
                        // 86370 behind, so it is refused.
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
                        thread.configure(fileDir, fileName, type, seconds);
                        thread.start();
                        showMessage(fileName, true, 1);
                    }
                }, hour, minute, 0, true);//设置24小时
                dlg.show();
            }
        });

        // Recording starts only after all listeners are set and the dialog is shown. The first
        // timerTask tick comes one second later, measured against startTime.
        try {
            recorder.start();//开始录音
            uiHandler.postDelayed(timerTask, 1000);
        } catch (IOException e) {
            e.printStackTrace();
            // On a start failure the dialog stays open with this message instead of closing.
            recordMessageView.setText("MP3录音出现意外错误！");
            alertBuilder=null;
        }
    }

}
