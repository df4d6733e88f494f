/*
 * Push-to-talk screen: holding the button records audio, and releasing it adds the clip to a list
 * shared with RecorderActivity. A timer thread then uploads each waiting clip to the remote player
 * and follows it with an append-play command. Rows in the list can be played locally, stopped, or
 * uploaded by hand through a dialog that picks append, insert, timed or upload-only; that upload
 * runs on an UploadThread with a progress dialog. Both upload paths call uploadFile and pause
 * MainActivity.commandThread while they hold the Transport connection, then resume it. Background
 * threads reach the UI only through ProgressHandler messages or posts to the main looper, and
 * UiHandler, installed as Transport.handler in onCreate, shows the connection status.
 */
package cn.velvevik.remote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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

//对讲机界面
public class TalkbackActivity extends AppCompatActivity {
    /**
     * Adapter for the recordings list. Each row's play, stop and status views are stored back on
     * its Recording, so playback callbacks and upload refreshes reach the row that currently shows
     * that item.
     */
    public class RecorderAdapter extends BaseAdapter { //录音列表的适配器类
        /**
         * Holds the list given to the constructor, which in this activity is the same shared
         * recordings list.
         */
        ArrayList<Recording> items;
        private LayoutInflater inflater = null;

        public RecorderAdapter( Context context, ArrayList<Recording> data )
        {
            inflater = LayoutInflater.from(context);
            items = data;
        }

        /**
         * Walks the activity's shared recordings list rather than items. Each stopped entry is
         * released and nulled, and its row is switched back to the play button.
         */
        void stopAllPlayers()
        {
            for(int n=0; n<recordings.size(); ++n )
            {
                Recording item = recordings.get(n);
                if( item.player != null && item.player.isPlaying() )
                {
                    item.player.stop();
                    item.player.release();
                    item.player = null;

                    item.stopButton.setVisibility(View.GONE);
                    item.playButton.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Starts local playback of one recording with a fresh MediaPlayer. prepare is synchronous,
         * so a missing or unreadable file fails here with IOException; the player is then released
         * and the row buttons stay as they were. On completion the listener swaps the buttons back
         * and releases the player.
         */
        void playRecord( final Recording item )
        {
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(item.path);
                player.prepare();
                player.start();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        item.stopButton.setVisibility(View.GONE);
                        item.playButton.setVisibility(View.VISIBLE);

                        mediaPlayer.release();
                        item.player = null;
                    }
                });

                // stopAllPlayers runs before item.player is assigned, so the player just started
                // is not one it stops. Any other playing recording is stopped and released,
                // including an earlier player of this same item.
                stopAllPlayers();
                item.player = player;
                item.stopButton.setVisibility(View.VISIBLE);
                item.playButton.setVisibility(View.GONE);
            }
            catch (IOException e) {
                e.printStackTrace();
                player.release();
            }
        }

