/*
 * A first start with no saved login must start LoginActivity for a result; that Intent is then
 * used to build the login screen, which must show its login field and sign-in button.
 */
package tv.calsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import calsabex.tv.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startWithoutSavedLoginShowsLoginScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivityForResult only sees an activity started for a result, so a plain
        // startActivity would not satisfy it.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.tfLogin));
        assertNotNull(login.findViewById(R.id.btnSignIn_container));
    }
}
