/*
 * An AlertDialog that browses a directory tree through NetClient enumeration and hands the chosen
 * file's URL to a Result callback. The constructor trims a file path to its folder and records
 * where the path part of the URL starts. It then shows the dialog and starts the first listing.
 * Each listing gathers JSON entries into its own list, keeping every directory and filtering files
 * by extension. On completion it swaps that list into mEntries and rebuilds the adapter through
 * the handler. A row click goes through an optional leading ".." row: that row lists the parent, a
 * directory lists itself, and a file closes the dialog and reports its URL.
 */
package com.peldavo.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavo.nplayer.net.NetClient;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDialog implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
	public final String TAG = "FileDialog";

	public static interface Result {
		void onChooseFile(String path);
	}

	private Context mContext;
	private ListView	mList;
	private JSONObject mCurrent;
	private String mCurrentPath;
	private int		mPathStartPos;
	/**
	 * Semicolon-separated suffixes without dots, e.g. "mp4;mkv" keeps names ending ".mp4" or
	 * ".mkv" (case-sensitive); null keeps every file.
	 */
	private String mShowExtenstions;

	private Handler	mHandler;
	private NetClient	mClient;
	/**
	 * Replaced, not refilled, by each completed listing; only adapters built afterwards see the
	 * new list.
	 */
	private List<JSONObject> mEntries = new ArrayList<JSONObject>();
	private Result	m_result = null;
	private AlertDialog		m_alertDialog;

	public FileDialog(Context context, Result result, String path) {
		mContext = context;
		m_result = result;
		mShowExtenstions = null;
		init(path);
	}

	public FileDialog(Context context, Result result, String path, String extensions) {
		mContext = context;
		m_result = result;
		mShowExtenstions = extensions;
		init(path);
	}

	private void init(String path) {
		mHandler = new Handler();
		File file = new File(path);
		// When File does not see a directory, the text after the last "/" is dropped to get the
		// containing folder.
		if( !file.isDirectory() ) {
			path = path.substring(0, path.lastIndexOf("/"));
		}
		mPathStartPos = path.indexOf("/", path.indexOf("://")+3);
		// While mCurrentPath is still null this adapter reports zero rows, so the dialog opens
		// empty until the first listing completes.
		ListAdapter dlg_adapter = new DirAdapter(android.R.layout.simple_list_item_1);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(Util.getFileName(Util.urlDecoding(path, "utf-8")));
		builder.setAdapter(dlg_adapter, this);

		builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		m_alertDialog = builder.create();
		mList = m_alertDialog.getListView();
		mList.setOnItemClickListener(FileDialog.this);

		// Shown before the listing starts, so the dialog is visible while the enumeration runs.
		m_alertDialog.show();
		listDirs( path );
	}

	private void listDirs( final String path ) {
		mClient = new NetClient(path);

		mClient.enumerate(path, new NetClient.OnEnumerateListener() {
			// Per-listing buffer, so items appear only at onComplete; onItem adds under a lock on
			// it.
			private List<JSONObject> entries = new ArrayList<JSONObject>();
			@Override
			public void onTearDown(NetClient client) {
				hideProgress();
			}
			@Override
			public void onSetup(NetClient client) {
				showProgress();
			}
			@Override
			public void onItem(NetClient client, String obj) {
				try {
					JSONObject entry = new JSONObject(obj);
					synchronized (entries) {
						// Directories bypass the extension filter; the type check ignores case.
						if (entry.getString("type").equalsIgnoreCase("Directory")) {
							entries.add(entry);
						}
						else {
							if (mShowExtenstions != null ) {
								String name = entry.getString("name");
								String[] exts = mShowExtenstions.split(";");
								for (String ext:exts) {
									if(name.endsWith("." + ext)) {
										entries.add(entry);
										break;
									}
								}
							}
							else {
								entries.add(entry);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(NetClient client, String url, int code, String message) {
				Log.i(TAG, "onError : " + code);
				Util.showAlert(mContext, String.format("%s(%d)", message, code));
			}

			@Override
			public void onComplete(NetClient client) {
				// The old list is emptied, then replaced. The path is set before the post so the
				// adapter built on the handler's looper sees both.
				mEntries.clear();
				mEntries = null;
				mEntries = entries;
				mCurrentPath = path;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						DirAdapter dlg_adapter = new DirAdapter(android.R.layout.simple_list_item_1);
						// A new adapter is needed because an ArrayAdapter keeps the list reference
						// it was built with.
						mList.setAdapter(dlg_adapter);
						Log.i(TAG, "itemCount : " + dlg_adapter.getCount());
					}
				});
			}
		});
		// Title updates as soon as enumeration starts, before any entries arrive.
		m_alertDialog.setTitle(Util.getFileName(Util.urlDecoding(path, "utf-8")));
	}

	private class DirAdapter extends ArrayAdapter<JSONObject> {
	    /**
	     * Set by getCount and read by getView, so row offsets follow the last count the list asked
	     * for.
	     */
	    String mParentPath = null;
		public DirAdapter( int textViewResourceId ) {
			super(mContext, textViewResourceId, mEntries);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text;

			if (convertView != null) {
				text = (TextView) convertView;
			} else {
				text = new TextView(mContext);
				text.setPadding(10, 10, 10, 10);
			}
			// With a parent directory, the first row is ".."
			if( mParentPath != null ) {
				// Example: a parent exists and there are 3 entries, so the count is 4; row 0
				// becomes -1 and shows "..", while row 3 shows entry 2.
				position--;
			}
			if( position < 0 ) {
				text.setText("..");
			} else {
				try {
					text.setText(mEntries.get(position).getString("name"));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			return text;
		}

		@Override
		public int getCount() {
			if( mCurrentPath == null ) {
				return 0;
			}

		    mParentPath = getParentPath( mCurrentPath );
			if( mParentPath != null ) {
			    if( mEntries != null ) {
			        return mEntries.size()+1;
			    }
			}
			else {
			    if( mEntries != null ) {
			        return mEntries.size();
			    }
			}
			return 0;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Uses the same one-row shift as getView so clicks match the displayed rows.
		String parentPath = getParentPath(mCurrentPath);
		if( parentPath != null ) {
			position--;
		}
		// Any position outside the entries, including the ".." row, lists the parent when there is
		// one.
		if( position < 0 || position >= mEntries.size() ) {
		    parentPath = getParentPath( mCurrentPath );
			if( parentPath != null ) {
				listDirs(parentPath);
			}
		}
		else {
			try {
				mCurrent = mEntries.get(position);
				String name = mCurrent.getString("name");
				String path = mCurrent.getString("URL");
				String type = mCurrent.getString("type");
				Log.i(TAG, "itemClick getCurrent : " + name );
				Log.i(TAG, "itemClick getCurrentPath : " + Util.urlDecoding(path, "utf-8") );

				// Directories are listed through their "URL" field; this title holds the raw name
				// until listDirs replaces it with the decoded one.
				if( "Directory".equalsIgnoreCase(type) ) {
					m_alertDialog.setTitle(name);
					listDirs( path );
				} else {
					// The dialog closes before the callback, which receives the URL still encoded.
					m_alertDialog.dismiss();
					if (m_result != null) {
						m_result.onChooseFile(path);
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private String getParentPath( String currentPath ) {
		if( currentPath == null ) {
			return null;
		}

		int index = currentPath.lastIndexOf("/");
		if (index == currentPath.length()-1) {
			currentPath = currentPath.substring(0,index);
			index = currentPath.lastIndexOf("/");
		}
		if( index < mPathStartPos ) {
			return null;
		}
		return currentPath.substring(0, index);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	
	/**
	 * Called from the listing's setup and teardown callbacks; both bodies are empty.
	 */
	private void showProgress() {
	}
	
	private void hideProgress() {
	}

}
