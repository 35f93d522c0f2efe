package tv.calsabex.res;

import calsabex.tv.R;

/**
 * The attribute sets of the app's own views, as declared in res/values/attrs.xml.
 */
public final class Styleable {
    public static final int[] EpgGridView = R.styleable.EpgGridView;
}
