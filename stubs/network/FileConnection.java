// Stand-in for the network (no network here): an HTTP connection answered from the file
// WWW/HOST/PATH, where WWW is the system property "stubs.www" (default "stubs/www"); 200 with the
// file's bytes if it is a regular file inside WWW, else 404. Every method is treated like GET.
package network;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Unlike a real HttpURLConnection, connect opens no socket and sends no request. It only resolves
 * the local file once, and each getter calls connect first, so the first query fixes the response;
 * the request method and request headers have no effect.
 */
public class FileConnection extends HttpURLConnection {
    private File file; // the served file, or null for 404

    public FileConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() {
        if (connected) return;
        connected = true;
        file = resolve();
        responseCode = file != null ? HTTP_OK : HTTP_NOT_FOUND;
        responseMessage = file != null ? "OK" : "Not Found";
    }

    private File resolve() {
        try {
            // The file must stay inside the host's folder, itself directly inside the root.
            File root = new File(System.getProperty("stubs.www", "stubs/www")).getCanonicalFile();
            File hostDir = new File(root, url.getHost()).getCanonicalFile();
            File f = new File(hostDir, url.getPath()).getCanonicalFile();
            boolean inside = root.equals(hostDir.getParentFile())
                    && f.getPath().startsWith(hostDir.getPath() + File.separator);
            return inside && f.isFile() ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public int getResponseCode() {
        connect();
        return responseCode;
    }

    @Override
    public String getResponseMessage() {
        connect();
        return responseMessage;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        if (file == null) throw new FileNotFoundException(url.toString());
        return new FileInputStream(file);
    }

    @Override
    public InputStream getErrorStream() {
        connect();
        // On 404 an empty stream is given, where a real connection gives the server's error body.
        return file == null ? new ByteArrayInputStream(new byte[0]) : null;
    }

    @Override
    public long getContentLengthLong() {
        connect();
        return file != null ? file.length() : -1;
    }

    @Override
    public int getContentLength() {
        long length = getContentLengthLong();
        return length > Integer.MAX_VALUE ? -1 : (int) length;
    }

    @Override
    public String getContentType() {
        connect();
        if (file == null) return null;
        String name = file.getName().toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "json": return "application/json";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    @Override
    public String getHeaderField(String name) {
        if ("content-length".equalsIgnoreCase(name)) {
            long length = getContentLengthLong();
            return length >= 0 ? Long.toString(length) : null;
        }
        if ("content-type".equalsIgnoreCase(name)) return getContentType();
        return null;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        Map<String, List<String>> headers = new LinkedHashMap<>();
        headers.put(null, Collections.singletonList("HTTP/1.1 " + getResponseCode() + " " + responseMessage));
        for (String name : new String[] {"Content-Length", "Content-Type"}) {
            String value = getHeaderField(name);
            if (value != null) headers.put(name, Collections.singletonList(value));
        }
        return Collections.unmodifiableMap(headers);
    }

    @Override
    public void disconnect() {}

    @Override
    public boolean usingProxy() { return false; }
}
