// Stand-in for the network (no network here): https URLs are served from local files exactly like
// http ones, see network.FileConnection. Picked up via -Djava.protocol.handler.pkgs=network.
package network.https;

/**
 * Connections made here are not HttpsURLConnection, so casting to it fails, unlike the platform's
 * https handler.
 */
public class Handler extends network.http.Handler {
    @Override
    protected int getDefaultPort() { return 443; }
}
