/*
 * Lets the user browse external storage for audio files and hands the choice back to the calling
 * screen as an activity result. loadDirectory fills the FileAdapter with a parent entry,
 * subfolders and files with known audio extensions. Each navigation path, whether a list tap or
 * the back key, sets the static currentDir first and puts it back if the load fails. The toolbar
 * buttons and the time picker close the screen through returnResult, which sends the adapter's
 * selected name and path with a mode number and a time. Tapping a single audio file returns only
 * its full path.
 */
package cn.velvevik.remote;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OpenFileActivity extends AppCompatActivity {
	
	private static final String rootPath = getExternalRoot()+"/";
	/**
	 * Static, so the last browsed folder carries over to the next time this screen opens, unless
	 * it can no longer be listed.
	 */
	private static File currentDir = new File(rootPath);
	private FileAdapter fileAdapter;
	private LinearLayout toolbarLayout;
	
	
	/**
	 * Returns the primary external storage directory path, or null when the storage state is
	 * anything other than mounted.
	 */
	private static String getExternalRoot(){
        String SDCardRoot = null;
        if(Environment.getExternalStorageState()
        				 .equals(Environment.MEDIA_MOUNTED)){
            SDCardRoot = Environment.getExternalStorageDirectory().toString();
        }
        return SDCardRoot;
	}
	
	/**
	 * Builds the list for dir, but labels the adapter with currentDir, so callers must assign
	 * currentDir before calling. Item types are 0 for the parent entry, 1 for folders and 2 for
	 * audio files. Returns false when listing throws, for instance when listFiles gives null for
	 * an unreadable folder; by then returnResult(0, 0) has already finished the activity.
	 */
	private boolean loadDirectory(File dir){
		List<ListItem> items = new ArrayList<ListItem>();
		
        try{
	        // The root has no parent, so it gets no ".." entry.
	        if (!dir.getPath().equals("/")){
	        	ListItem li0 = new ListItem();
	        	li0.name = "..";
	        	li0.type = 0;
	            li0.detail = "上一级";
	            li0.checked = false;
	            items.add(li0);
	        }
	        
	        for (File file : dir.listFiles()){
	        	if (file.isDirectory()){
					ListItem li = new ListItem();
					li.name = file.getName();
					li.type = 1;
					li.detail = "目录";
					li.checked = false;
					items.add(li);
				}else{
					// The extension check ignores case, and files with any other extension are
					// left out of the list entirely.
					String lowerName = file.getName().toLowerCase();
					if (lowerName.endsWith(".mp3") || 
						lowerName.endsWith(".wav") || 
						lowerName.endsWith(".wma") ||
						lowerName.endsWith(".mid") ||
						lowerName.endsWith(".m4a") ||
						lowerName.endsWith(".flac")||
						lowerName.endsWith(".ape") ||
						lowerName.endsWith(".aac")){
						ListItem li = new ListItem();
						li.name = file.getName();
						li.type = 2;
						li.detail = formatSize((float)file.length());
						li.checked = false;
						items.add(li);
					}
				}
	        }
	        
	        // The adapter is replaced only after the whole listing succeeded, so a failed load
	        // leaves the old entries in place.
	        fileAdapter.setCurrentPath(currentDir.getPath());
	        setTitle(fileAdapter.getTitle());
	        fileAdapter.clear();
	        fileAdapter.addItems(items);
	        fileAdapter.sortItems();
	        fileAdapter.notifyDataSetChanged();
	        // Any bar shown for the previous folder is hidden after each reload.
	        if (toolbarLayout.getVisibility() == View.VISIBLE)
	        	toolbarLayout.setVisibility(View.GONE);
	        return true;
        }catch (Exception e){
        	returnResult(0, 0);
        	return false;
        }
	}
	
	/**
	 * Picks the largest unit the size reaches: 500 gives "500 B", 1536 gives "1.50 KB" and 3145728
	 * gives "3.00 MB".
	 */
	private String formatSize(float fileSize){
		if(fileSize < 1024)
			return String.format("%d B", (int)fileSize);
		else if (fileSize < 1024*1024)
			return String.format("%.2f KB", fileSize/1024);
		else if (fileSize < 1024*1024*1024)
			return String.format("%.2f MB", fileSize/1024/1024);
		else 
			return String.format("%.2f GB", fileSize/1024/1024/1024);
	}
	
	/**
	 * Sets the result for MainActivity and closes. flag is 0 from the back and cancel paths, 1, 2
	 * or 4 from the three buttons and 3 from a future time; time is seconds since midnight and is
	 * nonzero only with flag 3.
	 */
	private void returnResult(int flag, int time){
    	Intent intent = new Intent(OpenFileActivity.this, MainActivity.class);
    	intent.putExtra("FileName", fileAdapter.getSelectedName());
    	intent.putExtra("FilePath", fileAdapter.getSelectedPath());
    	intent.putExtra("Mode", flag);
    	intent.putExtra("Time", time);
    	setResult(RESULT_OK, intent);
    	finish();
	}
	
    /**
     * Reads the hidden status bar height resource through reflection; any failure is logged and
     * yields 0, which leaves the toolbar unpadded.
     */
    private int getStatusBarHeight(){
    	int result = 0;
        try {   
        	Class<?> cls = Class.forName("com.android.internal.R$dimen");
        	Object obj = cls.newInstance();
        	Field field = cls.getField("status_bar_height");
        	int x = Integer.parseInt(field.get(obj).toString());
        	result = getResources().getDimensionPixelSize(x);
        } catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.open_file);
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // On KitKat only, the status bar is made translucent, so the toolbar is padded down by its
        // height to stay below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            		Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
		}
	       
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        toolbarLayout = (LinearLayout)findViewById(R.id.linearLayout_Toolbar);
        Button btnAdd = (Button)findViewById(R.id.add_button);
        Button btnInsert = (Button)findViewById(R.id.ins_button);
        Button btnTime = (Button)findViewById(R.id.time_button);
        Button btnOnlyUp = (Button)findViewById(R.id.onlyup_button);
        ListView lView = (ListView)findViewById(R.id.of_lv);
        
        // The timed action is hidden for protocol versions below this value.
        if (MainActivity.protocolVersion < 0x03c0)
        	btnTime.setVisibility(View.GONE);
        
        fileAdapter = new FileAdapter(OpenFileActivity.this);
		fileAdapter.bindToolbar(toolbarLayout);
        
        btnAdd.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				returnResult(1, 0);
			}
        });
        
        btnInsert.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				returnResult(2, 0);
			}
        });
        
        btnOnlyUp.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				returnResult(4, 0);
			}
        });
        
        btnTime.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				int h, m;
				// The picker opens one minute ahead of now; for example 23:59 becomes 24:00 and
				// then wraps to 00:00.
				final Calendar ca = Calendar.getInstance();
				h = ca.get(Calendar.HOUR_OF_DAY);
				m = ca.get(Calendar.MINUTE) + 1; //加上1分钟，防止设定过于临近
				if(m >= 60){ //分钟达到60时，小时进1
					h++;
					m = 0;
				}
				if(h > 23){ //小时大于23时，小时为0
					h = 0;
				}
				
				TimePickerDialog dlg1 = new TimePickerDialog(OpenFileActivity.this, 
										new TimePickerDialog.TimeSetListener(){
					@Override
					public void onTimeSet(TimePicker timePicker, 
											int h, int m, int s){
						int ts, nts;
						
						// Both times are seconds since midnight with no date, so a target after
						// midnight counts as earlier: picking 00:10 at 23:55 is rejected.
						ts = h * 3600 + m * 60 + s;
						final Calendar ca = Calendar.getInstance();
						nts = ca.get(Calendar.HOUR_OF_DAY) * 3600 + 
								ca.get(Calendar.MINUTE)*60 + 
								ca.get(Calendar.SECOND);
						
						// Up to 60 seconds in the past is tolerated, which covers the time spent
						// in the picker.
						if (nts - ts > 60){
							Toast.makeText(OpenFileActivity.this, 
											"设定的时间早于当前时间，操作无效!", 
											Toast.LENGTH_LONG)
								 .show();
						}else{
							// Targets less than 5 seconds ahead, including tolerated past ones,
							// act like the insert button with mode 2; otherwise mode 3 carries the
							// target. At 10:00:00 (36000), picking 10:00:30 gives ts 36030 and
							// mode 3, while picking 09:59:30 gives mode 2.
							if (ts - nts < 5){
								returnResult(2, 0);
							}else {
								returnResult(3, ts);
							}
						}
					}
				}, h, m, 0, true);
				
				dlg1.show();
			}
        });
        
        final AdapterView.OnItemClickListener fileItemListener = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int itemId, long rowid) {
				// rowid is used as the adapter position.
				int type = fileAdapter.getType((int)rowid);
				if (type == 0 || type == 1){
					String name = fileAdapter.getListItem((int)rowid).name;
					String path = currentDir.getPath();
					String newPath;
					// ".." climbs to the parent; a folder name is appended to the current path
					// with a trailing slash.
					if(name.equals("..")){
						newPath = currentDir.getParent();
					}else{
						newPath = path + "/" + name + "/";
					}
		            currentDir = new File(newPath);
		            // The previous folder is restored, so the static field keeps only a folder
		            // that was last listed successfully.
		            if(!loadDirectory(currentDir))
		            	currentDir = new File(path);
				}else {
					// A file tap returns only the full path under "filename", without the Mode,
					// FileName or FilePath extras that returnResult sends.
					Bundle bundle = new Bundle();
		            bundle.putString("filename",  
		            		currentDir.getPath() + "/" + fileAdapter.getListItem((int)rowid).name);

		            Intent intent = new Intent( );
		            intent.putExtras(bundle);
		            setResult(RESULT_OK, intent);
		            finish();
				}
			}
        };
        // The first load happens before the adapter is attached, so the list starts filled. If the
        // folder kept from last time can no longer be listed, the next open starts at the root.
        if(!loadDirectory(currentDir))
        	currentDir = new File(rootPath);
        lView.setOnItemClickListener(fileItemListener);
        lView.setAdapter(fileAdapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		//创建菜单
		menu.add(0, 0, 0, "返回");
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs one folder until the root; at "/" the default handling runs, so getParent is
		// never called there.
		if((keyCode == KeyEvent.KEYCODE_BACK)&&(!currentDir.getPath().equals("/"))){
			String path = currentDir.getPath();
         	currentDir = new File(currentDir.getParent());
			if (!loadDirectory(currentDir))
				currentDir = new File(path);
			return true;
        }else{
  	        return super.onKeyDown(keyCode, event);
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
        // Both the up arrow and the menu item return with mode 0.
        switch(item.getItemId()){
        case android.R.id.home:
        	returnResult(0, 0);
        	break;
		case 0x00000000:
			//返回
			returnResult(0, 0);
			break;
		default:
			break;
		}
        return true;
	}
	
}
