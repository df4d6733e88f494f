/*
 * Edits settings handed over by MainActivity through intent extras and returns the edited values
 * in a result intent. onCreate reads the two voice mode indices, the switch flag and the power
 * string, and shows each mode as a label. Tapping a mode row opens a single-choice dialog that
 * updates that field and its label at once. Nothing is sent back until saveAndFinish, which the
 * back key and the up arrow both call; it reads the switch and text box and finishes with
 * RESULT_OK.
 */
package cn.velvevik.remote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SetupActivity extends AppCompatActivity {
	
	private EditText editPower;
	private Switch btSwitch;
	private TextView text3g;
	private TextView textWifi;
	private ArrayAdapter<String> modeAdapter;
	/**
	 * Backing list for modeAdapter; its order matches the mode numbers used by setModeLabel, so a
	 * dialog position is stored directly as the mode.
	 */
	private final ArrayList<String> modeNames = new ArrayList<String>();
	/**
	 * Mode indices run from 0 to 2, and changes stay in these fields until saveAndFinish.
	 */
	private int mode3G;
	private int modeWifi;
	private boolean btBottom;
	private String powerString;
	private LinearLayout layout3G;
	private LinearLayout layoutWifi;
	
	/**
	 * Maps a mode index to its label; any value outside 0 to 2 shows the 8kHz label, while the
	 * field keeps the stored number.
	 */
	private void setModeLabel(TextView view, int mode){
    	switch(mode){
    	case 0:
    		view.setText("8kHz省流量");
    		break;
    	case 1:
    		view.setText("16kHz均衡模式");
    		break;
    	case 2:
    		view.setText("32kHz高音质");
    		break;
    	default:
    		view.setText("8kHz省流量");
    		break;
    	}
	}
	
	/**
	 * Same reflection lookup as the file screen uses: returns the status bar height in pixels, or
	 * 0 if the hidden resource can't be read.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
        
        Intent intent = getIntent();
        // Missing extras fall back to mode 0 for 3G, mode 1 for Wi-Fi and an unchecked switch.
        mode3G = intent.getIntExtra("Mode3G", 0);
        modeWifi = intent.getIntExtra("ModeWifi", 1);
        btBottom = intent.getBooleanExtra("BtBottom", false);
        powerString = intent.getStringExtra("PowerString");
        
        modeAdapter = new ArrayAdapter<String>(SetupActivity.this, 
						android.R.layout.select_dialog_item, modeNames);
		modeAdapter.add("8kHz省流量模式");
		modeAdapter.add("16kHz均衡模式");
		modeAdapter.add("32kHz高音质模式");
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // On KitKat only, the translucent status bar overlaps the toolbar, so the toolbar is
        // padded down by the bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
        		Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
		}
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 
		btSwitch = (Switch)findViewById(R.id.switch1);
		editPower = (EditText)findViewById(R.id.editTextPower);
		text3g = (TextView)findViewById(R.id.textView_3g);
		textWifi = (TextView)findViewById(R.id.textView_wifi);
		layout3G = (LinearLayout)findViewById(R.id.layout_3G);
		layoutWifi = (LinearLayout)findViewById(R.id.layout_Wifi);
		
		btSwitch.setChecked(btBottom);
		editPower.setText(powerString);
		
		setModeLabel(text3g, mode3G);
		setModeLabel(textWifi, modeWifi);
	
		layout3G.setOnClickListener(new LinearLayout.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dlg2 = new AlertDialog.Builder(SetupActivity.this);
				dlg2.setTitle("选择实时语音模式");
				// Checked item -1 means no entry is preselected; closing the dialog without a
				// choice keeps the old mode.
				dlg2.setSingleChoiceItems(modeAdapter, -1, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mode3G = which;
							setModeLabel(text3g, mode3G);
							dialog.dismiss();
						}
					});
				dlg2.show();
			}
	
		});
	
		layoutWifi.setOnClickListener(new LinearLayout.OnClickListener(){
	
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dlg2 = new AlertDialog.Builder(SetupActivity.this);
				dlg2.setTitle("选择实时语音模式");
				dlg2.setSingleChoiceItems(modeAdapter, -1, new DialogInterface.OnClickListener() {
			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						modeWifi = which;
						setModeLabel(textWifi, modeWifi);
						dialog.dismiss();
					}
				});
				dlg2.show();
			}
	
		});
	}
	
	/**
	 * The switch and text box are read only here, so edits made in them reach the caller only
	 * through this method.
	 */
	private void saveAndFinish(){
		powerString = editPower.getText().toString();
		btBottom = btSwitch.isChecked();
		Intent intent = new Intent(SetupActivity.this, MainActivity.class);
		intent.putExtra("PowerString", powerString);
		intent.putExtra("Mode3G", mode3G);
		intent.putExtra("ModeWifi", modeWifi);
		intent.putExtra("BtBottom", btBottom);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always saves, so this screen has no path that discards edits.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			saveAndFinish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow saves the same way as back; other items go to the default handler.
		switch(item.getItemId()){
		case android.R.id.home:
			saveAndFinish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
