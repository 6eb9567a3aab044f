/*
 * Kotlin one-argument callback that takes an HttpResponse and sends its request id, status code
 * and body as strings to the outer logger under "curlResponse". It then returns Unit.
 */
package unnamed;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class CurlResponseHandler extends Lambda implements Function1 {
    public CurlResponseHandler(CurlRequestHolder scope) {
        super(1);
        this.scope = scope;
    }

    @Override
    public Object invoke(Object object) {
        // Any argument that is not an HttpResponse throws ClassCastException here.
        HttpResponse response = (HttpResponse)object;
        scope.outer.logger.send("curlResponse", Arrays.asList(new String[]{String.valueOf(response.requestId), String.valueOf(response.code), response.response}), true, null);
        return Unit.INSTANCE;
    }

    public final CurlRequestHolder scope;
}
