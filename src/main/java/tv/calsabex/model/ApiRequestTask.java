/*
 * Performs one HTTP call on an AsyncTask background thread and hands the result, as a JSONObject,
 * to a ResponseListener on the main thread. The caller passes the URL as the first element of
 * execute's parameters. onPreExecute records the device serial, then doInBackground sends a POST
 * when a JSON body was given or a GET otherwise, returning the body text or null. onPostExecute
 * passes that text to handleResponse, which maps null to an error object and calls the listener
 * with the method and extras fixed at construction.
 */
package tv.calsabex.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import calsabex.tv.R;

import tv.calsabex.ResponseListener;
import tv.calsabex.presenter.IpTvPlayer;
import tv.calsabex.presenter.IpTvPresenter;

public class ApiRequestTask extends AsyncTask {
    private static final MediaType MEDIA_TYPE_MARKDOWN
            = MediaType.parse("text/x-markdown; charset=utf-8");
    private static final MediaType MEDIA_TYPE_JSON
            = MediaType.parse("application/json; charset=utf-8");
    Context context = IpTvPlayer.getAppContext();
    private ApiMethod method;
    private Bundle extras;
    private RequestBody requestBody;
    private OkHttpClient httpClient = null;
    private String jsonBody = null;
    private ResponseListener listener;
    /**
     * Placeholder until onPreExecute replaces it with the device serial; sent on every request as
     * the STB_SERIAL header.
     */
    private String serial = "000";
    private String authToken = "";
    private String deviceId = "";
    /**
     * Used for connect, read and write timeouts alike; only the five-argument constructor changes
     * it from 10 seconds.
     */
    private int timeoutMs = 10000;

    @Override
    protected Object doInBackground(Object[] url) {
        return performRequest((String[]) url);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResponse((String) result);
    }

    public ApiRequestTask(ResponseListener listener, int timeOut, ApiMethod method, String jsonBody, Bundle extras) {
        this.method = method;
        timeoutMs = timeOut;
        this.listener = listener;
        this.jsonBody = jsonBody;
        this.extras = extras;
    }

    public ApiRequestTask(ResponseListener listener, ApiMethod method) {
        this.method = method;
        this.listener = listener;
    }

    public ApiRequestTask(ResponseListener listener, ApiMethod method, Bundle extras) {
        this.method = method;
        this.listener = listener;
        this.extras = extras;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives false, and performRequest then returns null without sending
        // anything.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the main thread before doInBackground, so the serial is in place when the
        // headers are built.
        serial = Build.SERIAL;
    }

    protected String performRequest(String... url) {
        int cacheSize = 10 * 1024 * 1024; // 10 MiB
        // A 10 MiB disk cache in the app's cache directory; a fresh client is built around it for
        // each request.
        Cache cache = new Cache(IpTvPlayer.getAppContext().getCacheDir(), cacheSize);

        String responseString = null;

        IpTvPresenter.logDebug("+++++++++Request Code : " + url[0]);

        httpClient = new OkHttpClient.Builder()
                .cache(cache)
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        if (!isNetworkAvailable()) {
            return null;
        }

        try {
            Request request = null;

            if (jsonBody != null) {
                requestBody = RequestBody.create(MEDIA_TYPE_JSON, jsonBody);

                request = new Request.Builder()
                        .header("Content-Encoding", "gzip")
                        .header("STB_SERIAL", serial)
                        .url(url[0])
                        .post(requestBody)
                        .build();
            } else {
                request = new Request.Builder()
                        .header("Content-Encoding", "gzip")
                        .header("STB_SERIAL", serial)
                        .url(url[0])
                        .build();
            }

            Response response = httpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                responseString = response.body().string();
            } else {
                // Closing releases the body; the status code and reason phrase stay readable
                // afterwards.
                response.close();
                if (response.code() == 400) {
                    try {
                        // A 400 is turned into {"error":{"code":108,"message":<reason phrase>}} so
                        // the listener sees an error object instead of null.
                        JSONObject errorDesc = new JSONObject()
                                .put("code", 108)
                                .put("message", response.message());

                        responseString = new JSONObject().put("error", errorDesc).toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseString = null;
                    }
                } else {
                    // Any other failing status becomes an IOException, caught below, so the task
                    // returns null.
                    throw new IOException("Unexpected code " + response);
                }
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            return null;
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        } catch (RuntimeException e) {
            // A runtime failure is only logged; the method goes on and returns whatever text was
            // set before it, null if the body was never read.
            e.printStackTrace();
        }

        IpTvPresenter.logDebug("+++++++++Response Code : " + responseString);

        return responseString;
    }

    protected void handleResponse(String responseString) {
        super.onPostExecute(responseString);

        JSONObject responseJson = null;
        try {
            if (method == ApiMethod.getServiceProtocol) {
                // For getServiceProtocol a missing or empty body gives an empty object instead of
                // the network error.
                if (responseString == null)
                    responseJson = new JSONObject();
                else if (responseString.isEmpty())
                    responseJson = new JSONObject();
                else
                    responseJson = new JSONObject(responseString);
            } else if (responseString != null) {
                responseJson = new JSONObject(responseString);
            } else if (responseString == null || responseString.equals("not act")) {

                // Reached only with null text, e.g. no network or a timeout; builds
                // {"error":{"code":101,"message":<network error string>}}.
                JSONObject errorDescription = new JSONObject()
                        .put("code", 101)
                        .put("message", context.getResources().getString(R.string.message_network_error));
                responseJson = new JSONObject().put("error", errorDescription);
            }


            // Invalid JSON text throws before this call and is then handed on as no response.
            listener.onResponse(responseJson, method, extras);
        } catch (JSONException e) {
            e.printStackTrace();
            // Retries once with null, so failed parsing still reaches the listener, as the 101
            // error or, for getServiceProtocol, an empty object; a JSONException thrown by the
            // listener itself leaves responseJson set and is not retried.
            if (responseJson == null) handleResponse(null);
        }
    }
}
