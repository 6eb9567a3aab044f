package unnamed;

import java.util.Map;

public final class ExtensionSchema extends xz1<e02.e> {

    @Override
    public int a(Map.Entry<?, ?> entry) {
        if ((e02.e) entry.getKey() == null) {
            throw null;
        }
        return 0;
    }

    @Override
    public Object a(wz1 registry, x02 containing, int fieldNumber) {
        // Extensions are looked up by the pair of containing message and field number. The result
        // is null if none is registered.
        return (e02.f<?, ?>) registry.a.get(new wz1.a(containing, fieldNumber));
    }

    @Override
    public <UT, UB> UB a(k12 reader, Object extensionObject, wz1 registry, a02<e02.e> extensions, UB unknownFields, r12<UT, UB> unknownSchema) {
        e02.f extension = (e02.f) extensionObject;
        throw null;
    }

    @Override
    public void a(a22 writer, Map.Entry<?, ?> entry) {
        if ((e02.e) entry.getKey() != null) {
            throw null;
        }
        throw null;
    }

    @Override
    public a02<e02.e> a(Object message) {
        // Returns the extension set held by the message itself.
        return ((e02.c) message).j();
    }
}
