/*
 * Tests PluginLoader.getParser. It reads a tag's config from the plugin_info preferences, finds or
 * restores the plugin file in the parsers directory, checks its MD5 and processor, and loads the
 * named class. Each test stages a file with PlaylistPlugin.write and a config through load, then
 * inspects the parser returned, the files left behind and the messages sent to the bridge
 * callback.
 */
package com.alvilin.plugincenter.parsers.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Environment;

import com.alvilin.plugincenter.parsers.AbstractParser;
import com.alvilin.plugincenter.parsers.plugins.utils.PluginLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
    private static final String PLUGIN = PlaylistPlugin.class.getName();
    /**
     * Every config records the MD5 of these bytes, so a staged file passes only if it holds
     * exactly CONTENT.
     */
    private static final byte[] CONTENT = "plugin file".getBytes();
    /**
     * Collects the loader's messages in order, so tests can check events.get(0).
     */
    private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
    private Context context;
    private PluginLoader loader;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        loader = new PluginLoader();
        loader.setBridgeCallback(events::add);
    }

    /**
     * configure overwrites any earlier entry for the tag, so calling load again with a higher
     * version simulates an update of the same plugin.
     */
    private AbstractParser load(String tag, String fileName, String cpu, int version, int updateDirectly,
            String className) throws Exception {
        PlaylistPlugin.configure(context, tag, fileName, cpu, version, updateDirectly, className, CONTENT);
        return loader.getParser(context, tag, false);
    }

    @Test
    public void restoresAMissingFileFromItsBackupOrExternalStorage() throws Exception {
        // Only the .back copy exists, and the loader is expected to copy it back to back.jar.
        PlaylistPlugin.write(PlaylistPlugin.parsersFile(context, "back.jar.back"), CONTENT);
        assertNotNull(load("back", "back.jar", "all", 1, 1, PLUGIN));
        assertArrayEquals(CONTENT, Files.readAllBytes(PlaylistPlugin.parsersFile(context, "back.jar").toPath()));

        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(CONTENT);
        }
        File sdcard = Environment.getExternalStorageDirectory();
        // The external copy sits under http/<MD5 of CONTENT>/ and is gzip-compressed. The restored
        // sd.jar.gz must still hold the uncompressed CONTENT, so the loader has to inflate it.
        PlaylistPlugin.write(new File(sdcard, "http/" + PlaylistPlugin.md5(CONTENT) + "/sd.jar.gz"), gz.toByteArray());
        assertNotNull(load("sd", "sd.jar.gz", "all", 1, 1, PLUGIN));
        assertArrayEquals(CONTENT, Files.readAllBytes(PlaylistPlugin.parsersFile(context, "sd.jar.gz").toPath()));
    }

    @Test
    public void rejectsAFileWhoseMd5Differs() throws Exception {
        // These bytes differ from CONTENT, so the file's MD5 does not match the config and no
        // parser comes back.
        PlaylistPlugin.write(PlaylistPlugin.parsersFile(context, "changed.jar"), "another file".getBytes());
        assertNull(load("changed", "changed.jar", "all", 1, 1, PLUGIN));
    }

    @Test
    public void limitsFilesToTheirProcessors() throws Exception {
        PlaylistPlugin.write(PlaylistPlugin.parsersFile(context, "x86.jar"), CONTENT);
        PlaylistPlugin.write(PlaylistPlugin.parsersFile(context, "mips.jar"), CONTENT);
        // The x86 file should load only when the machine running the tests reports an x86-family
        // os.arch; the mips file never loads here.
        boolean x86 = System.getProperty("os.arch").matches("x86.*|amd64|i.86");
        assertEquals(x86, load("x86", "x86.jar", "x86", 1, 1, PLUGIN) != null);
        assertNull(load("mips", "mips.jar", "mips", 1, 1, PLUGIN));

        // without a working getprop the processor is not x86
        File getprop = new File("stubs/getprop");
        // isX86Platform caches its answer in the static sX86Platform. Setting that to null forces
        // a fresh probe, and the finally block resets both the cache and the file permission so
        // later tests don't inherit the forced false.
        Field cached = PluginLoader.class.getDeclaredField("sX86Platform");
        cached.setAccessible(true);
        cached.set(null, null);
        getprop.setExecutable(false, false);
        try {
            assertFalse(PluginLoader.isX86Platform());
        } finally {
            getprop.setExecutable(true, false);
            cached.set(null, null);
        }
    }

    @Test
    public void dropsAPluginThatFailsToLoad() throws Exception {
        PlaylistPlugin.write(PlaylistPlugin.parsersFile(context, "broken.jar"), CONTENT);
        // Appending Missing to the class name makes loading fail. The loader must then send
        // plugin_load_error with the tag and delete the tag's plugin_info entry.
        assertNull(load("broken", "broken.jar", "all", 1, 1, PLUGIN + "Missing"));
        assertEquals("plugin_load_error", events.get(0).get("message_type"));
        assertEquals("broken", events.get(0).get("plugin_tag"));
        assertFalse(context.getSharedPreferences("plugin_info", Context.MODE_PRIVATE).contains("broken"));
    }

    @Test
    public void updatesDirectlyOrAsksToKillTheProcess() throws Exception {
        PlaylistPlugin.write(PlaylistPlugin.parsersFile(context, "update.jar"), CONTENT);
        AbstractParser first = load("update", "update.jar", "all", 1, 1, PLUGIN);
        // The same tag at version 2 with update_directly 1 gives a new instance, and a later call
        // without reconfiguring returns that cached instance.
        AbstractParser second = load("update", "update.jar", "all", 2, 1, PLUGIN);
        assertNotSame(first, second);
        assertSame(second, loader.getParser(context, "update", false));
        // Version 3 with update_directly 0 keeps serving the version 2 instance and only asks for
        // a restart through need_kill_process.
        assertSame(second, load("update", "update.jar", "all", 3, 0, PLUGIN));
        assertEquals("need_kill_process", events.get(0).get("message_type"));
    }

    @Test
    public void keepsALoadedPluginWhoseTagNamesABuiltInOne() throws Exception {
        PlaylistPlugin.write(PlaylistPlugin.parsersFile(context, "server.jar"), CONTENT);
        // Per the test name, this tag matches a built-in plugin; the plugin configured under it
        // must still be the one returned from cache.
        AbstractParser first = load("server.defaulthost", "server.jar", "all", 1, 1, PLUGIN);
        assertSame(first, loader.getParser(context, "server.defaulthost", false));
    }
}
