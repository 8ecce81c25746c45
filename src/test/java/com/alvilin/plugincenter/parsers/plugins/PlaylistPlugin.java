/*
 * A fake plugin plus helpers that the loader tests use to stage plugins. configure writes a
 * plugin_info preference entry naming a file, its MD5 and its processor, and write with
 * parsersFile puts that file into the app's private parsers directory. The plugin itself logs each
 * command it receives, tagged with its instance number, in a static list the tests compare.
 */
package com.alvilin.plugincenter.parsers.plugins;

import android.content.Context;

import com.alvilin.plugincenter.parsers.AbstractParser;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The tests' plugin: its playlist is computed from the task's url; an url ending in /none gets none. */
public class PlaylistPlugin extends AbstractParser {
    /**
     * Shared by all instances and never cleared here, so a test must clear it itself, as
     * VideoRootParserTest.setUp does, before comparing exact sequences.
     */
    static final List<String> commands = new ArrayList<String>();
    /**
     * Counts constructions, and id takes the incremented value: the first instance is 1 after a
     * test resets this to 0.
     */
    static int created;
    private final int id;

    public PlaylistPlugin(Context context) {
        super(context);
        id = ++created;
    }

    @Override
    public JSONObject executeTask(JSONObject task) {
        String command = task.optString("command");
        // Entries look like "1:parse_video", so a test can tell which instance received each
        // command.
        commands.add(id + ":" + command);
        JSONObject ret = new JSONObject();
        String url = task.optString("url");
        try {
            if ("parse_video".equals(command) && !url.endsWith("/none")) {
                ret.put("playlist", new JSONArray().put(url + "#1").put(url + "#2"));
            }
            return ret.put("instance", id);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static String md5(byte[] content) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads leading zeros, so the result always
        // has 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
    }

    static File parsersFile(Context context, String name) {
        return new File(context.getDir("parsers", Context.MODE_PRIVATE), name);
    }

    static File write(File file, byte[] content) throws Exception {
        // Makes the parsers directory (or an external-storage path) if it is missing, so a file
        // can be staged before anything else creates it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /** Puts a plugin config for tag into the plugin_info preferences, its one file having content's MD5. */
    static void configure(Context context, String tag, String fileName, String cpu, int version,
            int updateDirectly, String className, byte[] content) throws Exception {
        JSONObject properties = new JSONObject().put("version", version).put("plugin_file_name", fileName)
                .put("class_name", className).put("update_directly", updateDirectly);
        JSONObject file = new JSONObject().put("name", fileName).put("md5", md5(content)).put("cpu", cpu);
        JSONObject config = new JSONObject().put("name", tag).put("properties", properties)
                .put("file_list", new JSONArray().put(file));
        // commit writes synchronously, so the loader sees the entry on its very next read.
        context.getSharedPreferences("plugin_info", Context.MODE_PRIVATE).edit()
                .putString(tag, config.toString()).commit();
    }
}
