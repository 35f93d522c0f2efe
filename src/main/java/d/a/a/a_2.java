package d.a.a;

import b.aa;
import b.ac;

import com.google.a.f;
import com.google.a.v;

import d.d_2;
import d.k;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * A converter factory which uses a Gson instance for JSON bodies.
 */
public final class a_2 extends d_2.a_2 {
    /**
     * Create an instance using a default {@link f} instance for conversion.
     */
    public static a_2 a() {
        return a(new f());
    }

    /**
     * Create an instance using {@code gson} for conversion.
     */
    public static a_2 a(f gson) {
        if (gson == null) throw new NullPointerException("gson == null");
        return new a_2(gson);
    }

    private final f a;

    private a_2(f gson) {
        this.a = gson;
    }

    @Override
    public d_2<ac, ?> a(Type type,
                        Annotation[] annotations, k retrofit) {
        v<?> adapter = a.a(com.google.a.c.a_2.a(type));
        return new c_2<>(a, adapter);
    }

    @Override
    public d_2<?, aa> a(Type type,
                        Annotation[] parameterAnnotations, Annotation[] methodAnnotations, k retrofit) {
        v<?> adapter = a.a(com.google.a.c.a_2.a(type));
        return new b_2<>(a, adapter);
    }
}
