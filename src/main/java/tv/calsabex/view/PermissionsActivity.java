/*
 * Empty AppCompat activity with no behaviour beyond its base class.
 */
package tv.calsabex.view;

import android.support.v7.app.AppCompatActivity;

public class PermissionsActivity extends AppCompatActivity {
}
