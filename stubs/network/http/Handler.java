// Stand-in for the network (no network here): http URLs are served from local files, see
// network.FileConnection. Picked up by the JVM via -Djava.protocol.handler.pkgs=network.
package network.http;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import network.FileConnection;

public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) {
        return new FileConnection(url);
    }
}
