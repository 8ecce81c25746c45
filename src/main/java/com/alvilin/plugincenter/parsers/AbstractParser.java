/*
 * Base class for parsers that answer JSON tasks: each subclass implements executeTask, and all of
 * them share two HTTP helpers. One builds an Apache HttpClient whose routes come from
 * ProxySelector.getDefault(). The other hands back a response body, inflating it when the server
 * gzip-encoded it.
 */
package com.alvilin.plugincenter.parsers;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.json.JSONObject;

public abstract class AbstractParser {

    public interface BridgeCallback {
        void messageEvent(Map<String, Object> message);
    }

    /**
     * The context is ignored here, although subclasses such as PlaylistPlugin still pass theirs
     * up.
     */
    public AbstractParser(Context context) {
    }

    public abstract JSONObject executeTask(JSONObject task);

    protected HttpClient createHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        // honour the JVM's proxy settings (http.proxyHost / http.proxyPort)
        client.setRoutePlanner(new ProxySelectorRoutePlanner(
                client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
        return client;
    }

    protected static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream content = entity.getContent();
        Header encoding = entity.getContentEncoding();
        // Only a Content-Encoding of gzip, in any letter case, is inflated; a missing header or
        // any other encoding returns the raw stream unchanged.
        if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
            content = new GZIPInputStream(content);
        }
        return content;
    }
}
