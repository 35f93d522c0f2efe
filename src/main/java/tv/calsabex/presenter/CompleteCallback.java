/*
 * Signals that an ApiMethod call finished, passing its accompanying Bundle.
 */
package tv.calsabex.presenter;

import android.os.Bundle;

import tv.calsabex.model.ApiMethod;

public interface CompleteCallback {
    void onComplete(ApiMethod method, Bundle bundle);
}