        /**
         * Stops whatever this item is playing. A null player, as after completion or before any
         * playback, makes this do nothing.
         */
        void stopRecord( Recording item )
        {
            if( item.player != null )
            {
                item.player.stop();
                item.stopButton.setVisibility(View.GONE);
                item.playButton.setVisibility(View.VISIBLE);
                item.player.release();
                item.player = null;
            }
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int i)
        {
            return items.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Binds position i to a row and reuses convertView and its ViewHolder when one is
            // given. The holder keeps only the views that stay with the row. The click listeners
            // are set again on every call, so they capture the item now shown.
            final Recording item = items.get(i);
            View v = null;
            ViewHolder holder = null;

            if( convertView==null )
            {
                v = inflater.inflate(R.layout.item_recorder, null);
                holder = new ViewHolder();
                holder.titleView = (TextView)v.findViewById(R.id.textViewTitle);
                holder.dateView = (TextView)v.findViewById(R.id.textViewDate);
                holder.timeView = (TextView)v.findViewById(R.id.textViewTime);
                // Play and stop buttons and the status text are stored on the Recording, not the
                // holder, so player callbacks and uploads can update the row of their own item.
                // They are looked up again for recycled rows because a row view can move to
                // another item.
                item.statusText = (TextView)v.findViewById(R.id.textViewStatus);
                item.playButton = (ImageButton)v.findViewById(R.id.imageButtonPlay);
                item.stopButton = (ImageButton)v.findViewById(R.id.imageButtonStop);
                holder.uploadButton = (ImageButton)v.findViewById(R.id.imageButtonUpload);
                // The status text is made visible only when a row is first inflated; recycled rows
                // keep the visibility they already had.
                item.statusText.setVisibility(View.VISIBLE);
                v.setTag(holder);
            }
            else
            {
                v = convertView;
                holder = (ViewHolder)v.getTag();
                item.playButton = (ImageButton)v.findViewById(R.id.imageButtonPlay);
                item.stopButton = (ImageButton)v.findViewById(R.id.imageButtonStop);
                item.statusText = (TextView)v.findViewById(R.id.textViewStatus);
            }

            // The buttons follow this item's own player: a player that exists but is not playing
            // shows the play button.
            if( item.player != null )
            {
                if( item.player.isPlaying() )
                {
                    item.stopButton.setVisibility(View.VISIBLE);
                    item.playButton.setVisibility(View.GONE);
                }
                else
                {
                    item.stopButton.setVisibility(View.GONE);
                    item.playButton.setVisibility(View.VISIBLE);
                }
            }
            else        //回收的行可能显示过正在播放的录音
            {
                item.stopButton.setVisibility(View.GONE);
                item.playButton.setVisibility(View.VISIBLE);
            }

            item.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playRecord(item);
                }
            });
            item.stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopRecord(item);
                }
            });
            holder.uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUploadDialog(item);
                }
            });

            holder.titleView.setText(item.name);
            holder.dateView.setText(item.date);
            holder.timeView.setText(item.duration);
            // Lets the Recording update its status row once its views are bound. The upload timer
            // also posts this call whenever the item's state changes.
            item.refresh();

            return v;
        }

        /**
         * Per-row views that stay with the row view rather than the Recording; the holder is kept
         * as the row's tag.
         */
        public final class ViewHolder{
            TextView titleView;
            TextView dateView;
            TextView timeView;
            ImageButton uploadButton;
        }
    };

    /**
     * Player names and count come from the starting Intent. They feed the options menu, menu id
     * mapping and selectPlayer.
     */
    private ArrayList<String> playerNames;
    private int playerSum;
    /**
     * Read from the Intent and passed on unchanged when opening RecorderActivity.
     */
    private boolean autoRecorder;
    /**
     * Shares RecorderActivity's static list, so clips recorded on either screen appear in both and
     * the upload timer sees all of them.
     */
    private ArrayList<Recording> recordings = RecorderActivity.recordings;
    /**
     * Drives the talk button; its getTimeText feeds the elapsed-time label while recording.
     */
    private Recorder recorder = new Recorder();
    private TextView timeText;
    private TextView titleText;
    private TextView netNoneText;
    private ImageView infoImage;
    private ImageView waitingImage;
    private Button recorderButton;
    private LinearLayout layoutInfo1;
    private LinearLayout layoutInfo2;
    private LinearLayout layoutInfo3;
    private LinearLayout netNoneLayout;
    private RecorderAdapter adapter;
    /**
     * Created with the activity on the main thread, so messages sent from upload threads are
     * handled on the UI thread.
     */
    private ProgressHandler progressHandler = new ProgressHandler();

    /**
     * Sends a local file to the server and returns a negative value when the caller must stop: -1
     * for a failed head send, a server create failure or an IOException (which also closes the
     * progress dialog), -2 for no permission, -3 for a free-user refusal. A status other than 1,
     * -1, -3 or -4 returns 0, so callers go on as if it succeeded.
     */
    private int uploadFile( String localPath, String remoteFile, boolean forRecord )
    {
        File f = new File( localPath );
        FileInputStream fis = null;
        try {
            fis = new FileInputStream( f );
            // The size sent to the server, which also serves as the percentage base, comes from
            // available() on the freshly opened stream.
            int size = fis.available();
            // The remote name is ended with a zero char and encoded as gb2312, and its byte count
            // including the terminator is sent first; for example "a.m4a" becomes 6 bytes.
            byte[] name = (remoteFile+(char)0).getBytes("gb2312");
            int nameLen = name.length;

            // The upload command byte depends on the protocol version: 29 before 1005 and 74 from
            // 1005 on.
            byte head = 29;
            if( MainActivity.protocolVersion >= 1005 )
                head = 74;

            // Only the head send is checked. A false result closes the file and returns -1 without
            // sending any handler message.
            if( !Transport.send(head, false) )
            {
                fis.close();
                return -1;
            }

            Transport.send(Transport.intToBytes(nameLen), false);
            Transport.send(name, true);

            // One status byte from the server decides the branch below; 1 means the data may
            // follow.
            byte status = Transport.readByte();

            if( status==-1 )        //文件创建失败
            {
                fis.close();

                Message msg = new Message();
                msg.arg1=3;
                msg.obj = "服务端文件创建失败,上传失败!";
                progressHandler.sendMessage(msg);
                return -1;
            }
            else if( status==-3 )        //没有权限进行该操作
            {
                fis.close();

                Message msg = new Message();
                msg.arg1=3;
                msg.obj = "您没有权限进行此操作!";
                progressHandler.sendMessage(msg);
                return -2;
            }
            else if( status==-4 )        //免费用户不能进行该操作
            {
                fis.close();

                Message msg=new Message();
                msg.arg1=3;
                msg.obj="免费用户不能进行该操作!";
                progressHandler.sendMessage(msg);
                return -3;
            }
            else if( status!=1 )
            {
                fis.close();
                return 0;
            }

            // From 1005 the server says how many blocks may go before it sends an acknowledgement.
            // Before 1005 no acknowledgement is read at all, so the default only fills the
            // variable.
            int chunkLimit = 10000000;
            if( MainActivity.protocolVersion >= 1005 )
                chunkLimit = Transport.readInt();

            int blockSize = 1000;
            if( MainActivity.protocolVersion >= 1005 )
                blockSize = 1024;

            Message msg1 = new Message();
            msg1.arg1=1;
            // Only manual uploads open the progress dialog; automatic uploads send no dialog or
            // progress messages.
            if( forRecord )
                progressHandler.sendMessage(msg1);

            Transport.send(Transport.intToBytes(size), true);         // 长度

            byte [] chunk = new byte[blockSize];
            int readSum = 0;
            // pos counts blocks from 1, so with a limit of 4 the acknowledgement byte is read
            // after blocks 4, 8, 12 and so on.
            int pos = 1;

            while( true )
            {
                // At end of file read returns -1 and the loop stops. An empty file therefore sends
                // size 0, no blocks and no progress message.
                int x = fis.read(chunk, 0, blockSize);
                if( x<=0 )
                    break;

                // From 1005 each block is preceded by its length. Only the last block can be
                // short: a 2500-byte file at 1024 gives 1024, 1024 and 452.
                if( MainActivity.protocolVersion >= 1005 )
                    Transport.send(Transport.intToBytes(x), false);

                // A failed block send becomes an IOException, so the catch below closes the file
                // and dismisses the dialog.
                if( !Transport.send(chunk, x, true) )
                    throw new IOException("send failed");

                //每达到指定大小就接收确认包
                if( MainActivity.protocolVersion >= 1005 && pos%chunkLimit == 0 )
                    Transport.readByte();
                pos++;

                readSum += x;

                if (forRecord)
                {
                    Message msg2 = new Message();
                    msg2.arg1=2;
                    // Percent done, e.g. 2048 of 4096 bytes gives 50, worked out in long so that
                    // files above about 21 MB don't overflow.
                    msg2.arg2=(int)((long)readSum * 100 / size);
                    progressHandler.sendMessage(msg2);
                }
            }

            //1005及以上的版本，发送0表示发送完毕
            if( MainActivity.protocolVersion >= 1005 )
                Transport.send(Transport.intToBytes(0), false);

            // Success path: the dialog is left open here; the caller decides when it is dismissed.
            fis.close();
            return 0;
        }
        catch ( IOException e ) {
            e.printStackTrace();
            //关闭文件和进度框,按失败返回
            try {
                if( fis != null )
                    fis.close();
            }
            catch ( IOException e2 ) {
                e2.printStackTrace();
            }
            // arg1 4 dismisses a dialog only if one exists, so automatic uploads that never opened
            // one are unaffected.
            Message msg = new Message();
            msg.arg1 = 4;
            progressHandler.sendMessage(msg);
        }
        // Reached only after the catch above.
        return -1;
    }

    /**
     * Converts pixels to dp with the system display density; for example, 300 px at density 3.0 is
     * 100 dp.
     */
    public float pxToDp( float px )
    {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return px/density;
    }

    /**
     * Carries one manual upload. configure must be called before start, because run reads the
     * fields it sets.
     */
    public class UploadThread extends Thread {
        private String sourcePath;
        private String fileName;
        /**
         * uploadType runs from 1 to 4; offsetSeconds is used only by type 3.
         */
        private int uploadType,offsetSeconds;

        public void configure( String srcPath, String destFileName, int type, int offsetSeconds ) {
            sourcePath = srcPath;
            fileName = destFileName;
            uploadType = type;
            this.offsetSeconds = offsetSeconds;
        }

        /**
         * Runs off the UI thread. uploadFile failures resume the command queue and return before
         * the play command. The dialog is told to close (arg1 4) on the success path, or by
         * uploadFile itself after an IOException.
         */
        @Override
        public void run() {
            MainActivity.commandThread.setRunning(false);
            if( uploadFile(sourcePath, fileName, true) < 0 )
            {
                MainActivity.commandThread.setRunning(true);
                return;
            }

            // Upload types from the dialog map to command bytes: 1 append (30), 2 insert (31), 3
            // timed (63 followed by the time in seconds), 4 upload only (0).
            switch ( uploadType ) {
                case 1: //追加
                    Transport.send((byte) 30, true);
                    break;

                case 2: //插入
                    Transport.send((byte) 31, true);
                    break;

                case 3: //定时
                    Transport.send((byte) 63, false);
                    Transport.send(Transport.intToBytes(offsetSeconds), true);
                    break;

                case 4: //仅上传
                    Transport.send((byte) 0, true);
                    break;
            }
            MainActivity.commandThread.setRunning(true);

            Message msg = new Message();
            msg.arg1 = 4;
            progressHandler.sendMessage(msg);
        }
    };

    //显示上传进度和提示信息
    private class ProgressHandler extends Handler {
        /**
         * Created by message 1. Message 2 expects message 1 to have arrived first.
         */
        ProgressDialog dialog;

        @Override
        public void handleMessage(Message msg) {
            // arg1 picks the action: 1 opens a non-cancelable horizontal progress dialog, 2 sets
            // its progress to arg2 percent, 3 shows obj as a long toast, and 4 dismisses the
            // dialog if there is one.
            switch( msg.arg1 )
            {
                case 1:
                    dialog = new ProgressDialog(TalkbackActivity.this);
                    dialog.setCancelable(false);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setMessage("文件正在上传中...");
                    dialog.show();
                    break;
                case 2:
                    dialog.setProgress(msg.arg2);
                    break;
                case 3:
                    showToast((String)msg.obj, true);
                    break;
                case 4:
                    if( dialog != null )
                        dialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Builds the manual upload dialog for one recording. OK only starts an UploadThread, so the
     * network work stays off the UI thread. The remote file name is the recording name plus
     * ".m4a".
     */
    private void showUploadDialog( final Recording item )
    {
        LayoutInflater from = LayoutInflater.from(this);
        View view = from.inflate(R.layout.dlg_music_upload, null);

        RadioButton radioButtonAppend = (RadioButton)view.findViewById(R.id.radioButtonAppend);
        RadioButton radioButtonInsert = (RadioButton)view.findViewById(R.id.radioButtonInsert);
        RadioButton radioButtonOnlyUp = (RadioButton)view.findViewById(R.id.radioButtonOnlyUp);
        RadioButton radioButtonTime = (RadioButton)view.findViewById(R.id.radioButtonTime);
        final LinearLayout layoutTime = (LinearLayout)view.findViewById(R.id.layoutTime);
        final TimePicker timePicker = (TimePicker)view.findViewById(R.id.timePicker1);

        // Append is preselected, and the time layout is shown only while the timed option is the
        // one last clicked.
        radioButtonAppend.setChecked(true);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override public void onClick(View v) { layoutTime.setVisibility(View.GONE); }
        };
        radioButtonAppend.setOnClickListener(listener);
        radioButtonInsert.setOnClickListener(listener);
        radioButtonOnlyUp.setOnClickListener(listener);
        radioButtonTime.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { layoutTime.setVisibility(View.VISIBLE); }
        });

        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.bt_upload_record);
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checks run in order, so a later checked button overrides the default of
                // append. With only a timed upload, offsetSeconds counts the picked time in
                // seconds, e.g. 1 h 2 min 3 s gives 3723.
                int uploadType = 1;
                if (radioButtonInsert.isChecked()) uploadType = 2;
                if (radioButtonOnlyUp.isChecked()) uploadType = 4;

                int offsetSeconds = 0;
                if (radioButtonTime.isChecked()) {
                    uploadType = 3;

                    int h = timePicker.getCurrentHour();
                    int m = timePicker.getCurrentMinute();
                    int s = timePicker.getCurrentSeconds();
                    offsetSeconds = h * 3600 + m * 60 + s;
                }

                UploadThread thread = new UploadThread();
                thread.configure(item.path, item.name + ".m4a", uploadType, offsetSeconds);
                thread.start();
            }
        });
        // Cancel only closes the dialog.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Shows a centred toast. getView can return null for text toasts on newer platform versions,
     * so the layout params are applied only when a view exists.
     */
    private void showToast( String msg, boolean longTime ) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, longTime ? Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 17.0f);
        if( toast.getView() != null )
            toast.getView().setLayoutParams(params);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Stays non-null once started, which keeps later scheduleUpload calls from creating a second
     * timer.
     */
    private Timer uploadTimer=null;
    /**
     * True while a task body is running; it is read by scheduleUpload and cleared on every exit of
     * the body.
     */
    private boolean scheduling = false;
    /**
     * Polls every 100 ms after the first delay, until the screen is destroyed. Only the first call
     * starts the timer, and the scheduling flag makes calls return early while a task body is
     * running, so two passes never upload at once.
     */
    private void scheduleUpload( int delay )
    {
        if( scheduling || uploadTimer != null )
            return;

        uploadTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Recording states: 0 waiting, 1 uploading, 2 done, 3 failed. Only state 0 entries
                // are picked up, one at a time, in list order.
                scheduling = true;
                boolean uploading = false;
                //如果有正在上传的任务，就不开始新的上传
                for( int n=0; n<recordings.size(); ++n )
                {
                    final Recording item = recordings.get(n);
                    if( item.state == 1 )       //上传中
                    {
                        scheduleUpload(1000);
                        uploading = true;
                        break;
                    }
                }

                //列举所有录音,找到可以上传的任务
                if( !uploading )
                {
                    // There is no break here, so one pass can upload several waiting entries one
                    // after another.
                    for( int n=0; n<recordings.size(); ++n )
                    {
                        final Recording item = recordings.get(n);
                        if( item.state == 0 )       //等待上传
                        {
                            //开始上传
                            item.state = 1;
                            // The refresh is posted to the main looper because this code runs on
                            // the Timer thread and row views belong to the UI thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() { item.refresh(); } });

                            // The command queue is paused while the upload owns the connection,
                            // and resumed after the play command is sent or when the upload fails.
                            MainActivity.commandThread.setRunning(false);
                            if( uploadFile(item.path, item.name + ".m4a", false) < 0 )
                            {
                                item.state = 3;     //上传失败
                                new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() { item.refresh(); } });

                                MainActivity.commandThread.setRunning(true);
                                scheduling = false;
                                // A failure ends the whole pass, and any remaining waiting entries
                                // are tried on a later tick.
                                return;
                            }

                            //按追加方式播放
                            Transport.send((byte) 30,true);

                            item.state = 2;     //上传完成
                            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() { item.refresh(); } });

                            MainActivity.commandThread.setRunning(true);
                        }
                    }
                }

                scheduling = false;
            }
        };
        // The first run comes after delay ms, then runs repeat every 100 ms on the timer's own
        // thread.
        uploadTimer.schedule(task, delay, 100);
    }

    /**
     * Queues a player-switch command (action 7, code 50, index as subCode) only when index differs
     * from MainActivity.currentTrack, then records the new index. The toast still shows when
     * nothing changed, as long as a name exists for index.
     */
    private void selectPlayer( int index )
    {
        if( MainActivity.currentTrack != index )
        {
            Command cmd = new Command();
            cmd.action = 7;
            cmd.code = 50;
            // index is narrowed to a byte, so values above 127 become negative.
            cmd.subCode = (byte)index;
            MainActivity.commandThread.enqueue(cmd);

            MainActivity.currentTrack = index;
        }

        if( index < playerNames.size() )
            showToast(playerNames.get(index)+"设置为当前远程播放器", true);
    }

    /**
     * Called from the timer thread; the label change is posted to the main looper because views
     * may only be touched there.
     */
    private void updateTime()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                timeText.setText(recorder.getTimeText(true));
            }
        });
    }

    private Timer timeTimer=null;
    /**
     * Updates the time label every 100 ms, starting after 10 ms. Each call makes a new Timer and
     * stores it in timeTimer, which is the one stopTimer cancels.
     */
    private void startTimer()
    {
        timeTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                updateTime();
            }
        };
        timeTimer.schedule(task, 10, 100);
    }

    /**
     * Does nothing when no timer is running; onStop relies on that.
     */
    private void stopTimer()
    {
        if( timeTimer != null ){
            timeTimer.cancel();
            timeTimer = null;
        }
    }

    /**
     * Reacts only to arg1 13, which carries connection status from Transport: obj is the banner
     * text and arg2 picks how it looks.
     */
    public class UiHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            if( msg.arg1 == 13 )
            {
                netNoneText.setText((String)msg.obj);
                switch( msg.arg2 )
                {
                    // On a network error the banner shows only while Transport.connectState is -1.
                    case 0: //网络错误
                        waitingImage.setVisibility(View.GONE);
                        infoImage.setVisibility(View.VISIBLE);
                        netNoneLayout.setVisibility( Transport.connectState==-1 ? View.VISIBLE:View.GONE);
                        break;
                    case 1: //正在连接
                        waitingImage.setVisibility(View.VISIBLE);
                        infoImage.setVisibility(View.GONE);
                        // The waiting image's drawable must be an AnimationDrawable for this cast
                        // to work.
                        AnimationDrawable anim = (AnimationDrawable)waitingImage.getDrawable();
                        anim.start();
                        netNoneLayout.setVisibility(View.VISIBLE);
                        break;
                    case 2: //连接完成
                        AnimationDrawable anim2 = (AnimationDrawable)waitingImage.getDrawable();
                        anim2.stop();
                        netNoneLayout.setVisibility(View.GONE);
                        break;
                    case 3:
                        waitingImage.setVisibility(View.GONE);
                        infoImage.setVisibility(View.VISIBLE);
                        netNoneLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    private UiHandler uiHandler = new UiHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Points Transport at this screen, so its status messages land in uiHandler and it uses
        // this activity as its context.
        Transport.context = this;
        Transport.handler = uiHandler;

        setContentView(R.layout.activity_talkback);

        //获取主界面传过来的播放器列表、播放器数量等信息
        Intent i = getIntent();
        playerNames = i.getStringArrayListExtra("PlayerName");
        playerSum = i.getIntExtra("PlayerSum",0);
        autoRecorder = i.getBooleanExtra("AutoRecorder",true);

        MainActivity.recorderActive = true;

        ListView listView = (ListView) findViewById(R.id.recorder_lv);

        layoutInfo1 = (LinearLayout)findViewById(R.id.layoutInfo1);
        layoutInfo2 = (LinearLayout)findViewById(R.id.layoutInfo2);
        layoutInfo3 = (LinearLayout)findViewById(R.id.layoutInfo3);
        netNoneLayout = (LinearLayout)findViewById(R.id.layout_net_none);
        titleText = (TextView)findViewById(R.id.textViewTitle);
        timeText = (TextView)findViewById(R.id.textViewTime);
        netNoneText = (TextView)findViewById(R.id.textView_net_none);
        infoImage = (ImageView) findViewById(R.id.imageView_info);
        waitingImage = (ImageView) findViewById(R.id.imageView_waiting);

        // When recordings already exist, the list panel (layoutInfo3) replaces the two other info
        // panels.
        if( recordings.size() > 0 )
        {
            layoutInfo1.setVisibility(View.GONE);
            layoutInfo2.setVisibility(View.GONE);
            layoutInfo3.setVisibility(View.VISIBLE);
        }

        //设置返回键
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null )
            actionBar.setDisplayHomeAsUpEnabled(true);

        adapter = new RecorderAdapter(this, recordings);
        listView.setAdapter(adapter);

        recorderButton = (Button)findViewById(R.id.recorderButton);
        // Hold to talk: downY keeps the press position so that release can detect an upward slide.
        recorderButton.setOnTouchListener(new View.OnTouchListener() {
            float downY;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch( motionEvent.getAction() )
                {
                    case MotionEvent.ACTION_DOWN:
                        downY = motionEvent.getY();

                        // The name is numbered from the list size; with 3 existing clips it
                        // becomes "录音04".
                        String name = String.format("录音%02d",recordings.size()+1);
                        // start returns null on success or an error text to show. The button
                        // background changes either way.
                        String errStr = recorder.start(Environment.getExternalStorageDirectory().toString(),name,0);
                        if( errStr == null )
                        {
                            titleText.setText("录音中");
                            layoutInfo1.setVisibility(View.GONE);
                            layoutInfo2.setVisibility(View.VISIBLE);
                            layoutInfo3.setVisibility(View.GONE);
                            startTimer();
                        }
                        else
                        {
                            showToast(errStr, true);
                        }

                        recorderButton.setBackgroundResource(R.drawable.talkback_pressed);
                        return true;

                    case MotionEvent.ACTION_UP:
                        // An upward slide of more than 100 dp cancels. At density 3.0, a press at
                        // y 900 and release at y 500 is 400 px, about 133 dp, so the clip is
                        // dropped. A downward slide gives a negative value and never cancels.
                        boolean passed = (pxToDp(downY - motionEvent.getY()) > 100.0f);

                        // The panels and list change only when stop reports that a recording was
                        // running.
                        if( recorder.stop() ) {
                            stopTimer();
                            layoutInfo1.setVisibility(View.GONE);
                            layoutInfo2.setVisibility(View.GONE);
                            layoutInfo3.setVisibility(View.VISIBLE);

                            if( passed )
                                showToast("对讲已经取消。", true);
                            else
                            {
                                recordings.add(recorder.getRecording());
                                adapter.notifyDataSetChanged();
                                // Each kept clip calls scheduleUpload: the first call starts the
                                // polling timer and later calls return early.
                                scheduleUpload(100);
                            }
                        }

                        recorderButton.setBackgroundResource(R.drawable.talkback_normal);
                        return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, 1, "录音模式")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, 2, 2, "返回主页")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Player n gets menu id n+3, for n from 0 up to and including playerSum; any n without a
        // name in playerNames is skipped.
        for (int n = 0; n <= playerSum; n++)
        {
            if( n >= playerNames.size() )
                continue;
            menu.add(Menu.NONE, n+3, n+3, playerNames.get(n))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further polling; a pass that is already running still finishes.
        if( uploadTimer != null )
            uploadTimer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through goBack, which opens MainActivity and finishes this screen, and is not
        // passed to the default handling.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        switch( id )
        {
            case 1:
                Intent i = new Intent(TalkbackActivity.this, RecorderActivity.class);
                i.putStringArrayListExtra("PlayerName",playerNames);
                i.putExtra("PlayerSum",playerSum);
                i.putExtra("AutoRecorder",autoRecorder);
                startActivity(i);
                return true;

            case 2:
            // The toolbar's up arrow, enabled in onCreate, behaves like the "return home" entry.
            case android.R.id.home:
                goBack();
                return true;

            default:
                // Player ids map back to indexes; with playerSum 2, ids 3, 4 and 5 select players
                // 0, 1 and 2.
                if( id >= 3 && id < playerSum+4 )
                    selectPlayer(id-3);
                return true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds the rows so they show the shared list as it is now after the screen comes back.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends any recording still running, and its clock, when the screen leaves the foreground.
        recorder.stop();
        stopTimer();
    }

    private void goBack() {
        // Starts MainActivity and finishes this activity, so this screen does not stay on the back
        // stack.
        Intent i = new Intent(TalkbackActivity.this, MainActivity.class);
        startActivity(i);
        finish();
    }
}
