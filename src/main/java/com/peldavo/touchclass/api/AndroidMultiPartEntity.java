/*
 * Wraps multipart request bodies so that writing them reports upload progress. writeTo hands the
 * parent entity a counting stream, and each write to that stream forwards the bytes and then
 * passes the running byte total to the listener.
 */
package com.peldavo.touchclass.api;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class AndroidMultiPartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public AndroidMultiPartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public AndroidMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public AndroidMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    /**
     * Counts the bytes passed through to the wrapped stream. Each writeTo call makes a new
     * instance, so the count starts from zero. For example, writes of 4096, 4096 and 100 bytes
     * report 4096, 8192 and 8292.
     */
    public static class CountingOutputStream extends FilterOutputStream {
        private long transferred;
        private final ProgressListener listener;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener){
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            this.transferred += length;
            this.listener.transferred(this.transferred);
        }

        @Override
        public void write(final int oneByte) throws IOException {
            out.write(oneByte);
            this.transferred += 1;
            this.listener.transferred(this.transferred);
        }
    }

    public interface ProgressListener {
        void transferred(long num);
    }
}
