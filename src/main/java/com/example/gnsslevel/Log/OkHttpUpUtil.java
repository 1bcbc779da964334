/*
 * Sends one file as a multipart/form-data POST on a background OkHttp call and reports progress
 * and the result through HttpUpListener. uploadFile wraps the file in ProgressFileBody, which
 * OkHttp sizes with contentLength and then streams with writeTo, calling onUpFile after each
 * chunk. The Callback then reports either onFailure or onResponse with the body text. Uploads
 * share only the client.
 */
package com.example.gnsslevel.Log;

import android.content.Context;

import com.example.gnsslevel.Util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Uploads one file as a multipart/form-data POST (part "file", with the file's name) and reports
 * the bytes sent as they are written.
 */
public class OkHttpUpUtil {
    private static final String TAG = "OkHttpUpUtil";
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    /**
     * The most bytes asked for per read. If each read fills it, a 20000-byte file reports progress
     * at 8192, 16384 and 20000.
     */
    private static final int CHUNK = 8 * 1024;

    private final OkHttpClient mClient;

    public OkHttpUpUtil(Context context) {
        // The write timeout limits each write, not the whole upload, so a large file sent steadily
        // does not time out.
        mClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public void uploadFile(String url, final File file, final HttpUpListener listener) {
        RequestBody fileBody = new ProgressFileBody(file, listener);
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody)
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        LogUtil.i(TAG, "upload " + file.getName() + " (" + file.length() + " bytes) to " + url);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try {
                    // The finally block closes the response on both paths. A read error goes to
                    // onFailure, and a null body counts as an empty string.
                    text = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    listener.onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                listener.onResponse(call, text);
            }
        });
    }

    /**
     * The file as a request body that reports progress after each chunk it writes.
     */
    private static class ProgressFileBody extends RequestBody {
        private final File file;
        private final HttpUpListener listener;

        ProgressFileBody(File file, HttpUpListener listener) {
            this.file = file;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return OCTET_STREAM;
        }

        @Override
        public long contentLength() {
            // File.length() gives 0 for a missing file. The failure then comes when writeTo opens
            // the file and reaches the listener through onFailure.
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = contentLength();
            long sent = 0;
            Buffer buffer = new Buffer();
            try (Source source = Okio.source(file)) {
                long read;
                while ((read = source.read(buffer, CHUNK)) != -1) {
                    // Writing moves the bytes out of buffer, so the next read starts with an empty
                    // buffer.
                    sink.write(buffer, read);
                    sent += read;
                    // An empty file reports no progress, but its result still arrives.
                    if (total > 0) {
                        listener.onUpFile(total, sent);
                    }
                }
            }
        }
    }
}
