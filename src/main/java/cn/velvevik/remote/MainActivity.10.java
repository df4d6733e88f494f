package cn.velvevik.remote;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NetBroadcastReceiver.NetworkChangeListener {

    static byte KEY_PAREN = 37;
    static byte DEFAULT_SEED = 40;
    static byte cmdByteR = 44;
    public static int protocolVersion;

    public static NetBroadcastReceiver.NetworkChangeListener networkListener; // 网络监听器

    private int loginState = 0;
    private final ArrayList<String> logLines = new ArrayList<>();
    private String[] slots = new String[3];
    private ArrayList<String> entries = new ArrayList<>();

    private Socket socket = null; // 远程套接字
    private boolean connected = false; // 是否已连接
    private boolean busy = false;
    private int currentTrack = 0;
    private int menuCount = 1;
    private int networkState;
    private boolean flagG = false;

    private RemoteConnection connection = null; // 连接对象
    private AlertDialog.Builder alertBuilder = null;
    private TextView recordMessageView;
    private long startTime; // 记录发送开始时间

    private MessageHandler messageHandler = new MessageHandler();
    private CommandThread commandThread = new CommandThread(); // 命令子线程
    private UploadHandler progressHandler = new UploadHandler(); // 上传进度条消息处理
    Toolbar toolbar;

    private boolean busy2;

    public class CommandThread extends Thread {

        private Command current;
        private ArrayList<Command> queue = new ArrayList<>();
        long elapsed = 0;
        boolean running = true;

        /**
         * Takes commands in FIFO order. Returns null when the queue is empty.
         */
        public Command poll() {
            if (queue.size() == 0) {
                return null;
            }
            Command command = queue.get(0);
            queue.remove(0);
            return command;
        }

        public void enqueue(Command command) {
            // Actions of 100 and up are local control steps (connect, load, disconnect), so only
            // lower actions need a live link. The check is repeated at dispatch because the link
            // can drop while a command waits in the queue.
            if (command.action < 100 && !connected) {
                postStatus("错误：未连接成功，不能发送命令！", false, 1);
                return;
            }
            queue.add(command);
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {

            // Each pass sleeps 10 ms and adds 10 to elapsed. The network check runs about once a
            // second, but only while busy is set; StatusHandler sets busy after a send failure.
            while (true) {
                try {
                    this.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                elapsed += 10;
                // Actions of 100 and up are local control steps (connect, load, disconnect), so
                // only lower actions need a live link. The check is repeated at dispatch because
                // the link can drop while a command waits in the queue.
                if (connected && busy && elapsed > 1000) { // 状态检测时间间隔1秒
                    elapsed = 0;
                    int type = NetworkUtil.getNetworkType(MainActivity.this);
                    if (type != networkState) {
                        networkState = type;
                        sendStatusMessage(0, getResources().getString(R.string.net_none_msg));
                    }
                    if (type != -1 && loginState == 2) {
                        requestRefresh();
                    }
                }

                // While paused by UploadThread, the loop still does the network check but takes
                // nothing from the queue. This leaves the socket to the upload.
                if (!running) {
                    continue;
                }
                current = poll();
                if (current == null) {
                    // On an idle pass elapsed grows by 20 in total, so 5000 is reached after about
                    // 250 idle passes.
                    elapsed += 10;
                    if (elapsed > 5000 && protocolVersion > 980
                            && connected) { // 空闲时每5秒查询一次
                        elapsed = 0;
                        if (!flagG) {
                            // The idle probe sends byte 0 and reads one reply. It only runs on
                            // protocol versions above 980 and when flagG is clear.
                            if (sendByte((byte) 0, true)) {
                                readByte();
                            }
                        }
                    }
                    continue;
                }
                elapsed = 0; // 有命令时重置计时
                if (current.action < 100 && !connected) {
                    continue;
                }

                Message msg;
                switch (current.action) {
                    case 1: // 发送功能码并读取结果
                        // Only the last write of each frame passes true. If the function code
                        // fails to send, the command is dropped and no result message is posted.
                        if (sendByte(current.code, true)) {
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 2: // 附带单字节参数
                        if (sendByte(current.code, false)) {
                            sendByte(current.subCode, true);
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 3: // 附带四字节参数
                        if (sendByte(current.code, false)) {
                            writeBytes(intToBytes(current.parameter), true);
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 4: // 附带长度和变长数据
                        if (sendByte(current.code, false)) {
                            writeBytes(intToBytes(current.param.length), false);
                            writeBytes(current.param, true);
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 5: // 附带二字节参数
                        if (sendByte(current.code, false)) {
                            // The two-byte parameter goes low byte first; 0x1234 is sent as 0x34,
                            // 0x12.
                            byte[] buffer = {(byte) current.parameter,
                                    (byte) (current.parameter >> 8)};
                            writeBytes(buffer, true);
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 6: // 附带四字节参数、长度和变长数据
                        if (sendByte(current.code, false)) {
                            writeBytes(intToBytes(current.parameter), false);
                            writeBytes(intToBytes(current.param.length), false);
                            writeBytes(current.param, true);
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 7: // 附带单字节参数，不读取结果
                        // Cases 7, 8 and 10 read no reply and post nothing to messageHandler.
                        if (sendByte(current.code, false)) {
                            sendByte(current.subCode, true);
                        }
                        continue;
                    case 8: // 附带四字节参数，不读取结果
                        if (sendByte(current.code, false)) {
                            writeBytes(intToBytes(current.parameter), true);
                        }
                        continue;
                    case 9: // 附带变长数据，不含长度
                        if (sendByte(current.code, false)) {
                            writeBytes(current.param, true);
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 10: // 只发送功能码
                        sendByte(current.code, true);
                        continue;
                    case 11: // 附带单字节长度和变长数据
                        if (sendByte(current.code, false)) {
                            // The length is cast to one byte. A param of 300 bytes would be
                            // announced as 44, so callers must keep it at 255 or below.
                            byte len = (byte) current.param.length;
                            sendByte(len, false);
                            writeBytes(current.param, true);
                            current.result = readByte();
                        } else {
                            continue;
                        }
                        msg = new Message();
                        break;
                    case 100: // 连接服务器
                        // A connect is only tried when a network is present or a login has already
                        // started. A nonzero code marks a login attempt, and a failed login leaves
                        // the connect state as it is.
                        if (networkState != -1 || loginState != 0) {
                            boolean isLog = current.code != 0;
                            boolean isConnect = connectToServer(isLog);
                            queueSend(false, null);
                            if (isConnect) {
                                sendStatusMessage(2, "");
                                Message m1 = new Message();
                                m1.arg1 = 0;
                                // arg1 0 reports a successful connect to messageHandler.
                                messageHandler.sendMessage(m1);
                                if (flagG) {
                                    sendSpeechCommand(true);
                                }
                                continue;
                            }
                            if (isLog) {
                                continue;
                            }
                        }
                        setConnectState(1);
                        continue;
                    case 101: // 加载远程数据
                        loadRemoteData(current.code);
                        continue;
                    case 102:
                        sendStopRecordMessage();
                        continue;
                    case 103: // 加载远程列表
                        String list = loadWeek(current.code);
                        Message m = new Message();
                        m.arg1 = 8;
                        m.arg2 = current.code;
                        m.obj = list;
                        messageHandler.sendMessage(m);
                        continue;
                    case 104: // 查询服务器状态
                        String text = getStatusText();
                        if (text != null) {
                            postStatus(text, true, 2);
                        }
                        continue;
                    case 105: // 断开连接
                        // Byte 0xfe is sent before the socket is closed. Track and menu counters
                        // go back to their initial values so the next connect starts fresh.
                        sendByte((byte) 0xfe, true);
                        try {
                            if (socket != null) {
                                socket.close();
                                socket = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        setConnectState(1);
                        connected = false;
                        currentTrack = 0;
                        menuCount = 1;
                        continue;
                    case 106: // 延时后刷新播放状态
                        try {
                            if (current.code > 0) {
                                // code is a byte, so the delay is at most 127 s, and zero or
                                // negative means no delay. The sleep blocks every queued command
                                // behind it.
                                sleep(current.code * 1000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        refreshNowInfo();
                        continue;
                    default:
                        continue;
                }
                // arg1 1 hands the finished command, with its result byte, to messageHandler.
                msg.arg1 = 1;
                msg.obj = current;
                messageHandler.sendMessage(msg);
            }
        }
    }

    public static class ColorListAdapter extends BaseAdapter {

        ViewHolder holder = null;
        private LayoutInflater inflater;
        private List<ListItem> items;
        private int mode;
        private int selected;

        public ColorListAdapter(Context context, List<ListItem> items, int mode, int selected) {
            inflater = LayoutInflater.from(context);
            this.items = items;
            this.mode = mode;
            this.selected = selected;
        }

        public void setSelectedPosition(int selected) {
            this.selected = selected;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            if (view == null) {
                holder = new ViewHolder();
                // mode 1 is single choice and mode 2 is multiple choice; any other value shows a
                // plain TextView. mode is fixed per adapter, so a recycled row always has the
                // layout this mode needs.
                if (mode == 1) {
                    view = inflater.inflate(R.layout.item_dialog_single_list, null);
                    holder.checkedView = (CheckedTextView) view.findViewById(android.R.id.text1);
                } else if (mode != 2) {
                    view = inflater.inflate(R.layout.item_dialog_single_list1, null);
                    holder.textView = (TextView) view.findViewById(android.R.id.text1);
                } else {
                    view = inflater.inflate(R.layout.item_dialog_multiple_list, null);
                    holder.checkedView = (CheckedTextView) view.findViewById(android.R.id.text1);
                }
                holder.colorView = (ImageView) view.findViewById(R.id.item_color_view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            ListItem item = items.get(position);
            if (mode == 1) { // 单选
                holder.checkedView.setText(item.text);
                holder.checkedView.setTextColor(item.color);
                // A selected value outside 0..count-1 leaves every row unchecked.
                holder.checkedView.setChecked(position == selected);
            } else if (mode != 2) { // 无选择框
                holder.textView.setText(item.text);
                holder.textView.setTextColor(item.color);
            } else { // 多选
                holder.checkedView.setText(item.text);
                holder.checkedView.setTextColor(item.color);
                holder.checkedView.setChecked(item.checked);
            }
            holder.colorView.setImageDrawable(items.get(position).icon);
            return view;
        }

        public final class ViewHolder {
            public ImageView colorView;
            public CheckedTextView checkedView;
            public TextView textView;
        }
    }

    public class UploadThread extends Thread {

        private String host;
        private String localPath;
        private int cmd;
        private int number;

        public void setParams(String host, String localPath, int cmd, int number) {
            this.host = host;
            this.localPath = localPath;
            this.cmd = cmd;
            this.number = number;
        }

        @Override
        public void run() {
            // Upload and the follow-up commands write to the socket directly, so the command queue
            // is paused until they finish.
            commandThread.setRunning(false); // 暂停发送命令
            if (uploadFile(host, localPath) < 0) {
                return;
            }

            switch (cmd) {
                case 1:
                    sendByte((byte) 30, true);
                    loadRemoteData(3);
                    postStatus("音乐文件上传成功，已添加到播放列表！", true, 1);
                    break;
                case 2:
                    sendByte((byte) 31, true);
                    loadRemoteData(3);
                    postStatus("音乐文件上传成功，已开始插播！", true, 1);
                    break;
                case 3:
                    // Byte 63 is followed by the four-byte item number.
                    sendByte((byte) 63, false);
                    writeBytes(intToBytes(number), true);
                    loadRemoteData(3);
                    postStatus("音乐文件上传成功，添加到临时作息项！", true, 1);
                    // On protocol 983 and later, action 106 with code 0 refreshes the playing
                    // status without delay.
                    if (protocolVersion >= 983) {
                        sendCommand(106, (byte) 0);
                    }
                    break;
                case 4:
                    sendByte((byte) 0, true);
                    loadRemoteData(3);
                    postStatus("音乐文件上传成功，仅上传不播放！", true, 1);
                    break;
                default:
                    break;
            }

            commandThread.setRunning(true); // 允许发送命令

            // 关闭进度条
            Message msg = new Message();
            msg.arg1 = 4;
            progressHandler.sendMessage(msg);
        }
    }

    // 上传进度条消息处理
    public class UploadHandler extends Handler {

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
                    // Expects an earlier arg1 1, because progressDialog is only created there.
                    progressDialog.setProgress(msg.arg2);
                    break;
                case 4:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;
                case 3:
                    showMessage((String) msg.obj, true, 1);
                    break;
                default:
                    break;
            }
        }
    }

    // 状态信息,文件发送报告
    class StatusHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Reports are only shown while a record dialog exists. arg1 0 is progress and any
            // other value is a send failure.
            if (alertBuilder != null) {
                if (msg.arg1 == 0) {
                    long now = System.currentTimeMillis();
                    // Elapsed whole seconds shown as mm:ss; 125 s becomes "02:05".
                    now = (now - startTime) / 1000;
                    String message = String.format("时间 %02d:%02d ，发送:", now / 60, now % 60);
                    message += msg.obj;
                    recordMessageView.setText(message);
                } else {
                    recordMessageView.setText("网络异常，发送数据失败！");
                    // Setting busy turns on the CommandThread network check. networkState is
                    // refreshed so the next change is measured from the current state.
                    busy = true;
                    networkState = NetworkUtil.getNetworkType(MainActivity.this);
                    sendStatusMessage(3, getResources().getString(R.string.net_error_msg));
                    if (connection != null) {
                        connection.setConnected(false);
                    }
                }
            }
            super.handleMessage(msg);
        }

    }

}
