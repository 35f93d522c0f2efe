package d.a.a;

import b.ac;

import com.google.a.f;
import com.google.a.v;

import d.d_2;

final class c_2<T> implements d_2<ac, T> {
    private final f a;
    private final v<T> b;

    c_2(f gson, v<T> adapter) {
        this.a = gson;
        this.b = adapter;
    }

}
