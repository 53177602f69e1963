/*
 * Debug screen that reads a key from each ".pngx" file with YLEncryption.readFileKey and records
 * the results as "name#key" entries joined by ";". On creation it logs such a list for the linshi
 * folder under external storage. Pressing the button sends event 113 to this activity's own
 * location. executeEvent handles that event by writing one list per cover folder to numbered text
 * files and then showing a toast.
 */
package com.pelverix.activity;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.LogUtil;
import com.core.sdk.core.UITask;
import com.core.sdk.utils.FileUtil;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.util.PathUtil;
import com.pelverix.util.StringUtil;
import com.pelverix.util.old.YLEncryption;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

public class TestActivity extends BaseActivity implements View.OnClickListener {


	@Override
	protected int getContentView() {
		return R.layout.act_test;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		decodeButton.setOnClickListener(this);
		// rootDir must be set before logLinshiCoverKeys runs, because that method builds its
		// folder path from it.
		rootDir=Environment.getExternalStorageDirectory().getAbsolutePath();
		Log.e("root", rootDir);
		logLinshiCoverKeys();
	}

	@InjectView(R.id.act_test_btn_decode)
	Button decodeButton;

	@Override
	public void onClick(View v) {
		if(v==decodeButton){
			// Sent to this activity's own location, so the work is done in executeEvent rather
			// than in the click handler.
			sendEvent(new BaseEvent(getLocation(), 113));
		}
	}

	@Override
	public void executeEvent(BaseEvent evt) {
		super.executeEvent(evt);
		switch (evt.getWhat()) {
			case 113:
				String[] coverDirs=new String[]{
					PathUtil.externalRoot+"AIReader/b2/.cover",
							PathUtil.externalRoot+"AIReader/b4/.cover",
							PathUtil.externalRoot+"AIReader/b5/.cover",
				};
				// An exception stops the remaining folders, but the toast is still posted from
				// finally.
				try {
					decodeCoverDirs(coverDirs);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					postRunOnUi(new UITask(this) {
						@Override
						public void run() {
							ToastUtil.show(getContext(), "解密完成");
						}
					});
				}
				break;

			default:
				break;
		}
	}

	private String rootDir;

	/**
	 * For each existing folder that has .pngx files, builds "name#key;name#key" and writes it to
	 * 00_<n>.txt. n counts only folders that produced output: if the b2 folder is missing and b4
	 * has files, b4 goes to 00_1.txt. A key read failure throws out of the whole method.
	 */
	private Map<String, String> decodeCoverDirs(String ... coverDirs) throws  Exception{
		Map<String, String> resultMap = new HashMap<String, String>();
		int fileCount = 0;
		for (String coverDir : coverDirs) {
			StringBuffer content = new StringBuffer();
			File folder = new File(coverDir);
			if (folder.exists() && folder.isDirectory()) {
				File[] children = folder.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						if (filename.endsWith(".pngx")) {
							return true;
						} else {
							return false;
						}
					}
				});
				if (children == null || children.length == 0)
					continue;
				int i = 0, childCount = children.length;
				for (File coverFile : children) {
					String fileName = StringUtil.getFileNameWithoutSuffix(coverFile.getName());
					// Keeps only the part of the suffix-less name before the first underscore; for
					// example, "abc_1" becomes "abc".
					int idx = fileName.indexOf("_");
					if (idx != -1)
						fileName = fileName.substring(0, idx);
					String fkey = YLEncryption.readFileKey(coverFile.getAbsolutePath());// 解密key
					LogUtil.e(tag, "fn=" + fileName + ",key=" + fkey);
					content.append(fileName + "#" + fkey);
					// The separator goes only between entries, so the list has no trailing ";".
					if (i != childCount - 1) {
						content.append(";");
					}
					i++;
				}
				fileCount++;
				FileUtil.saveTextToFilePath(PathUtil.externalRoot + "AIReader/00_" + fileCount + ".txt", content.toString());
			}
		}
		return resultMap;
	}

	/**
	 * 读取设备 linshi 文件夹内所有 .pngx 文件的解密key并输出到日志
	 */
	private void logLinshiCoverKeys(){
		// If the folder is missing, listFiles returns null and the method returns without logging.
		// Unlike decodeCoverDirs, a failed key read is printed and the entry is still added, with
		// "null" as its key.
		File folder=new File(rootDir+"/linshi/");
		StringBuffer content=new StringBuffer();
			File [] children=folder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if(filename.endsWith(".pngx"))
						return true;
					else
						return false;
				}
			});
			if(children==null||children.length==0)
				return;
			int i=0,childCount=children.length;
			for(File coverFile:children){
				String fileName=StringUtil.getFileNameWithoutSuffix(coverFile.getName());
				int idx=fileName.indexOf("_");
				if(idx!=-1)
					fileName=fileName.substring(0,idx);
				String fkey = null;
				try {
					fkey = YLEncryption.readFileKey(coverFile.getAbsolutePath());// 解密key
				} catch (Exception e) {
					e.printStackTrace();
				}
				content.append(fileName+"#"+fkey);
				if(i!=childCount-1){
					content.append(";");
				}
				i++;
			}
			Log.e("+++++++++---------", content.toString());
	}
}
