// Stand-in for OkHttp's HttpUrl as RouteSelector uses it: a parsed URL that can give its URI.
package unnamed;

import java.net.URI;

public final class HttpUrl {
    public final String url;

    public HttpUrl(String url) {
        this.url = url;
    }

    public URI uri() {
        return URI.create(url);
    }
}
