/*
 * Shows a two-button dialog whose title, text and button actions all depend on the "success" extra
 * of the launching intent. For "errorupload" it keeps every upload field from the intent so that
 * the left button can hand them back to TCService as an upload. Other values describe a finished
 * download, a link, an already present file or a failed download. The left button opens the file,
 * opens the link or asks TCService for a download, then closes the dialog. viewFile picks a MIME
 * type from the file extension and starts a viewer only when some app resolves.
 */
package com.peldavo.touchclass;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.peldavo.touchclass.item.AttachItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TCPopupActivity extends TCBaseActivity {
	String mOpId;
	private String mCmId;
	String mPaId;
	String mCstId;
	String success;
	String fileName;
	String filePath;
	String url;
	String mDesc;
	String mLinkUrl = null;
	String mLinkImg = null;
	String mLinkDec = null;
	String mLinkTitle = null;
	
	int mWriteType;
	int mAttachType;
	
	private TextView mTitleView;
	private TextView mDescView;
	private Button mLeftButton;
	private Button mRightButton;
	
	ArrayList<AttachItem> mAttachList;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tcdialog);
		
	    // The window attributes get the default display's full width and height, so the dialog is
	    // sized to the screen.
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    int width = display.getWidth();  // deprecated
	    int height = display.getHeight();  // deprecated
	    LayoutParams params = getWindow().getAttributes();
	    params.width = width;
	    getWindow().getAttributes().height=height;
	    getWindow().getAttributes().width=width;
		
		mTitleView = (TextView)findViewById(R.id.dialog_title);
		mDescView = (TextView)findViewById(R.id.dialog_content);
		mLeftButton = (Button)findViewById(R.id.left_button);
		mRightButton = (Button)findViewById(R.id.right_button);
		
		// Each branch reads only the extras its buttons later use: the upload branch reads the
		// attachment list, ids and link fields, and the others read the file name, path and url.
		Intent intent = getIntent();
		success = intent.getStringExtra("success");
		if (success.equals("errorupload")) {
			mAttachList = (ArrayList<AttachItem>)intent.getSerializableExtra("attach_file");
			// When an extra is absent, the broadcast type defaults to 0 and the media type to -1.
			mWriteType = intent.getIntExtra("tc_brodcast_type", 0);
			mAttachType = intent.getIntExtra("media_type", -1);
			mCstId = intent.getStringExtra("CsT_Id");
			mPaId = intent.getStringExtra("Pa_Id");
			mCmId = intent.getStringExtra("Cm_Id");
			mOpId = intent.getStringExtra("Op_Id");
			mDesc = intent.getStringExtra("desc");
			mLinkUrl = intent.getStringExtra("Op_Link[url]");
			mLinkImg = intent.getStringExtra("Op_Link[img]");
			mLinkDec = intent.getStringExtra("Op_Link[desc]");
			mLinkTitle = intent.getStringExtra("Op_Link[link]");
			
			mTitleView.setText(getResources().getString(R.string.tc_error));
			mDescView.setText(getResources().getString(R.string.tc_retry_upload));
		} else {
			fileName = intent.getStringExtra("fileName");
			filePath = intent.getStringExtra("filePath");
			url = intent.getStringExtra("url");
			
			// "ok", "html" and "redowload" each get their own title and text, and any other value
			// is shown as a download error. For "ok", the title and the description use the same
			// string.
			if (success.equals("ok")) {
				mTitleView.setText(getResources().getString(R.string.tc_download_complete));
				mDescView.setText(getResources().getString(R.string.tc_download_complete));
			} else if (success.equals("html")) {
				mTitleView.setText(getResources().getString(R.string.tc_link));
				mDescView.setText(getResources().getString(R.string.tc_link_connect));
			} else if (success.equals("redowload")) {
				mTitleView.setText(getResources().getString(R.string.tc_file));
				mDescView.setText(getResources().getString(R.string.tc_file_downloaded_desc));
			} else {
				mTitleView.setText(getResources().getString(R.string.tc_error));
				mDescView.setText(getResources().getString(R.string.tc_download_error));
			}
		}
		
		// The left button branches on the same "success" value read in onCreate, so each dialog
		// type maps to exactly one action, and every branch ends in finish().
		mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (success.equals("errorupload")) {
					// Every upload field read in onCreate is put back under the key it was read
					// from, so TCService receives the same upload request again.
					Intent intent = new Intent(getApplicationContext(), TCService.class);
					intent.putExtra("service_type", "upload");
					intent.putExtra("attach_file", mAttachList);
					intent.putExtra("tc_brodcast_type", mWriteType);
					intent.putExtra("media_type", mAttachType);
					intent.putExtra("CsT_Id", mCstId);
					intent.putExtra("Pa_Id", mPaId);
					intent.putExtra("Cm_Id", mCmId);
					intent.putExtra("Op_Id", mOpId);
					intent.putExtra("desc", mDesc);
					intent.putExtra("Op_Link[url]", mLinkUrl);
					intent.putExtra("Op_Link[img]", mLinkImg);
					intent.putExtra("Op_Link[desc]", mLinkDec);
					intent.putExtra("Op_Link[link]", mLinkTitle);
					
					startService(intent);
				} else if (success.equals("ok")) {
					viewFile(filePath, fileName);
				} else if (success.equals("html")) {
					viewHtml(url);
				} else if (success.equals("redowload")) {
					// Both this branch and the error branch ask TCService for a new download of
					// the stored url.
					Intent intent = new Intent(getApplicationContext(), TCService.class);
					intent.putExtra("service_type", "download");
					intent.putExtra("link", url);
					startService(intent);
				} else {
					Intent intent = new Intent(getApplicationContext(), TCService.class);
					intent.putExtra("service_type", "download");
					intent.putExtra("link", url);
					startService(intent);
				}
				finish();
			}
		});
		mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The right button has an action only in the "redowload" dialog, where it opens
				// the file already on disk. In every case it closes the dialog.
				if (success.equals("redowload")) {
					viewFile(filePath, fileName);
				}
				
				finish();
			}
		});
	}
	
	/**
	 * Returns the text after the last dot. For example, "/sdcard/dl/report.PDF" gives "PDF". With
	 * no dot, lastIndexOf gives -1, so the whole string is returned.
	 */
	public static String getExtension(String uri) {
		int dot = uri.lastIndexOf(".");
		return uri.substring(dot + 1, uri.length());
	}
	
	/**
	 * A link that no installed app can open is caught and ignored. The caller still finishes the
	 * dialog afterwards.
	 */
	public void viewHtml(String url) {
		Intent linkIntent = new Intent(Intent.ACTION_VIEW);
		linkIntent.setData(Uri.parse(url));
		try {
			startActivity(linkIntent);
		} catch (ActivityNotFoundException e) {
			// no installed app can open this link
		}
	}
	
	public void viewFile(String filePath, String displayName) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		File file = new File(filePath, displayName);
		Uri path = Uri.fromFile(file);
		String extension = getExtension(file.getAbsolutePath());

		if (extension.equalsIgnoreCase("mp3")) {
			intent.setDataAndType(Uri.fromFile(file), "audio/*");
		} else if (extension.equalsIgnoreCase("mp4")) {
			intent.setDataAndType(Uri.fromFile(file), "video/*");
		} else if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")
				|| extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("png")
				|| extension.equalsIgnoreCase("bmp")) {
			intent.setDataAndType(Uri.fromFile(file), "image/*");
		} else if (extension.equalsIgnoreCase("txt")) {
			intent.setDataAndType(Uri.fromFile(file), "text/*");
		} else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
			// word文件
			intent.setDataAndType(Uri.fromFile(file), "application/msword");
		} else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")) {
			// excel文件
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");
		} else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
			// ppt文件
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-powerpoint");
		} else if (extension.equalsIgnoreCase("pdf")) {
			// pdf文件
			intent.setDataAndType(Uri.fromFile(file), "application/pdf");
		}
		else if (extension.equalsIgnoreCase("hwp")) {
			intent.setDataAndType(Uri.fromFile(file), "application/haansofthwp");
		}
		
		// The query runs on the intent as built, including when no branch matched and no data or
		// type was set.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
				PackageManager.GET_META_DATA);

		// open only when some app can handle the file
		if (list.size() != 0) {
			startActivity(intent);
		}
	}
}
