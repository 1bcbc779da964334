package com.example.gnsslevel.Log;

import java.io.IOException;

import okhttp3.Call;

/**
 * Upload progress and result from OkHttpUpUtil. All calls come on OkHttp's threads, not the main
 * thread.
 */
public interface HttpUpListener {
    /**
     * @param total bytes of the file
     * @param sent  bytes of the file written so far
     */
    void onUpFile(long total, long sent);

    void onFailure(Call call, IOException e);

    /**
     * @param response the response body, whatever the HTTP status
     */
    void onResponse(Call call, String response);
}
