/*
 * Starts the app the way Android launches it, against a TvServiceStub server on a free port, and
 * reports what ends up on screen. If MainActivity asks for the login screen, the login system
 * property decides whether that screen is shown untouched or filled in and submitted. After an
 * accepted sign-in the main screen is captured once its channel list arrives. The chosen
 * activity's visible texts are printed by walking its view tree, and its decor view is drawn into
 * target/screen.png.
 */
package tv.calsabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tv.calsabex.stub.TvServiceStub;

/**
 * The start command (see README): the TV service stand-in, then the app as Android starts it
 * (Application, launcher activity); -Dlogin and -Dpassword sign in from the login screen.
 * Prints the texts on screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        // Port 0 lets the stub pick a free port, which is read back through port().
        TvServiceStub server = TvServiceStub.start(0, Paths.get("stubs/tv/calsabex/stub/tvservice.json"));
        String apiUrl = "localhost:" + server.port();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url", apiUrl).commit();
        System.out.println("TV service stand-in on port " + server.port() + ", api_url = " + apiUrl);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity shown = main;
        // A pending start-for-result means MainActivity asked for the login screen; without one,
        // MainActivity itself is captured.
        if (shadowOf(main).peekNextStartedActivityForResult() != null) {
            String login = System.getProperty("login");
            if (login == null) {
                shown = Robolectric.buildActivity(LoginActivity.class,
                        shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
            } else {
                LoginActivity screen = StandInServer.signIn(main, login, System.getProperty("password", ""));
                // If the login screen finishes within the polls, the sign-in was accepted and the
                // main screen is shown; otherwise the login screen is captured as it stands.
                shown = StandInServer.waitFor(screen::isFinishing) ? main : screen;
                // The result is not checked, so the screenshot is taken even if the channel list
                // never arrives.
                StandInServer.waitFor(() -> MainActivity.channelsView != null && main.categories != null);
            }
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        printTexts(root);
        // A view that was never laid out has zero size, which createBitmap rejects, so each side
        // is at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        server.stop();
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
