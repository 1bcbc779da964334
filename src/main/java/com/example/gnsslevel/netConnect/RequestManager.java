package com.example.gnsslevel.netConnect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.gnsslevel.Util.LogUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous HTTP requests to BASE_URL + "/" + actionUrl. actionUrl may carry its own query
 * string and non-ASCII text; both are percent-encoded (UTF-8) when the URL is built. The response
 * body goes to ReqCallBack.onReqSuccess as a String, on the main thread; a network error, a
 * non-2xx status or a bad URL goes to onReqFailed, also on the main thread.
 */
public class RequestManager {
    private static final String TAG = "RequestManager";

    /** GET; params are added to the query string. */
    public static final int TYPE_GET = 0;
    /** POST; params are sent as an application/x-www-form-urlencoded body. */
    public static final int TYPE_POST_FORM = 1;

    /**
     * Callers set this before each request.
     */
    public static String BASE_URL = "";

    private static volatile RequestManager mInstance;

    private final OkHttpClient mOkHttpClient;
    private final Handler okHttpHandler;

    private RequestManager() {
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        okHttpHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The context is not kept; one instance serves the whole app.
     */
    public static RequestManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (RequestManager.class) {
                if (mInstance == null) {
                    mInstance = new RequestManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * @param actionUrl   path relative to BASE_URL, without a leading "/", e.g. "v1/updates?equpid=1"
     * @param requestType TYPE_GET or TYPE_POST_FORM
     * @param paramsMap   extra parameters, may be null or empty
     */
    public <T> void requestAsyn(String actionUrl, int requestType, Map<String, String> paramsMap, final ReqCallBack<T> callBack) {
        HttpUrl url = HttpUrl.parse(BASE_URL + "/" + actionUrl);
        if (url == null) {
            failedCallBack("bad url: " + BASE_URL + "/" + actionUrl, callBack);
            return;
        }
        Request request;
        if (requestType == TYPE_POST_FORM) {
            FormBody.Builder body = new FormBody.Builder();
            if (paramsMap != null) {
                for (Map.Entry<String, String> e : paramsMap.entrySet()) {
                    body.add(e.getKey(), e.getValue());
                }
            }
            request = new Request.Builder().url(url).post(body.build()).build();
        } else {
            HttpUrl.Builder builder = url.newBuilder();
            if (paramsMap != null) {
                for (Map.Entry<String, String> e : paramsMap.entrySet()) {
                    builder.addQueryParameter(e.getKey(), e.getValue());
                }
            }
            request = new Request.Builder().url(builder.build()).get().build();
        }
        LogUtil.i(TAG, request.method() + " " + request.url());
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failedCallBack("request failed: " + e.getMessage(), callBack);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        String body = response.body() == null ? "" : response.body().string();
                        successCallBack(body, callBack);
                    } else {
                        failedCallBack("server error: " + response.code(), callBack);
                    }
                } catch (IOException e) {
                    failedCallBack("read failed: " + e.getMessage(), callBack);
                } finally {
                    response.close();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> void successCallBack(final String result, final ReqCallBack<T> callBack) {
        okHttpHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onReqSuccess((T) result);
                }
            }
        });
    }

    private <T> void failedCallBack(final String errorMsg, final ReqCallBack<T> callBack) {
        LogUtil.e(TAG, errorMsg);
        okHttpHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onReqFailed(errorMsg);
                }
            }
        });
    }
}
