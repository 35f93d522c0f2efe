/*
 * Callback for a parsed JSON API response, with its ApiMethod and an extra Bundle; may throw
 * JSONException.
 */
package tv.calsabex;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import tv.calsabex.model.ApiMethod;

public interface ResponseListener {
    void onResponse(JSONObject response, ApiMethod command, Bundle extra) throws JSONException;
}
