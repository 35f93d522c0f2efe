// Stand-in for the framework's hidden interface that ACRA 4.9.2 uses; newer Android (and SDK 35's android-all) lacks it.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
