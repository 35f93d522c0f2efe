/*
 * Callbacks for a selected StreamUrls item and for dismissal.
 */
package tv.calsabex;

import tv.calsabex.model.StreamUrls;

public interface VodListener {

    void onItemSelected(StreamUrls item);

    void onDismiss();
}
