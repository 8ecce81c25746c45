/*
 * Handles JSON tasks by their "command" field. "parse_video" picks a plugin parser from the URL's
 * host, while "release" and "stop" are passed on to the PluginLoader. The host is reduced to a tag
 * name using keys in the "plugin_info" shared preferences, and the loader turns that tag into a
 * parser. When a parser is found, its run is bracketed by start and end statistic messages sent
 * through the BridgeCallback carried in the task's "context" entry. Otherwise a flvcd page is
 * fetched and its links are scraped into a playlist.
 */
package com.alvilin.plugincenter.parsers.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.plugincenter.parsers.AbstractParser;
import com.alvilin.plugincenter.parsers.plugins.utils.PluginLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class VideoRootParser extends AbstractParser {
    private static final String TAG = "VideoRootParser";
    /**
     * The %s receives the page URL after URL-encoding in UTF-8.
     */
    private static final String PARSE_FLVCD = "http://www.flvcd.com/parse.php?flag=one&format=super&kw=%s";
    private Context mContext;
    private PluginLoader mLoader;
    protected BridgeCallback mBridgeCallback;

    public VideoRootParser(Context context) {
        super(context);
        // Keeps the application context rather than the one passed in, so this long-lived object
        // does not pin a shorter-lived context.
        mContext = context.getApplicationContext();
        mLoader = new PluginLoader();
    }

    public void setBridgeCallback(BridgeCallback bridgeCallback) {
        this.mBridgeCallback = bridgeCallback;
        // The loader gets the same callback as this field; statistic messages instead use the
        // callback found inside each task.
        mLoader.setBridgeCallback(bridgeCallback);
    }

    /**
     * Only "parse_video" can return a result. Other commands, unknown commands, a null task and
     * any Throwable all return null, so a caller cannot tell a failure from a command with no
     * result.
     */
    @Override
    public JSONObject executeTask(JSONObject task) {
        if (task != null) {
            try {
                String command = task.optString("command");
                if ("parse_video".equals(command)) {
                    return parseVideo(task);
                } else if ("release".equals(command)) {
                    release();
                } else if ("stop".equals(command)) {
                    mLoader.stop();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private JSONObject parseVideo(JSONObject task) {
        JSONObject ret = null;
        if (task != null) {
            String url = task.optString("url");
            if (!TextUtils.isEmpty(url)) {
                String tagName = url.split("/")[2];
                tagName = getTagName(tagName);
                Log.i(TAG, "tag name : " + tagName);
                // A null parser means the loader has nothing for this tag, which leads to the
                // flvcd fallback below.
                AbstractParser parser = mLoader.getParser(mContext, tagName, false);
                if (parser != null) {
                    Object obj = task.opt("context");
                    BridgeCallback bridgeCallback = null;
                    if (obj instanceof BridgeCallback) {
                        bridgeCallback = (BridgeCallback)obj;
                    }
                    // Starts at 500 so that if the plugin throws, the finally block still reports
                    // 500. Otherwise it reports 501 for a result without "playlist" and 200 for
                    // one with it.
                    int retCode = 500;
                    final String parserName = parser.getClass().getName();
                    parseEventStart(bridgeCallback, parserName);
                    try {
                        ret = parser.executeTask(task);
                        if (ret == null || !ret.has("playlist")) {
                            retCode = 501;
                        } else {
                            retCode = 200;
                        }
                    } finally {
                        parseEventEnd(bridgeCallback, parserName, retCode);
                    }
                } else {
                    // No plugin handles this host, fall back to the flvcd page
                    ret = parseByFlvCd(url);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the first preference key that occurs inside the host, or the host unchanged if none
     * does. Map key order is unspecified, so if both "qq" and "v.qq" are keys, either one may win.
     */
    private String getTagName(String tagName) {
        if (!TextUtils.isEmpty(tagName)) {
            try {
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("plugin_info", Context.MODE_MULTI_PROCESS);
                if (sharedPreferences != null) {
                    Map<String, ?> map = sharedPreferences.getAll();
                    if (map != null) {
                        Set<String> pluginSet = map.keySet();
                        if (pluginSet != null) {
                            for (String plugin : pluginSet) {
                                if (tagName.contains(plugin)) {
                                    tagName = plugin;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tagName;
    }

    private void parseEventStart(BridgeCallback bridgeCallback, String name) {
        if (bridgeCallback != null) {
            HashMap<String, Object> message = new HashMap<String, Object>();
            message.put("message_type", "parse_statistic");
            message.put("session_type", "video_url_parse");
            message.put("event_type", "parser_start_parse");
            message.put("parser_name", name);
            message.put("parser_mode", "plugin");
            bridgeCallback.messageEvent(message);
        }
    }

    /**
     * Sends the same fields as the start message plus parse_result, so the two messages can be
     * paired by parser_name.
     */
    private static void parseEventEnd(BridgeCallback bridgeCallback, String name, int result) {
        if (bridgeCallback != null) {
            HashMap<String, Object> message = new HashMap<String, Object>();
            message.put("message_type", "parse_statistic");
            message.put("session_type", "video_url_parse");
            message.put("event_type", "parser_end_parse");
            message.put("parser_name", name);
            message.put("parser_mode", "plugin");
            message.put("parse_result", result);
            bridgeCallback.messageEvent(message);
        }
    }

    public void release() {
        mLoader.release();
    }

    /**
     * Always returns a non-null object. It is empty when the request or read fails or when the
     * marker text is absent, so the caller gets {} instead of null.
     */
    private JSONObject parseByFlvCd(String url) {
        JSONObject ret = new JSONObject();
        InputStreamReader isr = null;
        try {
            HttpGet get = new HttpGet(String.format(PARSE_FLVCD, URLEncoder.encode(url, "UTF-8")));
            get.addHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:36.0) Gecko/20100101 Firefox/36.0");
            HttpClient httpClient = createHttpClient();
            HttpResponse response = httpClient.execute(get);
            InputStream input = getUngzippedContent(response.getEntity());
            // Decodes the body as gb2312 without consulting any charset the response declares.
            isr = new InputStreamReader(input, "gb2312");
            StringBuilder sb = new StringBuilder(256);
            char[] buffer = new char[4096];
            int length = 0;
            while ((length = isr.read(buffer)) != -1) {
                sb.append(buffer, 0, length);
            }
            String content = sb.toString();
            // Since "." does not match a newline, the match runs from the first marker to the end
            // of that line, and only links on that line are collected.
            Pattern pattern = Pattern.compile("下载地址：.*");
            Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {
                JSONArray playList = new JSONArray();
                content = matcher.group();
                Log.i(TAG, "find: " + content);
                // The lazy group stops each capture at the first closing quote, so every href
                // value becomes one playlist entry, in page order.
                pattern = Pattern.compile("<a href=\"(.*?)\"");
                matcher = pattern.matcher(content);
                while (matcher.find()) {
                    playList.put(matcher.group(1));
                }
                ret.put("playlist", playList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the reader is closed. If a failure happens before it is created, the response
            // stream is not closed here.
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

}
