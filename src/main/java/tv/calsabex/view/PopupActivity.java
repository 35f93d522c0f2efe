/*
 * Empty framework activity with no behaviour beyond its base class.
 */
package tv.calsabex.view;

import android.app.Activity;

public class PopupActivity extends Activity {
}
