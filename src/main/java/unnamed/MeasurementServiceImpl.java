/*
 * Implements b01 by forwarding each call to the mf0 held in measurement, passing a new ue0, qe0 or
 * similar object to measurement.c.execute. Void methods only submit that object. Value-returning
 * methods first create an ep0, hand it over, then read the result from it through a or b with a
 * per-call long argument. When nothing usable comes back they substitute an empty map, an empty
 * list, the value 25 or a random id. Only b(String, String, Bundle) calls measurement directly on
 * the caller's thread.
 */
package unnamed;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class MeasurementServiceImpl implements b01 {

    public final mf0 measurement;

    public MeasurementServiceImpl(mf0 measurement) {
        this.measurement = measurement;
    }

    @Override
    public final Map<String, Object> a(String str, String str2, boolean z) {
        ep0 receiver = new ep0();
        measurement.c.execute(new ue0(measurement, str, str2, z, receiver));
        Bundle bundle = receiver.b(5000L);
        Map<String, Object> map;
        // A null or empty bundle yields an immutable empty map. Otherwise, values of any type
        // other than Double, Long or String are dropped, so a bundle holding only int values
        // yields an empty but mutable HashMap.
        if (bundle != null && bundle.size() != 0) {
            map = new HashMap<>(bundle.size());
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // only double, long and string values are passed on
                if (value instanceof Double || value instanceof Long || value instanceof String) {
                    map.put(key, value);
                }
            }
        } else {
            map = Collections.emptyMap();
        }
        return map;
    }

    @Override
    public final String b() {
        ep0 receiver = new ep0();
        measurement.c.execute(new qe0(measurement, receiver));
        return receiver.a(50L);
    }

    @Override
    public final void c(String str) {
        measurement.c.execute(new oe0(measurement, str));
    }

    @Override
    public final String f() {
        ep0 receiver = new ep0();
        measurement.c.execute(new se0(measurement, receiver));
        return receiver.a(500L);
    }

    @Override
    public final String g() {
        ep0 receiver = new ep0();
        measurement.c.execute(new pe0(measurement, receiver));
        return receiver.a(500L);
    }

    @Override
    public final long h() {
        ep0 receiver = new ep0();
        measurement.c.execute(new re0(measurement, receiver));
        Long id = ep0.a(receiver.b(500L), Long.class);
        if (id == null) {
            // no answer in time: fall back to a locally generated value
            long seed = System.nanoTime() ^ System.currentTimeMillis();
            // The pre-increment changes measurement.f on every fallback: with f = 4, 5 is added to
            // the nextLong and f is left at 5. The Random is seeded from the two clocks XORed
            // together.
            return new Random(seed).nextLong() + ++measurement.f;
        }
        return id;
    }

    @Override
    public final String a() {
        ep0 receiver = new ep0();
        measurement.c.execute(new te0(measurement, receiver));
        return receiver.a(500L);
    }

    @Override
    public final int b(String str) {
        ep0 receiver = new ep0();
        measurement.c.execute(new xe0(measurement, str, receiver));
        Integer max = ep0.a(receiver.b(10000L), Integer.class);
        return max == null ? 25 : max.intValue();
    }

    @Override
    public final void a(String str) {
        measurement.c.execute(new ne0(measurement, str));
    }

    @Override
    public final void a(Bundle bundle) {
        measurement.c.execute(new ie0(measurement, bundle));
    }

    @Override
    public final void a(String str, String str2, Bundle bundle) {
        measurement.c.execute(new je0(measurement, str, str2, bundle));
    }

    @Override
    public final List<Bundle> a(String str, String str2) {
        ep0 receiver = new ep0();
        measurement.c.execute(new ke0(measurement, str, str2, receiver));
        List<Bundle> list = ep0.a(receiver.b(5000L), List.class);
        // A null from ep0.a becomes Collections.emptyList(), so callers never receive null but may
        // get an immutable list.
        return list == null ? Collections.emptyList() : list;
    }

    @Override
    public final void b(String str, String str2, Bundle bundle) {
        // Unlike every other method here, this runs measurement.a on the calling thread instead of
        // going through measurement.c.
        measurement.a(str, str2, bundle);
    }
}
