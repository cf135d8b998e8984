/*
 * Manages sticker packs stored under the app's files directory. It downloads one zip pack per
 * folder and name, unpacks it into a matching subfolder, and answers questions about which groups
 * and items are on disk. The single shared instance keeps the last Context given to startDownLoad
 * or isDownLoadedSticker, and every running TCFileDownload reads that field in the background and
 * when broadcasting. Running downloads sit in a map keyed by folder plus name, so a later
 * isDownLoadedSticker call can pass progress to a new listener; each task removes its own key when
 * it finishes.
 */
package com.peldavo.touchclass.manager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.internal.LinkedTreeMap;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.listener.OnStickerDownloadLoadListener;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCLocale;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.util.TCUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TCStickerManager {
    private static TCStickerManager instance;
    /**
     * The class lock makes concurrent first calls share one object.
     */
    public static TCStickerManager getInst() {
        synchronized (TCStickerManager.class) {
            if (instance == null) {
                instance = new TCStickerManager();
            }
        }

        return instance;
    }

    /**
     * Shared by all downloads and overwritten by each startDownLoad and isDownLoadedSticker call,
     * so background work uses the most recent Context.
     */
    Context mContext;
    private TCStickerManager() {}
    /**
     * In-flight TCFileDownload tasks, keyed by fileFolder + fileName joined with no separator;
     * startDownLoad adds entries and onPostExecute removes them.
     */
    private Map mDownLoadMap = new HashMap();

    /**
     * Returns every entry of filesDir/cpId/stickerGroup/app, files and subfolders alike, as File
     * objects in the order listFiles gives them; returns null when that folder does not exist.
     */
    public ArrayList getStickerItemList(Context context, String cpId, String stickerGroup) {

        // stickerGroup 여기서 그룹위치까지만 함 그 위치에 있는 모든 파일들을 받아단다.
        String filePath = context.getFilesDir().getAbsolutePath() + "/" + cpId + "/" + stickerGroup + "/app";
        File directory = new File(filePath);
        if (directory.exists()) {
            File[] files = directory.listFiles();
            ArrayList fileList = new ArrayList();
            for (int i = 0; i < files.length; i++) {

                String fileName = files[i].getName();
                fileList.add(files[i]);
                Log.e("Files", "FileName:" + files[i].getName());

            }
            return fileList;
        }
        return null;
    }

    public Map getStickerMapByUrl(String imgUrl) {
        String[] imgUrlInfo = imgUrl.split("/");
        if (imgUrlInfo.length > 3) {
            String cpId = imgUrlInfo[imgUrlInfo.length - 3];
            String stickerGroup = imgUrlInfo[imgUrlInfo.length - 2];
            String stickerName = imgUrlInfo[imgUrlInfo.length - 1];
            // LinkedTreeMap iterates in insertion order, so the keys come out as group, name,
            // item.
            Map stickerInfo = new LinkedTreeMap();
            stickerInfo.put("group", cpId);
            stickerInfo.put("name", stickerGroup);
            stickerInfo.put("item", stickerName);

            return stickerInfo;
        }
        return null;
    }

    /**
     * Handles local paths whose second-to-last segment is "app", as laid out under
     * filesDir/cpId/group/app/. For example, ".../cpA/groupB/app/x.png" skips the app segment and
     * gives group cpA, name groupB and item x.png; any other path gives null.
     */
    public Map getStickerMap(String imgUrl) {
        String[] imgUrlInfo = imgUrl.split("/");
        String checkApp = imgUrlInfo[imgUrlInfo.length - 2];
        if (checkApp != null && checkApp.equals("app")) {
            String cpId = imgUrlInfo[imgUrlInfo.length - 4];
            String stickerGroup = imgUrlInfo[imgUrlInfo.length - 3];
            String stickerName = imgUrlInfo[imgUrlInfo.length - 1];
            Map stickerInfo = new LinkedTreeMap();
            stickerInfo.put("group", cpId);
            stickerInfo.put("name", stickerGroup);
            stickerInfo.put("item", stickerName);

            return stickerInfo;
        }
        return null;
    }

    public String getStickerServerUrl(String stickerGroup, String stickerName, String imgName) {
        // The template goes through SecureUtil.convertUrl first, and that call's result is the
        // format string for domain, group, name and image.
        String imgUrlTemp = "%s/sticker/%s/%s/%s";
        imgUrlTemp = SecureUtil.convertUrl(imgUrlTemp);

        return String.format(imgUrlTemp, TCURL.getResourceDomain(), stickerGroup, stickerName, imgName);
    }

    /**
     * Local counterpart of getStickerServerUrl, giving filesDir/group/name/image; it does not
     * check that the file exists.
     */
    public String getStickerPath(Context context, String stickerGroup, String stickerName, String imgName) {
        return context.getFilesDir().getAbsolutePath() + "/" + stickerGroup + "/" + stickerName + "/" + imgName;
    }

    public void deleteSticker(Context context, String cpId) {
        String filePath = context.getFilesDir().getAbsolutePath() + "/" + cpId;

        deleteDir(filePath);
    }

    /**
     * Deletes depth-first, removing children before their folder, because File.delete fails on a
     * non-empty directory. A missing path makes listFiles return null, and the method returns at
     * once.
     */
    void deleteDir(String filePath) {
        File rootDir = new File(filePath);
        // 그룹위치에 있는 폴더리스트를 가져옴
        File[] foldernames = rootDir.listFiles();

        if (foldernames == null)
            return;

        // 폴더리스트만큼 루프
        for (int i = 0; i < foldernames.length; i++) {
            File full_path = foldernames[i];

            // full_path 가 디렉토리라면 재귀적으로 모든 하위 디렉토리를 뒤진다.
            if (full_path.isDirectory()) {
                deleteDir(full_path.getAbsolutePath());
            } else {
                // full_path 가 디렉토리가 아니면 해당 파일을 삭제
                full_path.delete();
            }
        }
        // 모두 삭제후 폴더 그자체를 삭제한다.
        rootDir.delete();
    }


    /**
     * Returns the folder names under filesDir/stickerGroup that the current language may show;
     * returns null when the folder is missing or the group is not allowed.
     */
    public String[] getStickerGroupList(Context context, String stickerGroup) {
        String filePath = context.getFilesDir().getAbsolutePath() + "/" + stickerGroup;
        File directory = new File(filePath);

        String lang = TCLocale.getCurrentLanguage();

        if (directory.exists()) {
            // 공통그룹
            if (stickerGroup.equals("common")) {
                List foldeNameList = new ArrayList();
                // For the common group, the "-en" substring selects by language: ko keeps folders
                // without it, and any other language keeps only folders with it. For example,
                // [basic, basic-en] yields [basic] for ko and [basic-en] otherwise.
                if (lang.equals("ko")) {
                    String[] folderNameList = directory.list();
                    for (String folderName : folderNameList) {
                        if (!folderName.contains("-en")) {
                            foldeNameList.add(folderName);
                        }
                    }
                } else {
                    String[] folderNameList = directory.list();
                    for (String folderName : folderNameList) {
                        if (folderName.contains("-en")) {
                            foldeNameList.add(folderName);
                        }
                    }
                }
                String[] values = new String[foldeNameList.size()];
                return (String[]) foldeNameList.toArray(values);
            } else {
                // 교재그룹 대한민국만
                if (lang.equals("ko") && stickerGroup.equals(TCSession.getInst().getCpId())) {
                    // A group other than common is listed only when the language is ko and the
                    // group equals the session's cpId, and then all entries are returned
                    // unfiltered.
                    return directory.list();
                }
            }
        }

        return null;
    }

    /**
     * Starts one background download and registers it. AsyncTask requires execute to run on the
     * main thread, so the put below happens before onPostExecute can remove the key.
     */
    public void startDownLoad(Context context, String fileName, String fileFolder, OnStickerDownloadLoadListener ls) {
        mContext = context;
        TCFileDownload fileDownload = new TCFileDownload();
        fileDownload.downLoad(fileName, fileFolder, ls);
        mDownLoadMap.put(fileFolder + fileName, fileDownload);
    }

    /**
     * Reports whether filesDir/fileFolder/fileName exists, which is the folder a download unpacks
     * into. It also points any running download under the same key at ls, so later progress and
     * completion reach the new listener.
     */
    public boolean isDownLoadedSticker(Context context, String fileFolder, String fileName, OnStickerDownloadLoadListener ls) {
        mContext = context;
        String filePath = context.getFilesDir().getAbsolutePath() + "/" + fileFolder + "/" + fileName;
        File file = new File(filePath);
        if (mDownLoadMap != null) {
            TCFileDownload fileDownload = (TCFileDownload) mDownLoadMap.get(fileFolder + fileName);
            if (fileDownload != null) {
                fileDownload.setDownLoadListener(ls);
            }
        }
        return file.exists();
    }

    /**
     * One task per pack, because an AsyncTask instance can run only once. doInBackground returns
     * "ok" or "error", and onPostExecute turns that into listener calls.
     */
    class TCFileDownload extends AsyncTask<String, Integer, String> {
        /**
         * Can be replaced while the task runs, through setDownLoadListener; it is read on the main
         * thread.
         */
        OnStickerDownloadLoadListener mLs;

        public void setDownLoadListener(OnStickerDownloadLoadListener ls) {
            mLs = ls;
        }
        public String mType;
        public String mFileFolder;
        public String mFileName;
        public void downLoad(String fileName, String fileFolder, OnStickerDownloadLoadListener downloadListener) {
            mLs = downloadListener;
            mFileName = fileName;
            mFileFolder = fileFolder;

            // The pack address is domain/sticker/folder/name/pack.zip; it is signed and passed as
            // the task's only parameter.
            String url = String.format("%s/sticker/%s/%s/pack.zip", TCURL.getResourceDomain(), mFileFolder, mFileName);

            //file download
            execute(SecureUtil.getSignedUrl(url, 90 * 1000L));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... sUrl) {
            // The zip is saved at filesDir/folder/name.zip and its contents go to
            // filesDir/folder/name/; mContext here is the manager's shared field.
            String fileDir = mContext.getFilesDir().getAbsolutePath() + "/" + mFileFolder;
            String targetRootDir = fileDir + "/" + mFileName + "/";
            // 받는 파일
            String targetFileDir = fileDir + "/" + mFileName + ".zip";
            String fileUrl = sUrl[0];

            // Stays "ok" unless downloading, reading or unzipping fails; onPostExecute checks it
            // for exactly "ok".
            String errorCode = "ok";
            InputStream is = null;
            FileOutputStream output = null;
            File postFile = null;
            try {
                URL url = new URL(fileUrl);

                //open the connection
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                is = new BufferedInputStream(connection.getInputStream(), 8192);

                // 저장할 디렉토리 생성
                File dir = new File(fileDir);
                if (!dir.exists()) {
                    dir.setExecutable(false, true);
                    dir.setReadable(true);
                    dir.setWritable(false, true);
                    dir.mkdir();
                }

                postFile = new File(targetFileDir);
                output = new FileOutputStream(postFile);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                long time = System.currentTimeMillis();
                long tempTime = 0;

                while ((count = is.read(data)) != -1) {
                    total += count;
                    tempTime = System.currentTimeMillis();
                    // Progress is sent only when the length is known, and at most once per 100 ms.
                    // total is a long, so total * 100 does not overflow; for example, 524288 of
                    // 2097152 bytes gives 25.
                    if (fileLength > 0 && tempTime - time > 100) {
                        // 전체파일용량과 현재까지 받은량을 백분율로 수치화 시켜서 해당 값을 UI 스레드에 업데이트 시켜라
                        // 이때 onProgressUpdate 함수가 호출된다.,
                        publishProgress((int) (total * 100 / fileLength));
                        time = tempTime;
                    }
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();
                // closing streams
                output.close();
                is.close();
            } catch (IOException e) {
                errorCode = "error";
                // 실패 시 열려 있는 스트림을 닫는다.
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    if (is != null)
                        is.close();
                } catch (IOException closeError) {
                }
            }

            // Unpacking runs only after a complete download; afterwards the zip file is deleted
            // whether or not unpacking succeeded.
            if (!errorCode.equals("error")) {
                File targetFile = new File(targetRootDir);
                if (!targetFile.isDirectory()) {
                    targetFile.setExecutable(false, true);
                    targetFile.setReadable(true);
                    targetFile.setWritable(false, true);
                    targetFile.mkdirs();
                }

                FileInputStream fin = null;
                ZipInputStream zin = null;
                //압축파일을 읽기 위해 설정

                try {
                    fin = new FileInputStream(postFile);
                    zin = new ZipInputStream(fin);

                    // The added separator stops a sibling folder such as name2/ from matching the
                    // name/ prefix.
                    String canonicalRootDir = targetFile.getCanonicalPath() + File.separator;

                    ZipEntry ze;
                    while ((ze = zin.getNextEntry()) != null) {
                        String type = ze.getName();

                        File file = new File(targetRootDir, type);
                        // Entries that resolve outside the target folder are skipped; for example,
                        // "../x.png" resolves to filesDir/folder/x.png and fails the prefix test.
                        if (!file.getCanonicalPath().startsWith(canonicalRootDir)) {
                            continue;
                        }
                        // Directory entries create folders; a file entry also creates its missing
                        // parent folders.
                        if (ze.isDirectory()) {
                            File rootDir = new File(file.getAbsolutePath());
                            if (!rootDir.isDirectory()) {
                                rootDir.setExecutable(false, true);
                                rootDir.setReadable(true);
                                rootDir.setWritable(false, true);
                                rootDir.mkdirs();
                            }
                        } else {
                            File parentDir = file.getParentFile();
                            if (!parentDir.isDirectory())
                                parentDir.mkdirs();
                            // A failed entry marks the whole result as error, but unpacking
                            // continues with the remaining entries.
                            if (unzipEntry(zin, file) == null)
                                errorCode = "error";
                        }
                    }
                } catch (IOException e) {
                    // A zip that cannot be opened or read also ends as error; the finally block
                    // closes both streams.
                    errorCode = "error";
                } finally {
                    if (zin != null) {
                        try {
                            zin.close();
                        } catch (IOException e) {
                            TCUtil.printStatckTrack(e);
                        }
                    }

                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException e) {
                            TCUtil.printStatckTrack(e);
                        }
                    }
                }
                // / 압축파일읽기

                if (postFile != null)
                    postFile.delete();
            }
            return errorCode;
        }

        /**
         * Copies the current entry to its end; an IOException is logged, not rethrown, and null
         * is returned.
         */
        protected File unzipEntry(ZipInputStream zipInputStream, File file) {

            FileOutputStream fileOutputStream = null;

            try {
                // FileOutputStream truncates an existing file, so unpacking again overwrites
                // earlier content.
                fileOutputStream = new FileOutputStream(file);

                byte[] data = new byte[8192];
                while (true) {
                    int i = zipInputStream.read(data);
                    // -1 marks the end of the current entry, not of the archive, so getNextEntry
                    // can move on afterwards.
                    if (-1 == i)
                        break;
                    fileOutputStream.write(data, 0, i);
                }

            } catch (IOException e) {
                TCUtil.printStatckTrack(e);
                // A null result tells doInBackground that this entry failed.
                file = null;
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        TCUtil.printStatckTrack(e);
                    }
                }
            }

            return file;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mLs != null) {
                // Runs on the main thread with the percentage from publishProgress, tagged with
                // the pack name.
                mLs.onDownloadProgress(mFileName, values[0]);
            }
        }

        @Override
        protected void onPostExecute(String errorCode) {
            // Only on "ok" does the broadcast go out, and it is sent before the listener hears of
            // completion.
            if (errorCode.equals("ok")) {
                sendBroadcast();
                if (mLs != null) {
                    mLs.onDownloadComplete();
                }
            } else {
                if (mLs != null) {
                    mLs.onDownloadFail();
                }
            }

            // Removing the key in both cases stops isDownLoadedSticker from attaching listeners to
            // a finished task.
            mDownLoadMap.remove(mFileFolder + mFileName);
        }

        private void sendBroadcast() {
            // File Download 가 완료 되었음을 알리기위해 브로드캐스트를 보낸다.
            Intent mRefreshIntent = new Intent("com.peldavo.touchclass.broadcast.sticker");
            // The broadcast uses the shared mContext and is skipped when that field is unset.
            if (mContext != null)
                mContext.sendBroadcast(mRefreshIntent);
        }
    }
}
