/*
 * Copies files, and creates, renames or looks up files and folders, falling back to DocumentFile
 * tree access when a plain java.io call fails on a removable volume. getExtSdCardFolder finds such
 * a volume by matching the path against the roots of the app's secondary external files
 * directories. getDocumentFile then walks a persisted write-permission tree URI for that volume
 * down to the path.
 */
package com.peldavo.nplayer.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers; files on a removable SD card go through the Storage Access Framework.
 */
public class FileUtil {

	/**
	 * Streams through an 8 KB buffer. The nested finally blocks close the output before the input,
	 * and close each even when copying fails.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** The root of the removable volume holding the file, or null when it lies on primary storage. */
	private static String getExtSdCardFolder(File file, Context context) {
		File[] dirs = context.getExternalFilesDirs("external");
		try {
			String path = file.getCanonicalPath();
			// Index 0 is primary shared storage, so only secondary volumes are checked.
			for (int i = 1; i < dirs.length; i++) {
				if (dirs[i] == null)
					continue;
				String dir = dirs[i].getAbsolutePath();
				// A directory such as root/Android/data/package/files/external is cut back to
				// root.
				String root = dir.substring(0, dir.lastIndexOf("/Android/data"));
				// The test is a prefix match on the canonical path, so symlinks are resolved
				// before the comparison.
				if (path.startsWith(root))
					return root;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isOnExtSdCard(File file, Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getExtSdCardFolder(file, context) != null;
	}

	/**
	 * The DocumentFile of the given file on the removable volume, created on the way when missing,
	 * through the tree permission the user granted for that volume. Null without that permission.
	 */
	public static DocumentFile getDocumentFile(File file, boolean isDirectory, Context context) {
		String root = getExtSdCardFolder(file, context);
		if (root == null)
			return null;
		String relative;
		try {
			relative = file.getCanonicalPath().substring(root.length());
		} catch (IOException e) {
			return null;
		}
		Uri treeUri = null;
		// The volume's last path element plus ':' is matched against the second segment of a tree
		// URI, as in tree/volume:.
		String volumeRoot = root.substring(root.lastIndexOf('/') + 1) + ":";
		for (android.content.UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
			java.util.List<String> segments = p.getUri().getPathSegments();
			if (p.isWritePermission() && segments.size() >= 2 && "tree".equals(segments.get(0))
					&& volumeRoot.equals(segments.get(1))) {
				treeUri = p.getUri();
				break;
			}
		}
		if (treeUri == null)
			return null;
		DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
		String[] parts = relative.split("/");
		// Each path element is looked up and created when missing. Intermediate parts, or the last
		// part when isDirectory is set, become directories; otherwise the last part becomes an
		// octet-stream file. Empty parts from leading or doubled slashes are skipped.
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() == 0)
				continue;
			DocumentFile next = document.findFile(parts[i]);
			if (next == null) {
				if (i < parts.length - 1 || isDirectory)
					next = document.createDirectory(parts[i]);
				else
					next = document.createFile("application/octet-stream", parts[i]);
			}
			document = next;
			if (document == null)
				return null;
		}
		return document;
	}

	public static void mkdir(File dir, Context context) {
		if (dir.exists())
			return;
		// The document route runs only when mkdirs fails on a removable volume; getDocumentFile
		// creates the folders as it walks.
		if (!dir.mkdirs() && isOnExtSdCard(dir, context))
			getDocumentFile(dir, true, context);
	}

	public static void mkfile(File file, Context context) {
		try {
			if (file.createNewFile())
				return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (isOnExtSdCard(file, context))
			getDocumentFile(file, false, context);
	}

	public static void renameFolder(File source, File target, Context context) {
		if (source.renameTo(target))
			return;
		if (isOnExtSdCard(source, context)) {
			DocumentFile document = getDocumentFile(source, source.isDirectory(), context);
			if (document != null)
				document.renameTo(target.getName());
		}
	}
}
