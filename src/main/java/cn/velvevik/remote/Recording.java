/*
 * Holds the data of one finished recording and the widgets of the row that currently shows it.
 * refresh writes the upload state into that row's status text and does nothing until a row has set
 * statusText.
 */
package cn.velvevik.remote;

import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * One finished recording in the list that RecorderActivity and TalkbackActivity share
 * (RecorderActivity.recordings), with the views of the row that shows it.
 */
class Recording {
	String path;				// 录音文件路径
	String name;				// 名称, without ".m4a"
	String date;				// 录音日期
	String duration;			// 录音时长
	MediaPlayer player;			// Set while the recording plays.
	ImageButton playButton;
	ImageButton stopButton;
	TextView statusText;		// Set each time a row shows the recording.
	int state;					// 上传状态: 0 waiting, 1 uploading, 2 done, 3 failed

	// 显示上传状态
	void refresh() {
		if (statusText == null)
			return;

		// Any state other than 1 to 3, including the initial 0, shows as waiting.
		if (state == 1)
			statusText.setText("上传中");
		else if (state == 2)
			statusText.setText("上传完成");
		else if (state == 3)
			statusText.setText("上传失败");
		else
			statusText.setText("等待上传");
	}
}
