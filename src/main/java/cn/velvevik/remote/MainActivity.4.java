package cn.velvevik.remote;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements NetBroadcastReceiver.NetworkChangeListener {

    static byte DEFAULT_SEED = 37;
    public static NetBroadcastReceiver.NetworkChangeListener networkListener;
    public static int protocolVersion;
    private ArrayList<ListItem> cyItems, lbItems, remoteSongs, menuItems;
    private ArrayAdapter<String> pageAdapter;
    private int crcSlot1, crcSlot2, crcSlot3, crcSlot5, crcSlot4, crcSlot6;
    private int channelIndex;
    private long endTime;
    private boolean busy2;
    private boolean flagC, flagD;
    private int loginState = 0;
    private final ArrayList<String> itemNames = new ArrayList<>();
    private String[] slots = new String[3];
    private ArrayList<String> djItems = new ArrayList<>();
    LinearLayout currentPanel = null;
    // selected item index
    private int selectedIndex = -1;
    private boolean connected = false;
    private boolean busy = false;
    /**
     * Number of sub player channels, not counting the main player.
     */
    private int menuCount = 1;
    private ArrayList<String> playerNames = new ArrayList<>();
    private String addr = "", hostName = "", hostAddress = "", itemCode = "";
    private ArrayList<User> accounts = new ArrayList<>();

    /**
     * Reloads one cached list from its own preferences file. Each file stores a count under "sum"
     * and entries under its prefix plus an index, such as "cy0" and "cy1". Returns how many
     * entries were read, or 0 when the file is empty or the selector is unknown.
     */
    private int loadSavedItems(int which) {
        String key;
        int k;
        switch (which) {
            case 1:
                cyItems.clear();
                SharedPreferences preferences = getSharedPreferences("cy", MODE_PRIVATE);
                // An empty file returns before "sum" is read, so the list stays cleared and its
                // CRC slot is left untouched.
                if (preferences.getAll().isEmpty()) {
                    return 0;
                }
                int totalCount = preferences.getInt("sum", 0);
                for (k = 0; k < totalCount; k++) {
                    key = "cy" + k;
                    ListItem listItem = new ListItem();
                    listItem.text = preferences.getString(key, "");
                    listItem.color = (-7653450);
                    Drawable drawable = getBaseContext().getResources().getDrawable(R.drawable.icon_cy);
                    listItem.icon = drawable;
                    cyItems.add(listItem);
                }
                // A file that has entries but a missing or non-positive "sum" resets the matching
                // CRC slot to 0.
                if (totalCount <= 0) {
                    crcSlot1 = 0;
                }
                break;
            case 2:
                lbItems.clear();
                preferences = getSharedPreferences("lb", MODE_PRIVATE);
                if (preferences.getAll().isEmpty()) {
                    return 0;
                }
                totalCount = preferences.getInt("sum", 0);
                for (k = 0; k < totalCount; k++) {
                    key = "lb" + k;
                    ListItem listItem = new ListItem();
                    listItem.text = preferences.getString(key, "");
                    listItem.color = (-15949789);
                    listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_lb);
                    lbItems.add(listItem);
                }
                if (totalCount <= 0) {
                    crcSlot2 = 0;
                }
                break;
            case 3:
                remoteSongs.clear();
                preferences = getSharedPreferences("ym", MODE_PRIVATE);
                if (preferences.getAll().isEmpty()) {
                    return 0;
                }
                totalCount = preferences.getInt("sum", 0);
                for (k = 0; k < totalCount; k++) {
                    key = "ym" + k;
                    ListItem listItem = new ListItem();
                    listItem.text = preferences.getString(key, "");
                    listItem.color = (-15966545);
                    listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_ym);
                    remoteSongs.add(listItem);
                }
                if (totalCount <= 0) {
                    crcSlot3 = 0;
                }
                break;
            case 4:
                //menu item
                menuItems.clear();
                // The five fixed command entries always come first, so saved entries start at
                // index 5. The selected-index handling in handleLoginResult relies on this offset.
                ListItem listItem = new ListItem();
                listItem.text = "切换星期...";
                listItem.color = -4436978;
                listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_cweek);
                menuItems.add(listItem);
                listItem = new ListItem();
                listItem.text = "调整时间...";
                //Color.rgb(0, 0, 255)
                listItem.color = -16776961;
                listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_time);
                menuItems.add(listItem);
                listItem = new ListItem();
                //Color.rgb(255, 0, 0)
                listItem.text = "暂停运行...";
                listItem.color = -65536;
                listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_stop);
                menuItems.add(listItem);
                listItem = new ListItem();
                listItem.text = "继续运行";
                listItem.color = -16742400;
                listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_run);
                menuItems.add(listItem);
                listItem = new ListItem();
                listItem.text = "查看作息表";
                listItem.color = -16742400;
                listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_see);
                menuItems.add(listItem);
                preferences = getSharedPreferences("zxb", MODE_PRIVATE);
                // When the file is empty, the fixed entries are already in the list even though 0
                // is returned.
                if (preferences.getAll().isEmpty()) {
                    return 0;
                }
                totalCount = preferences.getInt("sum", 0);
                for (k = 0; k < totalCount; k++) {
                    key = "zxb" + k;
                    listItem = new ListItem();
                    listItem.text = preferences.getString(key, "");
                    //Color.BLACK
                    listItem.color = (-16777216);
                    listItem.icon = getBaseContext().getResources().getDrawable(R.drawable.icon_zxb);
                    menuItems.add(listItem);
                }
                if (totalCount <= 0) {
                    crcSlot5 = 0;
                }
                break;
            case 5:
                //page
                preferences = getSharedPreferences("page", MODE_PRIVATE);
                if (preferences.getAll().isEmpty()) {
                    return 0;
                }
                totalCount = preferences.getInt("sum", 0);
                for (k = 0; k < totalCount; k++) {
                    key = "page" + k;
                    String tmp = preferences.getString(key, "");
                    pageAdapter.add(tmp);
                }
                if (totalCount <= 0) {
                    crcSlot4 = 0;
                }
                break;
            case 6:
                // dj items
                preferences = getSharedPreferences("dj", MODE_PRIVATE);
                if (preferences.getAll().isEmpty()) {
                    return 0;
                }
                totalCount = preferences.getInt("sum", 0);
                for (k = 0; k < totalCount; k++) {
                    key = "dj" + k;
                    String tmp = preferences.getString(key, "");
                    djItems.add(tmp);
                }
                if (totalCount <= 0) {
                    crcSlot6 = 0;
                }
                break;
            case 7:
                //player channel names
                playerNames.clear();
                preferences = getSharedPreferences("player", MODE_PRIVATE);
                if (preferences.getAll().isEmpty()) {
                    return 0;
                }
                totalCount = preferences.getInt("sum", 0);
                for (k = 0; k < totalCount; k++) {
                    key = "player" + k;
                    String tmp = preferences.getString(key, "");
                    playerNames.add(tmp);
                }
                // The first name is the main player and the rest are sub players, so three saved
                // names give menuCount 2.
                menuCount = playerNames.size() - 1;
                // Without saved names, this falls back to one main and one sub player and selects
                // channel 0.
                if (totalCount <= 0) {
                    menuCount = 1;
                    playerNames.add("主播放器");
                    playerNames.add("副播放器");
                    channelIndex = 0;
                }
                break;
            default:
                k = 0;
                break;
        }
        return k;
    }

    /*
     * Login status flags:
     * bit 0 clear: logged in, bit 2: weather info present, bit 3: sunny mode,
     * bit 4: running, bit 5: amplifier control online, bit 6: manual mode,
     * bit 7: sub player count available.
     * -1: wrong user name or password, -3: remote control not allowed at this time.
     */
    private boolean handleLoginResult(int protocolVersion) {
        // The parameter is the login status from the server and hides the static protocolVersion
        // field. The static field is always written as MainActivity.protocolVersion. Bit 0 clear
        // means success.
        if ((protocolVersion & 1) == 0) {
            String msg;
            connected = true;
            busy = false;
            if ((protocolVersion & 16) == 16)
                msg = hostName + "：已连接，运行中，";
            else
                msg = hostName + "：已连接，暂停中，";
            sendStartRecordMessage();
            if ((protocolVersion & 4) == 4) {
                if ((protocolVersion & 8) == 8) {
                    msg += "晴天模式!";
                    flagC = true;
                    postDisplayText("晴天模式");
                } else {
                    msg += "雨天模式!";
                    flagC = false;
                    postDisplayText("雨天模式");
                }
            } else msg += "无晴雨天信息!";
            postStatus(msg, true, 1);

            flagD = (protocolVersion & 0x20) == 32;
            if (flagD && ((protocolVersion & 0x40) == 64)) {
                postStatus("功放控制处于手控模式!", false, 1);
            }

            // Each request is followed at once by its read on the same connection. Reordering
            // these calls would pair replies with the wrong request.
            sendByte((byte) 0x12, true); // get protocol version
            MainActivity.protocolVersion = readInt();
            // A reply outside 0..2000 is treated as 950, which takes the older branch below.
            if (MainActivity.protocolVersion > 2000 || MainActivity.protocolVersion < 0)
                MainActivity.protocolVersion = 950;

            loadRemoteData(1);
            loadRemoteData(2);
            loadRemoteData(3);
            loadRemoteData(4);
            // Capabilities are gated by version: 960 adds data sets 5 to 7, 970 adds the selected
            // index, and 983 adds set 8 and the current info.
            if (MainActivity.protocolVersion >= 960) {
                loadRemoteData(5);
                loadRemoteData(6);
                loadRemoteData(7);
                if (MainActivity.protocolVersion >= 983) {
                    loadRemoteData(8);
                    refreshNowInfo();
                }
                if (MainActivity.protocolVersion >= 970) {
                    sendByte((byte) 0x44, true); // get selected index
                    selectedIndex = readInt();
                    // A reply of -1 or any index past the saved entries leaves every icon
                    // unchanged. The +5 skips the fixed menu entries.
                    if (selectedIndex >= 0 && selectedIndex + 5 < menuItems.size()) {
                        menuItems.get(selectedIndex + 5).icon = getBaseContext().getResources().getDrawable(R.drawable.icon_sel);
                    }
                }
            } else {
                if ((protocolVersion & 0x80) == 0x80) {
                    sendByte((byte) 0x31, true); // get player channels count
                    menuCount = readByte();
                    // menuCount counts sub players only and is kept at 1 or more.
                    if (menuCount < 1) menuCount = 1;
                    playerNames.clear();
                    playerNames.add("主播放器");
                    // With a count of 3 this builds four names: the main player plus sub players 1
                    // to 3.
                    for (int i = 1; i <= menuCount; i++) {
                        playerNames.add("副播放器" + i);
                    }
                }
                postStatus("铃声系统版本过低，请升级主程序与插件!", true, 3);
            }

            // An account is added only when all four fields match no stored entry, so repeated
            // logins do not create duplicates.
            boolean found = false;
            for (int i = 0, sum = accounts.size(); i < sum; i++) {
                if (accounts.get(i).addr.equals(addr) && accounts.get(i).itemCode.equals
                        (itemCode) && accounts.get(i).hostName.equals
                        (hostName) && accounts.get(i).hostAddress.equals(hostAddress)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                User user = new User();
                user.addr = addr;
                user.itemCode = itemCode;
                user.hostName = hostName;
                user.hostAddress = hostAddress;
                accounts.add(user);
            }
            saveSettings();
            // Keeps at least one second between endTime and the status message while loginState is
            // 0. For example, a tick of 300 ms sleeps 700 ms. An interrupt only prints the trace
            // and carries on.
            long tick = System.currentTimeMillis() - endTime;
            if (tick < 1000L && loginState == 0)
                try {
                    Thread.sleep(1000L - tick);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            sendStatusMessage(2);
            return true;
        } else {
            String msg;
            // Both -1 and -3 have bit 0 set, so they arrive here. Any other odd status returns
            // false without posting a message.
            if (protocolVersion == -1)
                msg = "用户名或密码错误！";
            else if (protocolVersion == -3)
                msg = "当前时间被管理员设为不可遥控时间，请在允许的时间段再次尝试！";
            else return false;
            postStatus(msg, true, 2);
        }
        return false;
    }

    // little-endian encoding of an int
    private static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        // The lowest byte comes first. For example, 0x12345678 gives {0x78, 0x56, 0x34, 0x12}, and
        // -1 gives four 0xFF bytes, because each step keeps only the low 8 bits after the signed
        // shift.
        for (int k = 0; k < bytes.length; k++) {
            bytes[k] = Integer.valueOf(value & 0xff).byteValue();
            value >>= 8;
        }
        return bytes;
    }
}
