/*
 * Tests VideoRootParser.executeTask end to end. parse_video picks a plugin for the url's host: a
 * plugin configured in plugin_info, the bundled default_plugin raw resource, or, when no plugin
 * loads, the flvcd parse page reached over HTTP through a proxy. Stop and release go to the loaded
 * plugin. Events from the task's context callback are collected in events.
 */
package com.alvilin.plugincenter.parsers.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.alvilin.plugincenter.parsers.AbstractParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoRootParserTest {
    private static final String PLUGIN = PlaylistPlugin.class.getName();
    private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
    private final AbstractParser.BridgeCallback callback = events::add;
    private Context context;
    private VideoRootParser parser;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        parser = new VideoRootParser(context);
        // PlaylistPlugin keeps static state, so it is reset before each test; instance ids then
        // start at 1 and the command log starts empty.
        PlaylistPlugin.commands.clear();
        PlaylistPlugin.created = 0;
    }

    private JSONObject parse(String url) throws Exception {
        // Every parse passes callback as the task's context, which is where the parse start and
        // end events arrive.
        return parser.executeTask(new JSONObject().put("command", "parse_video").put("url", url).put("context", callback));
    }

    private void configureExample() throws Exception {
        byte[] content = "example plugin".getBytes();
        PlaylistPlugin.write(PlaylistPlugin.parsersFile(context, "example.jar"), content);
        // Configured under tag example; the v.example.com parses below are expected to be served
        // by this plugin.
        PlaylistPlugin.configure(context, "example", "example.jar", "all", 1, 1, PLUGIN, content);
    }

    @Test
    public void parsesThroughConfiguredPluginAndReportsStatistics() throws Exception {
        configureExample();

        JSONObject ret = parse("http://v.example.com/abc");
        // org.json escapes / as \/, hence the escaped slashes in the expected string.
        assertEquals("[\"http:\\/\\/v.example.com\\/abc#1\",\"http:\\/\\/v.example.com\\/abc#2\"]",
                ret.getJSONArray("playlist").toString());
        // One parse yields exactly one start event and one end event, and the end event names the
        // plugin class.
        assertEquals(2, events.size());
        assertEquals("parser_start_parse", events.get(0).get("event_type"));
        assertEquals("parser_end_parse", events.get(1).get("event_type"));
        assertEquals(PLUGIN, events.get(1).get("parser_name"));

        assertFalse(parse("http://v.example.com/none").has("playlist"));
        // Events 2 and 3 belong to the /none parse, whose end event reports 501 for a result
        // without a playlist.
        assertEquals(501, events.get(3).get("parse_result"));
    }

    @Test
    public void stopAndReleaseReachThePluginAndReleaseDropsIt() throws Exception {
        configureExample();
        parse("http://v.example.com/abc");
        parser.executeTask(new JSONObject().put("command", "stop"));
        parser.executeTask(new JSONObject().put("command", "release"));
        // Release dropped instance 1, so this parse builds instance 2; the command log shows stop
        // and release both reached instance 1.
        assertEquals(2, parse("http://v.example.com/abc").getInt("instance"));
        assertEquals(Arrays.asList("1:parse_video", "1:stop", "1:release", "2:parse_video"), PlaylistPlugin.commands);
    }

    @Test
    public void emptyUrlAnswersNull() throws Exception {
        assertNull(parse(""));
    }

    @Test
    public void parsesThroughBuiltInPluginReplacingAStaleCopy() throws Exception {
        // A stale default_plugin.jar already exists. Parsing a defaulthost url must overwrite it
        // with the raw resource's bytes, which the final assertion compares.
        File copy = PlaylistPlugin.write(PlaylistPlugin.parsersFile(context, "default_plugin.jar"),
                "stale".getBytes());

        JSONObject ret = parse("http://www.defaulthost.com/v");
        assertEquals(2, ret.getJSONArray("playlist").length());
        int id = context.getResources().getIdentifier("default_plugin", "raw", context.getPackageName());
        try (InputStream raw = context.getResources().openRawResource(id)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void fallsBackToTheFlvcdPage() throws Exception {
        // Port 0 picks a free port. The server then serves as the HTTP proxy, which the parser's
        // client honours through the http.proxyHost and http.proxyPort properties.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/parse.php", exchange -> {
            // The regex stops at the first &. The expected playlist still keeps &part=2, which
            // shows the parser percent-encodes the whole url into kw.
            String kw = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst(".*kw=([^&]*).*", "$1"),
                    "UTF-8");
            // The links follow the 下载地址： marker; urls ending in /blank omit the marker, and the
            // parse then gives no playlist.
            String page = "<html>\n<b>" + (kw.endsWith("/blank") ? "" : "下载地址：")
                    + "<a href=\"" + kw + "/1\">1</a> <a href=\"" + kw + "/2\">2</a></b>\n</html>";
            // A gzip-compressed, GB2312-encoded body exercises getUngzippedContent and the
            // parser's charset handling; a length of 0 makes HttpServer send the body chunked.
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                out.write(page.getBytes("GB2312"));
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            parser.setBridgeCallback(callback);
            // No plugin is configured for v.nowhere.org, so the loader reports plugin_load_error
            // with the host as tag, and the parse then falls back to the page.
            JSONObject ret = parse("http://v.nowhere.org/clip?id=1&part=2");
            assertEquals("[\"http:\\/\\/v.nowhere.org\\/clip?id=1&part=2\\/1\",\"http:\\/\\/v.nowhere.org\\/clip?id=1&part=2\\/2\"]",
                    ret.getJSONArray("playlist").toString());
            assertEquals("plugin_load_error", events.get(0).get("message_type"));
            assertEquals("v.nowhere.org", events.get(0).get("plugin_tag"));

            assertFalse(parse("http://v.nowhere.org/blank").has("playlist"));
        } finally {
            // Cleared so that clients in later tests don't route to the stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}
