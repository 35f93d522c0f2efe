/*
 * Application subclass that builds the app-wide services once in onCreate: crash reporting, the
 * presenter, a saved UI locale, the Picasso image singleton and the Retrofit API client. Screens
 * reach it through the static getAppContext, or through from(context), which returns the running
 * instance so they can call getPresenter. The static context and API service stay null until
 * onCreate has run.
 */
package tv.calsabex.presenter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import retrofit2.Retrofit;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import calsabex.tv.R;

import tv.calsabex.api.ApiService;

/**
 * Crash reports are posted to the form endpoint, and the user sees the crash_toast_text string as
 * a toast.
 */
@ReportsCrashes(
        formUri = "http://acra.tvservice.example/report1.php", mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text)
public class IpTvPlayer extends Application {

    // retrofit
    private Retrofit retrofit;
    /**
     * Static, so it outlives any single screen; it is built once from the Retrofit client at the
     * end of onCreate.
     */
    private static ApiService apiService;

    private static Context appContext;
    private IpTvPresenter presenter;
    private final String localeKey = "locale";
    private SharedPreferences prefs;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialised before the other setup so that a crash in any later step is still reported.
        ACRA.init(this);

        appContext = getApplicationContext();
        presenter = new IpTvPresenter(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // The locale is applied only when one was saved, so the "pl" fallback is never reached. A
        // fresh Configuration carries only this locale into updateConfiguration.
        if(prefs.contains(localeKey)) {
            Locale locale = new Locale(prefs.getString(localeKey, "pl"));
            Configuration config = new Configuration();
            config.locale = locale;

            appContext.getResources().updateConfiguration(config, appContext.getResources().getDisplayMetrics());


        }

        final Picasso.Builder picassoBuilder = new Picasso.Builder(this);
        // Integer.MAX_VALUE is the disk cache size in bytes, so the image cache is in effect
        // unbounded.
        picassoBuilder.downloader(new OkHttpDownloader(this, Integer.MAX_VALUE));

        // Picasso rejects a second setSingletonInstance and any call made after its default
        // singleton exists, so this must run before images are loaded.
        Picasso.setSingletonInstance(picassoBuilder.build());


        retrofit = new Retrofit.Builder()
                .baseUrl("https://online.tvservice.example/api/json/")
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();

        apiService = retrofit.create(ApiService.class);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public IpTvPresenter getPresenter() {
        return presenter;
    }

    /**
     * Throws ClassCastException if the application object is not an IpTvPlayer.
     */
    public static IpTvPlayer from(Context context) {
        return (IpTvPlayer) context.getApplicationContext();
    }
}
