/*
 * Downloads one URL into a local file, tracks how many bytes have arrived, and passes the progress
 * on to a single listener. A URLConnection reports setup, connect, data, error, complete and
 * teardown events to an inner listener, which writes the bytes to the file and re-posts each event
 * through a Handler. On connect, the file and its folder are created and opened in append mode. On
 * complete, the file is closed and moved to the save name, with a numbered suffix if that name is
 * already taken. The file stream, channel and Handler are shared between those callbacks and
 * pause/resume/cancel, and every change to them is made while holding this object's lock.
 * Cancelling clears the Handler, which stops any events already queued.
 */
package com.peldavo.nplayer.net;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.peldavo.nplayer.utils.FileUtil;
import com.peldavo.nplayer.utils.NLog;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileURLConnection {
	public final String TAG = "FileURLConnection";

	private Context mContext;
	private URLConnection mURLConnection;
	private String mDownloadFilePathName;
	private String mSaveFileName;
	/**
	 * Bytes written so far. It starts at zero or at the resume offset, and grows by each chunk
	 * that is written while the stream is open. resume() uses it as the restart offset.
	 */
	private long mCurRecvBytes;
	/**
	 * Expected final size. A value of zero means it is unknown, and onConnect then fills it in
	 * from the response length.
	 */
	private long mTotalBytes;
	private String mDownloadURL;
	/**
	 * Channel taken from bos. Buffer chunks are written through it, and it is closed together with
	 * bos.
	 */
	private FileChannel fileChannel;
	/**
	 * Append-mode output stream opened in onConnect. Events that arrive while it is null are
	 * counted or ignored instead of written.
	 */
	private FileOutputStream bos;

	/**
	 * Receives the re-posted events on the Handler's thread. It may be null, and each post checks
	 * it again when it runs.
	 */
	private OnFileURLConnectionListener mOnSubURLConnectionListner;
	/**
	 * One listener instance is built in each constructor and kept here so that resume() can attach
	 * it to a fresh URLConnection.
	 */
	private URLConnection.OnURLConnectionListener mOnURLConnectionListener;
	/**
	 * Set only by pause() and cleared by resume(). resume() does nothing unless it is set.
	 */
	private boolean mIsPaused;

	/**
	 * Every call from this class passes null as the data argument to onRecevieData. Callers read
	 * progress through getCurRecvBytes() and getTotalBytes() instead.
	 */
	public static interface OnFileURLConnectionListener {
		void onSetup(FileURLConnection downloadTask);

		void onConnect(FileURLConnection downloadTask, URLResponse response);

		void onRecevieData(FileURLConnection downloadTask, byte[] data);

		void onTearDown(FileURLConnection downloadTask);

		void onComplete(FileURLConnection downloadTask);

		void onError(FileURLConnection downloadTask, String domain, int errCode, String errString);
	}

	/**
	 * Starts a new download with zero bytes received. The listener is built first, then the fields
	 * are set, and the URLConnection is created last, so the fields are ready before any event can
	 * arrive.
	 */
	public FileURLConnection(Context context, String downloadFilePathName, String saveFileName, long totalBytes,String downloadURL) {
		// The private file field is set in onConnect to the partial download path. onComplete
		// later moves that same file to the save name.
		mOnURLConnectionListener = new URLConnection.OnURLConnectionListener() {
			private File file;

			@Override
			public void onTearDown(URLConnection downloadTask) {
				NLog.i(TAG, "onTearDown");

				// A close failure is only printed, so the teardown event below is still posted.
				synchronized (FileURLConnection.this) {
					try {
						if (null != fileChannel) {
							fileChannel.close();
							fileChannel = null;
						}
						if (null != bos) {
							bos.flush();
							bos.close();
							bos = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onTearDown(FileURLConnection.this);
								}
							}
						});
					}
				}
			}

			@Override
			public void onSetup(URLConnection downloadTask) {
				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onSetup(FileURLConnection.this);
								}
							}
						});
					}
				}
			}

			@Override
			public void onRecevieData(URLConnection downloadTask, ByteBuffer data) {
				// mURLConnection is nulled by cancel(), so events that arrive after a cancel are
				// dropped here.
				if (mURLConnection == null)
					return;
				synchronized (FileURLConnection.this) {
					try {
						if (null != bos) {
							// The size is read before the write, because FileChannel.write
							// advances the buffer position. Reading remaining() afterwards could
							// give zero.
							mCurRecvBytes += data.remaining();
							fileChannel.write(data);
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (null != mHandler) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (null != mOnSubURLConnectionListner) {
										mOnSubURLConnectionListner.onError(FileURLConnection.this,"",-13,e.getMessage());
									}
									// The -13 error is delivered before cancel runs, so the
									// listener sees the error while the download is still being
									// torn down.
									cancel();
								}
							});
						}
						else {
							// With no Handler there is nobody to tell, so the download is only
							// cancelled.
							cancel();
						}
						return;
					}
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onRecevieData(FileURLConnection.this, null);
								}
							}
						});
					}
				}

			}

			@Override
			public void onRecevieData(URLConnection downloadTask, byte[] data) {

				if (mURLConnection == null)
					return;

				try {
					synchronized (FileURLConnection.this) {
						if (null != bos) {
							// If bos is still null because onConnect has not opened it, the chunk
							// is not written. The counter below still grows by its length.
							bos.write(data);
						}
					}
					// This line is outside the lock, unlike the buffer variant, where the count
					// changes inside it.
					mCurRecvBytes += data.length;
				} catch (IOException e) {
					e.printStackTrace();

					synchronized (FileURLConnection.this) {
						if (null != mHandler) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (null != mOnSubURLConnectionListner) {
										mOnSubURLConnectionListner.onError(FileURLConnection.this,"",-13,e.getMessage());
									}
									cancel();
								}
							});
						}
					}

					return;
				}

				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onRecevieData(FileURLConnection.this, null);
								}
							}
						});
					}
				}
			}

			@Override
			public void onError(URLConnection downloadTask, String domain, int errCode, String errString) {
				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onError(FileURLConnection.this, domain, errCode,
											errString);
								}
							}
						});
					}
				}
			}

			@Override
			public void onConnect(URLConnection downloadTask, final URLResponse response) {

				if (mURLConnection == null)
					return;

				// Example: a download resumed at 4,000 bytes whose response reports 6,000 gets a
				// total of 10,000. A total that the caller supplied as non-zero is kept.
				if (mTotalBytes == 0) {
					Log.i(TAG, "onConnect curRecvBytes : " + mCurRecvBytes);
					Log.i(TAG, "onConnect getContentLength : " + response.getContentLenght());
					mTotalBytes = mCurRecvBytes + response.getContentLenght();
				}

				// This applies only when the package name equals the fixed pro string and the URL
				// starts with "http". Then the save name takes the last path part of the response
				// file name.
				if( mContext != null && mContext.getPackageName().compareTo("com.peldavo.nplayer.pro") == 0 ) {
					if( mDownloadURL.startsWith("http") ) {
						String responseFileName = getLastPathComponent(response.getFilename());
						if (responseFileName != null) {
							// Example: a save name of "dir/a.mp4" with response name "x/b.mkv"
							// becomes "dir/b.mkv". A save name without a slash is replaced by
							// "b.mkv". A null response name leaves it unchanged.
							int index = mSaveFileName.lastIndexOf("/");
							if (index != -1) {
								mSaveFileName = mSaveFileName.substring(0, index + 1);
								mSaveFileName += responseFileName;
							} else {
								mSaveFileName = responseFileName;
							}
						}

						NLog.i(TAG, "190320 onConnect : " + mSaveFileName);
					}
				}

				// The parent folder of the partial file is created when missing, before the file
				// itself is made.
				String path = Util.getFilePath(mDownloadFilePathName);
				File p = new File(path);
				Log.i(TAG, "p exists : " + p.exists());
				Log.i(TAG, "p canWrite : " + p.canWrite());
				if (!p.exists()) {
					FileUtil.mkdir(p,mContext);
				}
				file = new File(mDownloadFilePathName);
				// An existing partial file is kept. Because the stream opens in append mode,
				// resumed bytes go on its end.
				if (!file.exists()) {
					try {
						FileUtil.mkfile(file,mContext);
					} catch (Exception e) {
						e.printStackTrace();
						synchronized (FileURLConnection.this) {
							if (null != mHandler) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (null != mOnSubURLConnectionListner) {
											// A file creation failure is reported as -12 and then
											// the download is cancelled. The return below skips
											// opening the stream.
											mOnSubURLConnectionListner.onError(FileURLConnection.this,"",-12,e.getMessage());
										}
										cancel();
									}
								});
							}
							else {
								cancel();
							}
						}
						return;
					}
				}

				synchronized (FileURLConnection.this) {
					// getFileOutputStream returns null on failure, after it has queued its own -16
					// error and cancel.
					bos = getFileOutputStream(file);
					if (null != bos) {
						fileChannel = bos.getChannel();
						// The connect event reaches the listener only when the stream actually
						// opened.
						if (null != mHandler) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (null != mOnSubURLConnectionListner) {
										mOnSubURLConnectionListner.onConnect(FileURLConnection.this, response);
									}
								}
							});
						}
					}
				}

			}

			@Override
			public void onComplete(URLConnection downloadTask) {
				NLog.i(TAG, "onComplete");

				// A complete event that arrives after cancel() does nothing, so the file is
				// neither closed here nor renamed.
				if (mURLConnection == null)
					return;

				try {
					synchronized (FileURLConnection.this) {
						if (null != bos) {
							bos.flush();
							bos.close();
							bos = null;
						}

						if (null != fileChannel) {
							fileChannel.close();
							fileChannel = null;
						}
					}

					// The move happens only when the partial path and the save name differ,
					// ignoring case.
					if( !mDownloadFilePathName.equalsIgnoreCase(mSaveFileName)) {
						String filepathName = Util.getFilePath(mSaveFileName);
						String filetype = Util.getFileExtenstion(mSaveFileName);
						String justFileName = Util.getFileOnlyName(mSaveFileName);
						// Find a free target name, appending "(n)" while the name is taken
						for (int index = 0; ; ++index) {
								String currentFileName = mSaveFileName;
								// Index 0 tries the save name itself. Each later index tries the
								// name built from the path, base name and extension helpers with
								// "(index)" added. For example, index 2 gives path/base(2).ext.
								if( index > 0 )
									 currentFileName = String.format("%s/%s(%d).%s", filepathName, justFileName,index, filetype);
								Log.e(TAG, "190320 saveFileName : " + currentFileName);
								File file = new File(currentFileName);
								if (file.exists() == false) {
									// From API 21 on, the move goes through the FileUtil helper
									// with the Context. Older versions use a plain File.renameTo,
									// whose boolean result is not checked.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
										FileUtil.renameFolder(this.file, file, mContext);
									else
										this.file.renameTo(file);
									break;
								}
							}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				// An IOException from closing or moving is only printed, so onComplete is still
				// posted.
				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onComplete(FileURLConnection.this);
								}
							}
						});
					}
				}
			}

			// Opens the target for appending. For files on an external SD card from API 21 on, it
			// goes through the DocumentFile content URI in "wa" mode. Otherwise it uses a plain
			// FileOutputStream in append mode.
			private FileOutputStream getFileOutputStream(File file) {
				try {
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && FileUtil.isOnExtSdCard(file,mContext) ) {
						DocumentFile df = FileUtil.getDocumentFile(file, file.isDirectory(), mContext);
						// When no DocumentFile is found, the code falls back to a direct file
						// stream.
						if(df != null )
							return (FileOutputStream) mContext.getContentResolver().openOutputStream(df.getUri(), "wa");
						else
							return new FileOutputStream(file, true);
					} else {
						return new FileOutputStream(file, true);
					}
				} catch (FileNotFoundException e) {
					// The failure is reported as -16 and the download is cancelled. Without a
					// Handler it is only cancelled.
					e.printStackTrace();
					synchronized (FileURLConnection.this) {
						if (null != mHandler) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (null != mOnSubURLConnectionListner) {
										mOnSubURLConnectionListner.onError(FileURLConnection.this,"",-16,e.getLocalizedMessage());
									}
									cancel();
								}
							});
						}
						else {
							cancel();
						}
					}
					// The caller treats null as "not opened", so it leaves the channel unset and
					// skips the connect event.
					return null;
				}
			}
		};
		// The Handler binds to the Looper of the thread that builds this object, so every
		// re-posted listener event runs on that thread.
		mHandler = new Handler();
		bos = null;
		fileChannel = null;

		// Uses the arguments directly, because the fields are not set yet. It creates the SD card
		// parent folder before the connection starts.
		checkSDCardUri(context,downloadFilePathName);

		this.mContext = context;
		mCurRecvBytes = 0;
		this.mTotalBytes = totalBytes;
		this.mDownloadURL = downloadURL;
		this.mDownloadFilePathName = downloadFilePathName;
		this.mSaveFileName = saveFileName;

		// This constructor uses the two-argument URLConnection, with no byte offset.
		mURLConnection = new URLConnection(downloadURL, mOnURLConnectionListener);
		mIsPaused = false;

		NLog.i(TAG, "190320  construct : " + mSaveFileName);
	}

	/**
	 * Resume variant. recvBytes is both the starting counter and the offset given to
	 * URLConnection, so new data continues where the file ends.
	 */
	public FileURLConnection(Context context, String downloadFilePathName, String saveFileName, long totalBytes,String downloadURL, long recvBytes) {
		// Same listener logic as the first constructor, bound to this instance.
		mOnURLConnectionListener = new URLConnection.OnURLConnectionListener() {
			private File file;

			@Override
			public void onTearDown(URLConnection downloadTask) {
				NLog.i(TAG, "onTearDown");

				synchronized (FileURLConnection.this) {
					try {
						if (null != fileChannel) {
							fileChannel.close();
							fileChannel = null;
						}
						if (null != bos) {
							bos.flush();
							bos.close();
							bos = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onTearDown(FileURLConnection.this);
								}
							}
						});
					}
				}
			}

			@Override
			public void onSetup(URLConnection downloadTask) {
				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onSetup(FileURLConnection.this);
								}
							}
						});
					}
				}
			}

			@Override
			public void onRecevieData(URLConnection downloadTask, ByteBuffer data) {
				if (mURLConnection == null)
					return;
				synchronized (FileURLConnection.this) {
					try {
						if (null != bos) {
							mCurRecvBytes += data.remaining();
							fileChannel.write(data);
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (null != mHandler) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (null != mOnSubURLConnectionListner) {
										mOnSubURLConnectionListner.onError(FileURLConnection.this,"",-13,e.getMessage());
									}
									cancel();
								}
							});
						}
						else {
							cancel();
						}
						return;
					}
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onRecevieData(FileURLConnection.this, null);
								}
							}
						});
					}
				}

			}

			@Override
			public void onRecevieData(URLConnection downloadTask, byte[] data) {

				if (mURLConnection == null)
					return;

				try {
					synchronized (FileURLConnection.this) {
						if (null != bos) {
							bos.write(data);
						}
					}
					mCurRecvBytes += data.length;
				} catch (IOException e) {
					e.printStackTrace();

					synchronized (FileURLConnection.this) {
						if (null != mHandler) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (null != mOnSubURLConnectionListner) {
										mOnSubURLConnectionListner.onError(FileURLConnection.this,"",-13,e.getMessage());
									}
									cancel();
								}
							});
						}
					}

					return;
				}

				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onRecevieData(FileURLConnection.this, null);
								}
							}
						});
					}
				}
			}

			@Override
			public void onError(URLConnection downloadTask, String domain, int errCode, String errString) {
				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onError(FileURLConnection.this, domain, errCode,
											errString);
								}
							}
						});
					}
				}
			}

			@Override
			public void onConnect(URLConnection downloadTask, final URLResponse response) {

				if (mURLConnection == null)
					return;

				if (mTotalBytes == 0) {
					Log.i(TAG, "onConnect curRecvBytes : " + mCurRecvBytes);
					Log.i(TAG, "onConnect getContentLength : " + response.getContentLenght());
					mTotalBytes = mCurRecvBytes + response.getContentLenght();
				}

				if( mContext != null && mContext.getPackageName().compareTo("com.peldavo.nplayer.pro") == 0 ) {
					if( mDownloadURL.startsWith("http") ) {
						String responseFileName = getLastPathComponent(response.getFilename());
						if (responseFileName != null) {
							int index = mSaveFileName.lastIndexOf("/");
							if (index != -1) {
								mSaveFileName = mSaveFileName.substring(0, index + 1);
								mSaveFileName += responseFileName;
							} else {
								mSaveFileName = responseFileName;
							}
						}

						NLog.i(TAG, "190320 onConnect : " + mSaveFileName);
					}
				}

				String path = Util.getFilePath(mDownloadFilePathName);
				File p = new File(path);
				Log.i(TAG, "p exists : " + p.exists());
				Log.i(TAG, "p canWrite : " + p.canWrite());
				if (!p.exists()) {
					FileUtil.mkdir(p,mContext);
				}
				file = new File(mDownloadFilePathName);
				if (!file.exists()) {
					try {
						FileUtil.mkfile(file,mContext);
					} catch (Exception e) {
						e.printStackTrace();
						synchronized (FileURLConnection.this) {
							if (null != mHandler) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (null != mOnSubURLConnectionListner) {
											mOnSubURLConnectionListner.onError(FileURLConnection.this,"",-12,e.getMessage());
										}
										cancel();
									}
								});
							}
							else {
								cancel();
							}
						}
						return;
					}
				}

				synchronized (FileURLConnection.this) {
					bos = getFileOutputStream(file);
					if (null != bos) {
						fileChannel = bos.getChannel();
						if (null != mHandler) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (null != mOnSubURLConnectionListner) {
										mOnSubURLConnectionListner.onConnect(FileURLConnection.this, response);
									}
								}
							});
						}
					}
				}

			}

			@Override
			public void onComplete(URLConnection downloadTask) {
				NLog.i(TAG, "onComplete");

				if (mURLConnection == null)
					return;

				try {
					synchronized (FileURLConnection.this) {
						if (null != bos) {
							bos.flush();
							bos.close();
							bos = null;
						}

						if (null != fileChannel) {
							fileChannel.close();
							fileChannel = null;
						}
					}

					if( !mDownloadFilePathName.equalsIgnoreCase(mSaveFileName)) {
						String filepathName = Util.getFilePath(mSaveFileName);
						String filetype = Util.getFileExtenstion(mSaveFileName);
						String justFileName = Util.getFileOnlyName(mSaveFileName);
						// Find a free target name, appending "(n)" while the name is taken
						for ( int index = 0; ; ++index) {
								String currentFileName = mSaveFileName;
								if( index > 0 )
									 currentFileName = String.format("%s/%s(%d).%s", filepathName, justFileName,index, filetype);
								Log.e(TAG, "190320 saveFileName : " + currentFileName);
								File file = new File(currentFileName);
								if (file.exists() == false) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
										FileUtil.renameFolder(this.file, file, mContext);
									else
										this.file.renameTo(file);
									break;
								}
							}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onComplete(FileURLConnection.this);
								}
							}
						});
					}
				}
			}

			private FileOutputStream getFileOutputStream(File file) {
				try {
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && FileUtil.isOnExtSdCard(file,mContext) ) {
						DocumentFile df = FileUtil.getDocumentFile(file, file.isDirectory(), mContext);
						if(df != null )
							return (FileOutputStream) mContext.getContentResolver().openOutputStream(df.getUri(), "wa");
						else
							return new FileOutputStream(file, true);
					} else {
						return new FileOutputStream(file, true);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					synchronized (FileURLConnection.this) {
						if (null != mHandler) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (null != mOnSubURLConnectionListner) {
										mOnSubURLConnectionListner.onError(FileURLConnection.this,"",-16,e.getLocalizedMessage());
									}
									cancel();
								}
							});
						}
						else {
							cancel();
						}
					}
					return null;
				}
			}
		};
		mHandler = new Handler();
		bos = null;
		fileChannel = null;
		checkSDCardUri(context,downloadFilePathName);

		this.mContext = context;
		// Starting the counter at recvBytes keeps the onConnect total correct. For example, 4,000
		// already saved plus 6,000 reported gives 10,000.
		this.mCurRecvBytes = recvBytes;
		this.mTotalBytes = totalBytes;
		this.mDownloadURL = downloadURL;
		this.mDownloadFilePathName = downloadFilePathName;
		this.mSaveFileName = saveFileName;
		// The offset is passed here so the connection can start from recvBytes.
		mURLConnection = new URLConnection(downloadURL, recvBytes, mOnURLConnectionListener);
		mIsPaused = false;
	}

	/**
	 * Same as the resume constructor, but it also passes title to URLConnection.
	 */
	public FileURLConnection(Context context, String downloadFilePathName, String saveFileName, long totalBytes,String downloadURL, long recvBytes, String title) {
		// Same listener logic as the other constructors, bound to this instance.
		mOnURLConnectionListener = new URLConnection.OnURLConnectionListener() {
			private File file;

			@Override
			public void onTearDown(URLConnection downloadTask) {
				NLog.i(TAG, "onTearDown");

				synchronized (FileURLConnection.this) {
					try {
						if (null != fileChannel) {
							fileChannel.close();
							fileChannel = null;
						}
						if (null != bos) {
							bos.flush();
							bos.close();
							bos = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onTearDown(FileURLConnection.this);
								}
							}
						});
					}
				}
			}

			@Override
			public void onSetup(URLConnection downloadTask) {
				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onSetup(FileURLConnection.this);
								}
							}
						});
					}
				}
			}

			@Override
			public void onRecevieData(URLConnection downloadTask, ByteBuffer data) {
				if (mURLConnection == null)
					return;
				synchronized (FileURLConnection.this) {
					try {
						if (null != bos) {
							mCurRecvBytes += data.remaining();
							fileChannel.write(data);
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (null != mHandler) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (null != mOnSubURLConnectionListner) {
										mOnSubURLConnectionListner.onError(FileURLConnection.this,"",-13,e.getMessage());
									}
									cancel();
								}
							});
						}
						else {
							cancel();
						}
						return;
					}
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onRecevieData(FileURLConnection.this, null);
								}
							}
						});
					}
				}

			}

			@Override
			public void onRecevieData(URLConnection downloadTask, byte[] data) {

				if (mURLConnection == null)
					return;

				try {
					synchronized (FileURLConnection.this) {
						if (null != bos) {
							bos.write(data);
						}
					}
					mCurRecvBytes += data.length;
				} catch (IOException e) {
					e.printStackTrace();

					synchronized (FileURLConnection.this) {
						if (null != mHandler) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (null != mOnSubURLConnectionListner) {
										mOnSubURLConnectionListner.onError(FileURLConnection.this,"",-13,e.getMessage());
									}
									cancel();
								}
							});
						}
					}

					return;
				}

				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onRecevieData(FileURLConnection.this, null);
								}
							}
						});
					}
				}
			}

			@Override
			public void onError(URLConnection downloadTask, String domain, int errCode, String errString) {
				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onError(FileURLConnection.this, domain, errCode,
											errString);
								}
							}
						});
					}
				}
			}

			@Override
			public void onConnect(URLConnection downloadTask, final URLResponse response) {

				if (mURLConnection == null)
					return;

				if (mTotalBytes == 0) {
					Log.i(TAG, "onConnect curRecvBytes : " + mCurRecvBytes);
					Log.i(TAG, "onConnect getContentLength : " + response.getContentLenght());
					mTotalBytes = mCurRecvBytes + response.getContentLenght();
				}

				if( mContext != null && mContext.getPackageName().compareTo("com.peldavo.nplayer.pro") == 0 ) {
					if( mDownloadURL.startsWith("http") ) {
						String responseFileName = getLastPathComponent(response.getFilename());
						if (responseFileName != null) {
							int index = mSaveFileName.lastIndexOf("/");
							if (index != -1) {
								mSaveFileName = mSaveFileName.substring(0, index + 1);
								mSaveFileName += responseFileName;
							} else {
								mSaveFileName = responseFileName;
							}
						}

						NLog.i(TAG, "190320 onConnect : " + mSaveFileName);
					}
				}

				String path = Util.getFilePath(mDownloadFilePathName);
				File p = new File(path);
				Log.i(TAG, "p exists : " + p.exists());
				Log.i(TAG, "p canWrite : " + p.canWrite());
				if (!p.exists()) {
					FileUtil.mkdir(p,mContext);
				}
				file = new File(mDownloadFilePathName);
				if (!file.exists()) {
					try {
						FileUtil.mkfile(file,mContext);
					} catch (Exception e) {
						e.printStackTrace();
						synchronized (FileURLConnection.this) {
							if (null != mHandler) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (null != mOnSubURLConnectionListner) {
											mOnSubURLConnectionListner.onError(FileURLConnection.this,"",-12,e.getMessage());
										}
										cancel();
									}
								});
							}
							else {
								cancel();
							}
						}
						return;
					}
				}

				synchronized (FileURLConnection.this) {
					bos = getFileOutputStream(file);
					if (null != bos) {
						fileChannel = bos.getChannel();
						if (null != mHandler) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (null != mOnSubURLConnectionListner) {
										mOnSubURLConnectionListner.onConnect(FileURLConnection.this, response);
									}
								}
							});
						}
					}
				}

			}

			@Override
			public void onComplete(URLConnection downloadTask) {
				NLog.i(TAG, "onComplete");

				if (mURLConnection == null)
					return;

				try {
					synchronized (FileURLConnection.this) {
						if (null != bos) {
							bos.flush();
							bos.close();
							bos = null;
						}

						if (null != fileChannel) {
							fileChannel.close();
							fileChannel = null;
						}
					}

					if( !mDownloadFilePathName.equalsIgnoreCase(mSaveFileName)) {
						String filepathName = Util.getFilePath(mSaveFileName);
						String filetype = Util.getFileExtenstion(mSaveFileName);
						String justFileName = Util.getFileOnlyName(mSaveFileName);
						// Find a free target name, appending "(n)" while the name is taken
						for ( int index = 0; ; ++index) {
								String currentFileName = mSaveFileName;
								if( index > 0 )
									 currentFileName = String.format("%s/%s(%d).%s", filepathName, justFileName,index, filetype);
								Log.e(TAG, "190320 saveFileName : " + currentFileName);
								File file = new File(currentFileName);
								if (file.exists() == false) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
										FileUtil.renameFolder(this.file, file, mContext);
									else
										this.file.renameTo(file);
									break;
								}
							}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				synchronized (FileURLConnection.this) {
					if (null != mHandler) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (null != mOnSubURLConnectionListner) {
									mOnSubURLConnectionListner.onComplete(FileURLConnection.this);
								}
							}
						});
					}
				}
			}

			private FileOutputStream getFileOutputStream(File file) {
				try {
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && FileUtil.isOnExtSdCard(file,mContext) ) {
						DocumentFile df = FileUtil.getDocumentFile(file, file.isDirectory(), mContext);
						if(df != null )
							return (FileOutputStream) mContext.getContentResolver().openOutputStream(df.getUri(), "wa");
						else
							return new FileOutputStream(file, true);
					} else {
						return new FileOutputStream(file, true);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					synchronized (FileURLConnection.this) {
						if (null != mHandler) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (null != mOnSubURLConnectionListner) {
										mOnSubURLConnectionListner.onError(FileURLConnection.this,"",-16,e.getLocalizedMessage());
									}
									cancel();
								}
							});
						}
						else {
							cancel();
						}
					}
					return null;
				}
			}
		};
		mHandler = new Handler();
		bos = null;
		fileChannel = null;
		checkSDCardUri(context,downloadFilePathName);

		this.mContext = context;
		// The counter starts at the given offset, as in the resume constructor.
		this.mCurRecvBytes = recvBytes;
		this.mTotalBytes = totalBytes;
		this.mDownloadURL = downloadURL;
		this.mDownloadFilePathName = downloadFilePathName;
		this.mSaveFileName = saveFileName;
		// title is used only here. It is not stored, so resume() builds its connection without it.
		mURLConnection = new URLConnection(downloadURL, recvBytes, mOnURLConnectionListener, title);
		mIsPaused = false;
	}

	/**
	 * Does nothing below API 21, or when the path is not on an external SD card.
	 */
	private void checkSDCardUri(Context context, String downloadFilePathName) {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			File rawFile = new File(downloadFilePathName);
			if (FileUtil.isOnExtSdCard(rawFile,context)) {
				FileUtil.mkdir(rawFile.getParentFile(),context);
			}
		}
	}

	/**
	 * Returns the part after the last '/' or '\\'. It returns null for a null name, an empty
	 * result, ".", or "..".
	 */
	private static String getLastPathComponent(String name) {
		if (name == null)
			return null;
		// Example: "a/b\\c.mp4" gives the separator at index 3 and the result "c.mp4". A name with
		// no separator gives -1, so the whole name is kept.
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(sep + 1);
		// A trailing separator, such as "dir/", leaves an empty base, so null is returned and the
		// save name is not changed.
		if (base.isEmpty() || base.equals(".") || base.equals(".."))
			return null;
		return base;
	}

	/**
	 * Pausing is a full cancel followed by setting the flag. The file and counter stay as they
	 * are, so resume() can continue from them. Without a connection it does nothing.
	 */
	public void pause() {

		if (null != mURLConnection) {
			cancel();
			mIsPaused = true;
		}
	}

	/**
	 * Does nothing unless pause() came first.
	 */
	public void resume() {
		if (mIsPaused) {
			synchronized (this) {
				// cancel() nulled the Handler, so a new one is needed or no events would be
				// delivered. It binds to the thread calling resume().
				mHandler = new Handler();
			}
			// Restarts from mCurRecvBytes using the same listener. That listener reopens the file
			// in append mode on its next onConnect.
			mURLConnection = new URLConnection(mDownloadURL, mCurRecvBytes, mOnURLConnectionListener);
			mIsPaused = false;
		}
	}

	public boolean isPaused() {
		return mIsPaused;
	}

	/**
	 * Stops delivery first, then the network, then the file. With the Handler cleared first,
	 * queued and late events are dropped instead of reaching the listener during teardown.
	 */
	public void cancel() {

		NLog.i(TAG, "cancel");

		synchronized (this) {
			// removeCallbacksAndMessages(null) drops every runnable already queued, including
			// pending progress and error events.
			if( mHandler != null )
				mHandler.removeCallbacksAndMessages(null);
			// With the Handler null, the listener callbacks skip posting. They return early once
			// mURLConnection is null below.
			mHandler = null;
		}

		// Nulling the connection makes the data, connect and complete callbacks return
		// immediately. A second cancel then skips this block.
		if (mURLConnection != null) {
			mURLConnection.cancel();
			mURLConnection = null;
		}

		synchronized (this) {
			try {
				// Each field is closed only if open and then nulled, so calling cancel again, or
				// teardown after cancel, is harmless.
				if (null != fileChannel) {
					fileChannel.close();
					fileChannel = null;
				}
				if (null != bos) {
					bos.flush();
					bos.close();
					bos = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Based on mSaveFileName, which onConnect may have replaced with the response's file name.
	 */
	public String getFileName() {
		return Util.getFileName(mSaveFileName);
	}

	public long getCurRecvBytes() {
		return mCurRecvBytes;
	}

	public long getTotalBytes() {
		return mTotalBytes;
	}

	/**
	 * True only when the counts are exactly equal. While the total is still 0 before connect, a
	 * fresh download with zero bytes also reports true.
	 */
	public boolean isDownloadCoomplete() {
		return mCurRecvBytes == mTotalBytes;
	}

	public String getDownloadURL() {
		return mDownloadURL;
	}

	/**
	 * Only one listener is kept, and setting a new one replaces the old. Posts already queued read
	 * the field when they run, so they reach the new listener.
	 */
	public void setOnFileURLConnectionListener(OnFileURLConnectionListener onSubURLConnectionListner) {
		mOnSubURLConnectionListner = onSubURLConnectionListner;
	}

	/**
	 * Null after cancel() or pause() until resume() replaces it. Every read and write of it is
	 * made under this object's lock.
	 */
	private Handler mHandler;
}
