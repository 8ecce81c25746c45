/*
 * Runs VideoRootParser once against the url given as a system property. It prints every bridge
 * event and the parse result, then sends release.
 */
package com.alvilin.plugincenter.parsers.plugins;

import com.alvilin.plugincenter.parsers.AbstractParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app: mvn -q test -Dtest=ParseVideoExample -Durl=ADDRESS
 */
@RunWith(RobolectricTestRunner.class)
public class ParseVideoExample {

    @Test
    public void parseVideo() throws Exception {
        VideoRootParser parser = new VideoRootParser(RuntimeEnvironment.getApplication());
        AbstractParser.BridgeCallback callback = message -> System.out.println("event: " + new JSONObject(message));
        parser.setBridgeCallback(callback);
        // The same callback is both set on the parser and put in the task's context. In the tests,
        // load errors arrive only through setBridgeCallback, while parse start and end events
        // arrive through the context.
        JSONObject task = new JSONObject().put("command", "parse_video")
                .put("url", System.getProperty("url")).put("context", callback);
        System.out.println("result: " + parser.executeTask(task));
        // Per VideoRootParserTest, release reaches the loaded plugin and makes the parser drop it.
        parser.executeTask(new JSONObject().put("command", "release"));
    }
}
