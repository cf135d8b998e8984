/*
 * Loads the player's native libraries in a fixed order and sets up shared native state, guarded by
 * isLibInitSuccessed so a successful init makes later calls return true at once. Each init variant
 * loads the runtime and supporting libraries, tries a codec library chosen by SDK level (failure
 * clears sIsHWCodecSupported), loads "nplayer", calls NewinMediaPlayer.initLibNative and starts
 * the shared HttpServer if it is not running. The license variants then pass a license string and
 * asset bytes to MediaPlayer.initLibrary, while init(Context, String) installs the DTS license
 * instead. The variants differ mainly in where the ffmpeg library is loaded from. release clears
 * the flag so the sequence can run again.
 */
package com.peldavo.nplayer.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.peldavo.nplayer.net.HttpServer;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class nPlayerSDK {

	public static final String TAG = nPlayerSDK.class.getName();

	/**
	 * Shared by every init variant; set true only at the end of a successful run and cleared by
	 * release.
	 */
	private static boolean isLibInitSuccessed = false;
	/**
	 * Starts true and is set false only when loading the codec library throws; nothing here resets
	 * it, including release.
	 */
	private static boolean sIsHWCodecSupported = true;

	/**
	 * Loads ffmpeg from the absolute file path given; a missing license asset or a rejected
	 * license ends in a plain Exception with no message.
	 */
	public static boolean initVFPv3D16Path(Context context, String license, String assetPath, String ffmpegPath) throws Exception {
		if (isLibInitSuccessed) {
			return true;
		}

		AssetManager assetManager = context.getAssets();
		// Opening the asset first checks that it exists before any library is loaded.
		try {
			assetManager.open(assetPath);
		} catch (IOException e1) {
			e1.printStackTrace();

            isLibInitSuccessed = false;
			throw new Exception();
		}

		// Libraries load one by one in this order; System.loadLibrary maps a name such as
		// "openssl" to libopenssl.so, and a missing required one throws UnsatisfiedLinkError,
		// which is not caught here.
		System.loadLibrary("c++_shared");
		System.loadLibrary("openssl");
		System.load(ffmpegPath);
		System.loadLibrary("fribidi");
		System.loadLibrary("soundtouch");
		System.loadLibrary("sonic");
		System.loadLibrary("rtmp");
		System.loadLibrary("iconv");
		System.loadLibrary("cifs");
		System.loadLibrary("boost");
		System.loadLibrary("charsetdetect");
		System.loadLibrary("nfs");
		// A load failure for this library is ignored and setup continues.
		try {
			System.loadLibrary("cdncore");
		} catch (UnsatisfiedLinkError e) {
			// cdncore is optional
		}

		System.loadLibrary("uuid");
		System.loadLibrary("nplayer.core");
		System.loadLibrary("nplayer.net");
		System.loadLibrary("nplayer.media.core");
		System.loadLibrary("nplayer.media.android");

		// SDK 10 or lower loads codec.9, 11 to 15 loads codec.14, and 16, 17, 18 and 19 each load
		// their own mediacodec library; above 19 nothing is loaded and sIsHWCodecSupported stays
		// true.
		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				System.loadLibrary("nplayer.media.codec.9");
			} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				System.loadLibrary("nplayer.media.codec.14");
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
				System.loadLibrary("mediacodec.16");
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
				System.loadLibrary("mediacodec.17");
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
				System.loadLibrary("mediacodec.18");
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
				System.loadLibrary("mediacodec.19");
			}
		} catch (UnsatisfiedLinkError e) {
			sIsHWCodecSupported = false;
		}

		System.loadLibrary("nplayer");

		// Called only after every library above has been loaded.
		NewinMediaPlayer.initLibNative(context);

		// The shared server is initialized with 0 and started only if it is not already running,
		// so repeated setup does not start it twice.
		HttpServer.sharedServer().init(0);
		if (!HttpServer.sharedServer().isRunning()) {
			HttpServer.sharedServer().start();
			Log.i(TAG, "http server start");
		}

		try {
			// The buffer is sized from available() and filled with one read call; a false result
			// from initLibrary turns into a plain Exception.
			InputStream is = assetManager.open(assetPath);
			int size = is.available();
			byte[] licenseBuffer = new byte[size];
			is.read(licenseBuffer, 0, size);
			if (!MediaPlayer.initLibrary(context, license, licenseBuffer)) {
                isLibInitSuccessed = false;

                throw new Exception();
            }
		} catch (IOException e) {
			e.printStackTrace();

            isLibInitSuccessed = false;

			throw new Exception();
		}

		isLibInitSuccessed = true;

		Log.i(TAG, "nPlayerSDK InitVFPv3D16 successed");

		return true;
	}
	
	/**
	 * Same sequence as initVFPv3D16Path, but ffmpeg is loaded from the app's lib directory built
	 * from the package name: package p gives "/data/data/p/lib/libffmpeg.so".
	 */
	public static boolean initVFPv3D16(Context context, String license, String assetPath, String packageName) throws Exception {
		if (isLibInitSuccessed) {
			return true;
		}

		AssetManager assetManager = context.getAssets();
		try {
			assetManager.open(assetPath);
		} catch (IOException e1) {
			e1.printStackTrace();

            isLibInitSuccessed = false;
			throw new Exception();
		}

        System.loadLibrary("c++_shared");
        System.loadLibrary("openssl");
		String libPath = "/data/data/" + packageName + "/lib/";
        System.load(libPath + "libffmpeg.so");
		System.loadLibrary("fribidi");
		System.loadLibrary("soundtouch");
		System.loadLibrary("sonic");
		System.loadLibrary("rtmp");
		System.loadLibrary("iconv");
		System.loadLibrary("cifs");
		System.loadLibrary("boost");
		System.loadLibrary("charsetdetect");
		System.loadLibrary("nfs");
		try {
			System.loadLibrary("cdncore");
		} catch (UnsatisfiedLinkError e) {
			// cdncore is optional
		}

		System.loadLibrary("uuid");
		System.loadLibrary("nplayer.core");
		System.loadLibrary("nplayer.net");
		System.loadLibrary("nplayer.media.core");
		System.loadLibrary("nplayer.media.android");

        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                System.loadLibrary("nplayer.media.codec.9");
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                System.loadLibrary("nplayer.media.codec.14");
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                System.loadLibrary("mediacodec.16");
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                System.loadLibrary("mediacodec.17");
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                System.loadLibrary("mediacodec.18");
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                System.loadLibrary("mediacodec.19");
            }
        } catch (UnsatisfiedLinkError e) {
            sIsHWCodecSupported = false;
        }

		System.loadLibrary("nplayer");

		NewinMediaPlayer.initLibNative(context);

		HttpServer.sharedServer().init(0);
		if (!HttpServer.sharedServer().isRunning()) {
			HttpServer.sharedServer().start();
			Log.i(TAG, "http server start");
		}

		try {
			InputStream is = assetManager.open(assetPath);
			int size = is.available();
			byte[] licenseBuffer = new byte[size];
			is.read(licenseBuffer, 0, size);
			if (!MediaPlayer.initLibrary(context, license, licenseBuffer)) {
                isLibInitSuccessed = false;

                throw new Exception();
            }
		} catch (IOException e) {
			e.printStackTrace();

            isLibInitSuccessed = false;

			throw new Exception();
		}

		isLibInitSuccessed = true;
		Log.i(TAG, "nPlayerSDK InitVFPv3D16 successed");

		return true;
	}

	/**
	 * Reads the raw dts_decoder resource into a buffer sized by available() and passes it to the
	 * DTS license installer; an I/O error returns false. init(Context, String) calls it last,
	 * after all libraries are loaded.
	 */
	public static boolean initializeDTSDecoder(Context context) {
		try {
			InputStream is = context.getResources().openRawResource(R.raw.dts_decoder);
			int size = is.available();
			byte[] dtsLicenseBuffer = new byte[size];
			is.read(dtsLicenseBuffer, 0, size);

			return MediaPlayer.installDTSDecoderLicense(dtsLicenseBuffer);
		} catch (IOException e) {
			e.printStackTrace();

			return false;
		}
	}

	/**
	 * Variant without a license: nplayer.util is loaded before Utility.getFFmpegVersion is called,
	 * and an external ffmpeg file is used only when its version string equals the one reported for
	 * null.
	 */
	public static boolean init(Context context, String ffmpegPath) {
		if (isLibInitSuccessed) {
			return true;
		}

		System.loadLibrary("c++_shared");
		System.loadLibrary("openssl");
		System.loadLibrary("nplayer.util");

		if (ffmpegPath != null && ffmpegPath.length() > 0) {
			// A path outside the app's files directory is copied to "<filesDir>/libffmpeg.so" and
			// that copy is used; if the copy fails, the error is only printed and the installed
			// path is still used.
			if (!ffmpegPath.startsWith(context.getFilesDir().getPath())) {
				String installedPath = String.format("%s/%s", context.getFilesDir().getPath(), "libffmpeg.so");
				try {
					FileUtil.copy(new File(ffmpegPath), new File(installedPath));
				} catch (IOException e) {
					e.printStackTrace();
				}
				ffmpegPath = installedPath;
			}

			// On a version mismatch the bundled "ffmpeg" library is loaded instead of the external
			// file.
			if (Utility.getFFmpegVersion(null).equals(Utility.getFFmpegVersion(ffmpegPath))) {
				System.load(ffmpegPath);
			} else {
				System.loadLibrary("ffmpeg");
			}
		} else {
			System.loadLibrary("ffmpeg");
		}

		System.loadLibrary("fribidi");
		System.loadLibrary("soundtouch");
		System.loadLibrary("sonic");
		System.loadLibrary("rtmp");
		System.loadLibrary("iconv");
		System.loadLibrary("cifs");
		System.loadLibrary("boost");
		System.loadLibrary("charsetdetect");
		System.loadLibrary("nfs");
		// Unlike the other variants, this one does not try cdncore.
		System.loadLibrary("uuid");

		System.loadLibrary("nplayer.core");
		System.loadLibrary("nplayer.net");
		System.loadLibrary("nplayer.media.core");
		System.loadLibrary("nplayer.media.android");

		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				System.loadLibrary("nplayer.media.codec.9");
			} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				System.loadLibrary("nplayer.media.codec.14");
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
				System.loadLibrary("mediacodec.16");
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
				System.loadLibrary("mediacodec.17");
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
				System.loadLibrary("mediacodec.18");
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
				System.loadLibrary("mediacodec.19");
			}
		} catch (UnsatisfiedLinkError e) {
            e.printStackTrace();

            sIsHWCodecSupported = false;
        }

        System.loadLibrary("nplayer");

        NewinMediaPlayer.initLibNative(context);

        HttpServer.sharedServer().init(0);
        if (!HttpServer.sharedServer().isRunning()) {
            HttpServer.sharedServer().start();
            Log.i(TAG, "http server start");
        }

        // The flag is set before the DTS step, so a DTS failure makes this call return false, yet
        // later calls return true without retrying.
        isLibInitSuccessed = true;

        return initializeDTSDecoder(context);
	}

	/**
	 * Uses the bundled ffmpeg, since a null path takes the loadLibrary("ffmpeg") branch.
	 */
	public static boolean init(Context context) {
		return init(context, null);
	}

	/**
	 * License variant that uses the bundled ffmpeg; it checks the license asset, loads the same
	 * library set, then validates the license as initVFPv3D16Path does.
	 */
	public static boolean init(Context context, String license, String assetPath) throws Exception {
		if (isLibInitSuccessed) {
			return true;
		}

		AssetManager assetManager = context.getAssets();
		try {
			assetManager.open(assetPath);
		} catch (IOException e) {
			e.printStackTrace();

            isLibInitSuccessed = false;

			throw new Exception();
		}

		System.loadLibrary("c++_shared");
		System.loadLibrary("openssl");
		System.loadLibrary("ffmpeg");
		System.loadLibrary("fribidi");
		System.loadLibrary("soundtouch");
		System.loadLibrary("sonic");
		System.loadLibrary("rtmp");
		System.loadLibrary("iconv");
		System.loadLibrary("cifs");
		System.loadLibrary("boost");
		System.loadLibrary("charsetdetect");
		System.loadLibrary("nfs");
		try {
			System.loadLibrary("cdncore");
		} catch (UnsatisfiedLinkError e) {
            // cdncore is optional
		}

		System.loadLibrary("uuid");

		System.loadLibrary("nplayer.core");
		System.loadLibrary("nplayer.net");
		System.loadLibrary("nplayer.media.core");
		System.loadLibrary("nplayer.media.android");

		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				System.loadLibrary("nplayer.media.codec.9");
			} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				System.loadLibrary("nplayer.media.codec.14");
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
				System.loadLibrary("mediacodec.16");
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
				System.loadLibrary("mediacodec.17");
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
				System.loadLibrary("mediacodec.18");
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
				System.loadLibrary("mediacodec.19");
			}
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();

			sIsHWCodecSupported = false;
        }

        System.loadLibrary("nplayer");

        NewinMediaPlayer.initLibNative(context);

        HttpServer.sharedServer().init(0);
        if (!HttpServer.sharedServer().isRunning()) {
            HttpServer.sharedServer().start();
            Log.i(TAG, "http server start");
        }

        try {
            InputStream is = assetManager.open(assetPath);
            int size = is.available();
            byte[] licenseBuffer = new byte[size];
            is.read(licenseBuffer, 0, size);
            if (!MediaPlayer.initLibrary(context, license, licenseBuffer)) {
                isLibInitSuccessed = false;

                throw new Exception();
            }
        } catch (IOException e) {
            e.printStackTrace();

			isLibInitSuccessed = false;

            throw new Exception();
        }

        isLibInitSuccessed = true;

        Log.i(TAG, "nPlayerSDK Init successed : " + context.getPackageName());

        return true;
    }

    /**
     * @return {@code true} if {@link nPlayerSDK} library is initialized.
     */
    public static boolean isLibInitSuccessed() {
        return isLibInitSuccessed;
    }

    /**
     * The server is stopped only below SDK 14; on newer versions it keeps running. The flag is
     * cleared regardless, so the next init call runs its full sequence again.
     */
    public static void release() {
        Log.e(TAG, "release start");

        if (isLibInitSuccessed) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                HttpServer.sharedServer().stop();
            }
        }

        isLibInitSuccessed = false;

        Log.e(TAG, "release end");

    }

	/**
	 * True below SDK 14, when the device check returns true, or when the codec library failed to
	 * load; for example SDK 19 with mediacodec.19 missing returns true.
	 */
	public static boolean isOnlyEmbeddedPlayerSupported() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return true;
		}

		if (isHuaweiDeviceCheck()) {
			return true;
		}

		return !sIsHWCodecSupported;
	}

	/**
	 * Always returns false, so isOnlyEmbeddedPlayerSupported depends only on the SDK level and the
	 * codec flag.
	 */
	public static boolean isHuaweiDeviceCheck() {
		// Huawei device detection is disabled
		return false;
	}
}
