package tv.calsabex.presenter;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

import org.robolectric.TestLifecycleApplication;

/**
 * Robolectric picks this up in place of IpTvPlayer (same package, "Test" prefix) and runs the
 * app's own onCreate; a process starts once, so Picasso's process-wide instance and the VOD
 * and guide panes' static instances are dropped after each test.
 */
public class TestIpTvPlayer extends IpTvPlayer implements TestLifecycleApplication {
    @Override
    public void beforeTest(java.lang.reflect.Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(java.lang.reflect.Method method) {
        try {
            for (Field field : new Field[]{Picasso.class.getDeclaredField("singleton"),
                    tv.calsabex.view.FragmentVod.class.getDeclaredField("instance"),
                    tv.calsabex.view.FragmentEpg.class.getDeclaredField("instance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
