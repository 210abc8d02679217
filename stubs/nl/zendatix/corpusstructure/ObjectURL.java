// Stand-in for the archive maker's corpus-structure library: the URL of an archived object.
package nl.zendatix.corpusstructure;

import java.net.MalformedURLException;
import java.net.URL;

public class ObjectURL {
    private URL url;

    public ObjectURL(String url) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Bad object URL: " + url, e);
        }
    }

    public URL toURL() {
        return url;
    }

    public String getPath() {
        return url.getPath();
    }
}
