/*
 * Keeps a user-edited list of computers to wake over the network, shows it in a list, and sends
 * Wake-on-LAN magic packets on request. The list lives in workUpList: it is loaded from
 * SharedPreferences in onCreate, shared by reference with WorkUpAdapter, and changed by the edit,
 * clear and long-press dialogs. Each of those changes sets dataChanged, and onPause writes the
 * list back only when that flag is set. A tap asks for confirmation and then starts a WakeThread,
 * which sends the UDP packet off the main thread and posts the result text to ToastHandler to be
 * shown as a toast.
 */
package cn.velvevik.remote;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class NetWorkUpActivity extends AppCompatActivity
{
    /**
     * Created as a field while the activity is constructed, so it runs on the main thread's
     * looper. WakeThread hands it its result string in msg.obj, so the toast is shown from the UI
     * thread rather than from the sending thread.
     */
    class ToastHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            NetWorkUpActivity.this. showToast((String)msg.obj, true);

            super.handleMessage(msg);
        }
    }

    /**
     * Builds and sends one wake packet per run. Its fields are fixed at construction, and each run
     * reports exactly one message, success or failure, to handler.
     */
    public class WakeThread extends Thread
    {
        String address;
        String mac;
        int port;

        WakeThread(String _address, String _mac, int _port)
        {
            address = _address;
            mac = _mac;
            port = _port;
        }

        @Override
        public void run() {
            // Starts as the failure text and is replaced by the success text only after all three
            // sends finish. Any exception in between, such as a bad address, a bad port or a short
            // MAC, leaves the failure text to be reported.
            String msg = "网络唤醒数据发送失败！";
            String macstr;
            byte[] macb;
            byte[] data;
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();

                // 6 bytes of 0xFF, the MAC repeated 16 times, then 6 zero bytes
                data = new byte[102 + 6];
                // Separators are stripped in both ASCII and full-width forms, so
                // "00:1a-2b:3c:4d:5e" becomes "001A2B3C4D5E" after uppercasing.
                macstr = mac.replace(":", "");
                macstr = macstr.replace("-", "");
                macstr = macstr.replace("：", "");
                macstr = macstr.replace("－", "");
                macstr = macstr.toUpperCase();
                // Uppercasing above is needed because hexToBytes looks digits up only in
                // "0123456789ABCDEF", so any other character left is refused. Fewer than 12 hex
                // digits leaves macb shorter than 6, so the copy below throws and the failure text
                // is reported; digits past the twelfth are ignored.
                if(!macstr.matches("[0-9A-F]*"))
                    throw new IllegalArgumentException(macstr);
                macb = hexToBytes(macstr);
                for(int i = 0; i < 6; i++)
                    data[i] = (byte)0xFF;
                // Copy i goes to bytes 6*i+6 through 6*i+11, so the 16 copies fill bytes 6 to 101:
                // the first lands at 6..11 and the last at 96..101.
                for(int i = 0; i < 16; i++)
                {
                    int mb = 6 * i + 6;
                    data[mb++] = macb[0];
                    data[mb++] = macb[1];
                    data[mb++] = macb[2];
                    data[mb++] = macb[3];
                    data[mb++] = macb[4];
                    data[mb++] = macb[5];
                }
                // Bytes 102 to 107 are the trailing six zero bytes, which makes the packet 108
                // bytes long.
                for(int i = 0; i < 6; i++)
                    data[i + 102] = 0;

                // getByName resolves a host name or parses a literal address such as
                // 255.255.255.255.
                InetAddress sendto = InetAddress.getByName(address);
                DatagramPacket packet = new DatagramPacket(data, data.length, sendto, port);
                // The same packet is sent three times on one socket; an exception from any of the
                // sends skips the success text.
                socket.send(packet);
                socket.send(packet);
                socket.send(packet);
                socket.close();

                msg = "网络唤醒数据发送成功！";
            }
            catch(Exception e)
            {

            }
            finally
            {
                // The finally block closes the socket even when building or sending the packet
                // throws.
                if(socket != null)
                    socket.close();
            }

            // A fresh Message carries the text, and posting it through handler is what moves the
            // toast onto the UI thread.
            Message message = new Message();
            message.obj = msg;
            handler.sendMessage(message);
        }
    }

    /**
     * Holds the same ArrayList object the activity edits, so changes to workUpList appear after
     * notifyDataSetChanged without any copying. Item ids are just list positions.
     */
    public class WorkUpAdapter extends BaseAdapter
    {

        ArrayList<WorkUpItem> items;
        private LayoutInflater inflater;

        public WorkUpAdapter(Context context, ArrayList<WorkUpItem> _items)
        {
            inflater = LayoutInflater.from(context);
            items = _items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        //每一次滚动屏幕的时候调用
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;

            // Rows are recycled. A new row is inflated, and its two TextViews cached in a
            // ViewHolder tag, only when there is no view to reuse; a reused row gets its holder
            // from the tag, and only its text is reset.
            if(convertView==null)
            {
                convertView = inflater.inflate(R.layout.item_onework, null);
                holder = new ViewHolder();
                holder.caption = (TextView) convertView.findViewById(R.id.caption);
                holder.macAddr = (TextView) convertView.findViewById(R.id.macaddr);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.caption.setText(items.get(position).caption);
            holder.macAddr.setText(items.get(position).mac);

            return convertView;
        }


        public final class ViewHolder{
            public TextView caption;
            public TextView macAddr;
        }
    }

    private ListView listView;
    private WorkUpAdapter adapter;

    private ArrayList<WorkUpItem> workUpList = new ArrayList<>();
    private boolean dataChanged = false;
    private Toast toast = null;

    private ToastHandler handler = new ToastHandler();

    /**
     * Each call starts a new thread, so several sends can be in flight at once, and each reports
     * its own toast.
     */
    private void sendWakeUp(String addr, String mac, int port)
    {
        WakeThread thread = new WakeThread(addr, mac, port);
        thread.start();
    }

    /**
     * One Toast object is kept and reused, so a new message replaces the text and duration of the
     * current toast instead of stacking another one.
     */
    private void showToast(String msg, boolean is_long)
    {
        if(toast == null)
            toast = Toast.makeText(getApplicationContext(), msg, is_long?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
        else
        {
            toast.setDuration(is_long ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setText(msg);
        }

        toast.show();
    }

    /**
     * Reads each pair of characters as a high and a low nibble, so "0A1B" gives {10, 27}; an odd
     * last character is dropped because the length is halved. Callers must pass uppercase hex, as
     * indexOf finds only the uppercase digits of the table.
     */
    private static byte[] hexToBytes(String hex)
    {
        char [] achar = hex.toCharArray();
        byte[] buff = new byte[hex.length() / 2];
        for(int i = 0; i < buff.length; i++)
        {
            int b = 16 * "0123456789ABCDEF".indexOf(achar[2 * i]) + "0123456789ABCDEF".indexOf(achar[i * 2 + 1]);
            buff[i] = (byte)(b & 0xFF);
        }
        return buff;
    }

    /**
     * A position inside the list edits that item in place. Any other value, such as the -1 from
     * the menu, makes a new item that is appended only when OK is pressed. Cancel leaves both the
     * list and dataChanged untouched.
     */
    private void showEditDialog(final int position)
    {
        final WorkUpItem item;
        final boolean new_add;

        if(position >= 0 && position < workUpList.size())
        {
            item = workUpList.get(position);
            new_add = false;
        }
        else
        {
            item = new WorkUpItem();
            item.inNetWork = false;
            new_add = true;
        }

        final View view = LayoutInflater.from(NetWorkUpActivity.this).inflate(R.layout.networkup, null);
        final EditText captionEdit = (EditText)view.findViewById(R.id.editCaption);
        final EditText macEdit = (EditText)view.findViewById(R.id.editMacAddr);
        final EditText addrEdit = (EditText)view.findViewById(R.id.editAddr);
        final EditText portEdit = (EditText)view.findViewById(R.id.editPort);
        final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox1);

        checkBox.setChecked(item.inNetWork);
        // In-network items broadcast to a fixed address and port, so their address and port rows
        // start hidden. The checkbox listener below toggles those rows as the user clicks.
        if(item.inNetWork)
        {
            view.findViewById(R.id.tableRow_IpAddr).setVisibility(View.GONE);
            view.findViewById(R.id.tableRow_Port).setVisibility(View.GONE);
        }
        checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean checked = checkBox.isChecked();
                view.findViewById(R.id.tableRow_IpAddr).setVisibility(checked ? View.GONE : View.VISIBLE);
                view.findViewById(R.id.tableRow_Port).setVisibility(checked ? View.GONE : View.VISIBLE);

            }
        });

        captionEdit.setText(item.caption);
        macEdit.setText(item.mac);
        addrEdit.setText(item.address);
        portEdit.setText(item.port);

        AlertDialog.Builder builder = new AlertDialog.Builder(NetWorkUpActivity.this);
        builder.setTitle(new_add ? R.string.add_workup : R.string.edit_workup);
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Fields are copied from the inputs only here, so an existing item changes only on
                // OK. The port stays a string and is parsed at send time.
                item.caption = captionEdit.getText().toString();
                item.mac = macEdit.getText().toString();
                item.address = addrEdit.getText().toString();
                item.port = portEdit.getText().toString();
                item.inNetWork = checkBox.isChecked();

                if(new_add)
                    workUpList.add(item);

                // Marking the data as changed makes the next onPause save the list.
                dataChanged = true;
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.show();
    }

    /**
     * Only the positive button clears; the list is emptied in memory and saved on the next
     * onPause.
     */
    private void showClearConfirm()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(NetWorkUpActivity.this);
        builder.setTitle("确定要清空网络唤醒列表吗?");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                workUpList.clear();
                dataChanged = true;
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.show();
    }

    /**
     * Writes the list as WorkUpSize plus five keys per index; for example, item 2 goes to
     * Caption2, UpMac2, UpAddr2, UpPort2 and InNetWork2. Keys left from an earlier, longer list
     * stay in storage but are not read back, since loading stops at WorkUpSize.
     */
    private void saveWorkUps()
    {
        if(!dataChanged)
            return;

        int size = workUpList.size();
        SharedPreferences sp = getSharedPreferences("Remote", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("WorkUpSize", size);
        for(int i = 0; i < size; i++)
        {
            WorkUpItem item = workUpList.get(i);
            editor.putString("Caption" + i, item.caption);
            editor.putString("UpMac" + i, item.mac);
            editor.putString("UpAddr" + i, item.address);
            editor.putString("UpPort" + i, item.port);
            editor.putBoolean("InNetWork" + i, item.inNetWork);
        }
        // commit writes synchronously, so the data is stored before onPause goes on.
        editor.commit();
    }

    /**
     * Reverses saveWorkUps by reading WorkUpSize entries by index. Missing values default to empty
     * strings and false, and the list is empty when nothing was saved. It clears the list first so
     * entries are not doubled.
     */
    private void loadWorkUps()
    {
        workUpList.clear();
        SharedPreferences sp = getSharedPreferences("Remote", MODE_PRIVATE);
        int size = sp.getInt("WorkUpSize", 0);
        for(int i = 0; i < size; i++)
        {
            WorkUpItem item = new WorkUpItem();
            item.caption = sp.getString("Caption" + i, "");
            item.mac = sp.getString("UpMac" + i, "");
            item.address = sp.getString("UpAddr" + i, "");
            item.port = sp.getString("UpPort" + i, "");
            item.inNetWork = sp.getBoolean("InNetWork" + i, false);

            workUpList.add(item);
        }
    }

    /**
     * On API 26 and later, asks the launcher through ShortcutManager to pin a shortcut with id
     * "networkup" that opens this activity, and does nothing if pinning is unsupported. Earlier
     * versions send the legacy INSTALL_SHORTCUT broadcast with a name, an icon and a launcher
     * intent for this activity.
     */
    private void createShortcut()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ShortcutManager shortcutManager = (ShortcutManager)getSystemService(Context.SHORTCUT_SERVICE);
            if(shortcutManager.isRequestPinShortcutSupported())
            {
                Intent shortcutInfoIntent = new Intent(this, NetWorkUpActivity.class);
                shortcutInfoIntent.setAction(Intent.ACTION_VIEW);
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, "networkup")
                        .setIcon(Icon.createWithResource(this, R.drawable.icon_boot))
                        .setShortLabel("网络唤醒")
                        .setIntent(shortcutInfoIntent)
                        .build();


                PendingIntent successCallback = PendingIntent.getBroadcast(this, 0, new Intent(this, NetWorkUpActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                shortcutManager.requestPinShortcut(shortcutInfo, successCallback.getIntentSender());

            }
        }
        else
        {
            Intent shortcutIntent = new Intent();
            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // 添加快捷方式图标
            Intent.ShortcutIconResource iconRefrence = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon_power);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRefrence);
            // 添加快捷方式名字
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "网络唤醒");
            // 设置启动应用的第一个页面
            Intent launcherIntent = new Intent();
            launcherIntent.setAction(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launcherIntent.setComponent(new ComponentName(this, NetWorkUpActivity.class));
            // 开始添加
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
            sendBroadcast(shortcutIntent);
        }
    }

    /**
     * Looks up the status_bar_height dimension id by reflection on the internal resource class,
     * then converts that id to pixels. Any failure is printed and gives 0, which leaves the
     * toolbar unpadded.
     */
    private int getStatusBarHeight()
    {
        int height = 0;
        try
        {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            height = getResources().getDimensionPixelSize(x);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_work_up);
        listView = findViewById(R.id.workup_lv);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only on API 19 and 20 is the status bar made translucent, with the toolbar padded by the
        // status bar's height so its content is not drawn under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The list must be loaded before the adapter is built, since the adapter wraps this same
        // list object.
        loadWorkUps();
        adapter = new WorkUpAdapter(this, workUpList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l)
            {
                if(position < workUpList.size())
                {
                    final WorkUpItem item = workUpList.get(position);

                    AlertDialog.Builder builder = new AlertDialog.Builder(NetWorkUpActivity.this);
                    builder.setTitle(item.caption);
                    builder.setMessage("确定要网络唤醒这台电脑吗?");
                    builder.setPositiveButton("是", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(item.inNetWork)
                                sendWakeUp("255.255.255.255", item.mac, 60008);
                            else
                            {
                                // A saved port that is not a decimal int becomes -1, which the send
                                // refuses, so the failure text is shown.
                                int port = -1;
                                try {
                                    port = Integer.parseInt(item.port);
                                } catch (NumberFormatException e) {
                                }
                                sendWakeUp(item.address, item.mac, port);
                            }
                        }
                    });
                    builder.setNegativeButton("否", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    builder.show();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l)
            {
                if(position < workUpList.size())
                {
                    final WorkUpItem item = workUpList.get(position);
                    // The option index passed to onClick matches this array: 0 edits, 1 deletes, 2
                    // moves to the top and 3 moves to the bottom.
                    String[] items = new String[] { "编辑该项", "删除该项", "移到顶部", "移到底部"};
                    ArrayAdapter<String> _adapter = new ArrayAdapter<String>(NetWorkUpActivity.this, R.layout.item_dialog_select, items);
                    AlertDialog.Builder builder = new AlertDialog.Builder(NetWorkUpActivity.this);
                    builder.setTitle(item.caption);
                    builder.setSingleChoiceItems(_adapter, -1, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case 0:
                                    showEditDialog(position);
                                    break;
                                case 1:
                                    workUpList.remove(position);
                                    dataChanged = true;
                                    adapter.notifyDataSetChanged();
                                    break;
                                // Moving removes the captured item and reinserts it. For [A, B, C]
                                // long-pressed at position 2, moving to the top gives [C, A, B],
                                // and moving to the bottom leaves the list unchanged.
                                case 2:
                                    workUpList.remove(position);
                                    workUpList.add(0, item);
                                    dataChanged = true;
                                    adapter.notifyDataSetChanged();
                                    break;
                                case 3:
                                    workUpList.remove(position);
                                    workUpList.add(item);
                                    dataChanged = true;
                                    adapter.notifyDataSetChanged();
                                    break;
                            }
                            // Choosing an option closes the chooser at once; editing opens its own
                            // dialog.
                            dialog.dismiss();

                        }
                    });
                    builder.show();
                }
                // Returning true consumes the long press, so the tap listener's wake dialog does
                // not also open.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item ids 1 to 4 are the cases handled in onOptionsItemSelected.
        menu.add(0, 1, 1, "新增").setIcon(R.drawable.button_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 2, "清空").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 3, 3, "创建桌面图标").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 4, 4, "返回").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        // The list is written to storage here, as the process may be killed after it, and only if
        // it changed.
        saveWorkUps();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        // The toolbar's up arrow and id 4 both finish the activity, which runs onPause and
        // therefore the save.
        switch (item.getItemId())
        {//通过这个id可以判断Item，这里的id就是之前onCreateOptionsMenu方法中定义的参数itemId
            case android.R.id.home://这个item的id是一个固定值android.R.id.home，所以不想添加id的话可以直接在这个case中做事件处理
            case 4:
                finish();
                break;
            case 1:
                showEditDialog(-1);
                break;
            case 2:
                showClearConfirm();
                break;
            case 3:
                createShortcut();
                break;
        }

        // Returns true for every item, so any selection counts as handled.
        return true;
    }

}
