/*
 * Receives the parsed JSON response of an ApiMethod call with its Bundle.
 */
package tv.calsabex.presenter;

import android.os.Bundle;

import org.json.JSONObject;

import tv.calsabex.model.ApiMethod;

public interface ResponseCallback {
    void onResponse(ApiMethod method, JSONObject response, Bundle bundle);
}
