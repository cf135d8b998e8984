/*
 * Builds upload and download calls against the cp domain. Images and movies go as multipart
 * requests, with the file in a part named file and session values as text parts made by
 * createPartFromString. A default profile image is sent as a plain form post, and a logo is
 * fetched as a raw body. File parts stream through UploadRequestBody, which reads the file in
 * 2048-byte chunks and posts progress to the main thread for an optional UploadCallbacks listener.
 */
package com.peldavo.touchclass.api.request;

import android.os.Handler;
import android.os.Looper;

import com.peldavo.touchclass.api.ApiCall;
import com.peldavo.touchclass.api.ApiProvider;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.util.TCURL;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Url;

public class UploadRequest {
    private static Service cpService() {
        return new ApiProvider(TCURL.getCpDomain()).get(Service.class);
    }

    /**
     * The url may be absolute or relative to the cp base. The part's file name is always image.jpg
     * whatever the file is called, and no listener is passed, so progress posts do nothing.
     */
    public static ApiCall<String> uploadImage(String url, File file) {
        Map<String, RequestBody> params = new HashMap<>();
        params.put("oAuth_Uuid", createPartFromString(TCSession.getInst().getAuthUuid()));
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", "image.jpg", new UploadRequestBody(file, MediaType.parse("multipart/form-data"), null));
        return cpService().uploadImage(url, part, params);
    }

    /**
     * Profile uploads add the session's email and cpId as text parts next to oAuth_Uuid and post
     * to the fixed member upload path.
     */
    public static ApiCall<String> uploadProfileImage(File file) {
        Map<String, RequestBody> params = new HashMap<>();
        params.put("oAuth_Uuid", createPartFromString(TCSession.getInst().getAuthUuid()));
        params.put("Mb_Mail", createPartFromString(TCSession.getInst().getEmail()));
        params.put("Cp_Id", createPartFromString(TCSession.getInst().getCpId()));
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", "image.jpg", new UploadRequestBody(file, MediaType.parse("multipart/form-data"), null));
        return cpService().uploadProfileImage(part, params);
    }

    /**
     * A form post rather than multipart: no file is sent, only the session fields and Num.
     */
    public static ApiCall<String> defaultUploadProfileImage(String num) {
        Map<String, String> params = new HashMap<>();
        params.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        params.put("Mb_Mail", TCSession.getInst().getEmail());
        params.put("Cp_Id", TCSession.getInst().getCpId());
        params.put("Num", num);
        return cpService().defaultUploadProfileImage(params);
    }

    public static ApiCall<String> uploadMovieFile(File file) {
        Map<String, RequestBody> params = new HashMap<>();
        params.put("oAuth_Uuid", createPartFromString(TCSession.getInst().getAuthUuid()));
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", "movie.mp4", new UploadRequestBody(file, MediaType.parse("multipart/form-data"), null));
        return cpService().uploadMovieFile("Keep-Alive","UTF-8","multipart/form-data",part,params);
    }

    public static ApiCall<ResponseBody> downloadLogoImage(String imageURL) {
        return cpService().downloadLogoImage(imageURL);
    }

    interface Service {
        @Multipart
        @POST
        ApiCall<String> uploadImage(@Url String url, @Part MultipartBody.Part file, @PartMap Map<String, RequestBody> params);

        @Multipart
        @POST("/files/Upload/Member")
        ApiCall<String> uploadProfileImage(@Part MultipartBody.Part file, @PartMap Map<String, RequestBody> params);

        @FormUrlEncoded
        @POST("/files/Upload/Image")
        ApiCall<String> defaultUploadProfileImage(@FieldMap Map<String, String> params);

        @Multipart
        @POST("/files/Upload/Movie")
        ApiCall<String> uploadMovieFile(
                @Header("Connection") String connection,
                @Header("Accept-Charset") String acceptCharset,
                @Header("ENCTYPE") String enctype,
                @Part MultipartBody.Part file,
                @PartMap Map<String, RequestBody> params
        );

        @GET
        ApiCall<ResponseBody> downloadLogoImage(@Url String imageUrl);
    }

    // 파일을 업로드할 때 파일 업로드의 진행 상태를 체크되도록 하는 부분
    public static class UploadRequestBody extends RequestBody {

        /**
         * contentLength reports this file's length and writeTo streams it later, so the file must
         * not change size between the two or the declared length will not match the bytes sent.
         */
        private File mFile;
        /**
         * Optional: when null, progress runs are still posted but do nothing.
         */
        private UploadCallbacks mListener;
        MediaType mMediaType;

        /**
         * Bytes read and written per pass of the writeTo loop.
         */
        private static final int DEFAULT_BUFFER_SIZE = 2048;

        public UploadRequestBody(File file, MediaType mediaType, UploadCallbacks Listener) {
            mFile = file;
            mListener = Listener;
            mMediaType = mediaType;
        }

        @Override
        public MediaType contentType() {
            return mMediaType;
        }

        @Override
        public long contentLength() throws IOException {
            return mFile.length();
        }

        /**
         * Streams the file into the sink chunk by chunk and closes the input stream in finally,
         * whether or not writing fails.
         */
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long fileLength = mFile.length();
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            FileInputStream stream = new FileInputStream(mFile);
            try {
                // Progress runs are posted to the main looper, so the listener is called on the
                // main thread, not the thread writing the body.
                Handler handler = new Handler(Looper.getMainLooper());
                long uploaded = 0;
                int read;
                // Each pass posts progress before counting the chunk just read, so an update
                // reports bytes already written: a 5000-byte file posts 0, 2048 and 4096, giving
                // 0, 40 and 81 percent. An empty file never enters the loop, so no update divides
                // by a zero total.
                while ((read = stream.read(buffer)) != -1) {

                    //업로드율 계산
                    handler.post(new ProgressUpdater(uploaded, fileLength));
                    uploaded += read;
                    sink.write(buffer, 0, read);
                }
            }catch (Exception e){
                throw e;
            } finally {
                stream.close();
            }
        }

        /**
         * Holds a snapshot of the counts taken when it was posted, since the loop keeps changing
         * uploaded while runs wait on the main thread.
         */
        private class ProgressUpdater implements Runnable {
            private long mUploaded;
            private long mTotal;
            public ProgressUpdater(long uploaded, long total) {
                mUploaded = uploaded;
                mTotal = total;
            }

            @Override
            public void run() {
                // Multiplying before dividing in long arithmetic keeps the fraction: 2048 of 5000
                // gives 204800 / 5000 = 40, where dividing first would give 0.
                if (mListener != null)
                    mListener.onProgressUpdate((int)(100 * mUploaded / mTotal));
            }
        }
    }

    /**
     * Receives upload progress as a whole percentage, called on the main thread.
     */
    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);
    }

    public static RequestBody createPartFromString(String descriptionString) {
        return RequestBody.create(MultipartBody.FORM, descriptionString );
    }

}
