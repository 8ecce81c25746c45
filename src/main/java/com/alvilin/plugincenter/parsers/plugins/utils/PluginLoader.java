/*
 * Loads parser plugins (AbstractParser subclasses) from jar files through DexClassLoader and
 * caches them by key. A request by URL first reads a JSON description from the "plugin_info"
 * shared preferences and checks every listed file by MD5. A file that fails is restored from a
 * ".back" copy or from http/bt download folders on external storage or in app data, and then the
 * named class is built. If that fails, the loader falls back to a bundled default parser described
 * in the asset plugin_list.json and copied out of a raw resource. Three maps hold the shared
 * state: loaded parsers, their versions, and the default list, which is parsed lazily. release and
 * stop broadcast JSON commands to every loaded parser, and load errors and restart needs go out
 * through the bridge callback.
 */
package com.alvilin.plugincenter.parsers.plugins.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.plugincenter.parsers.AbstractParser;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginLoader {

	private static final String TAG = "PluginLoader";
	/**
	 * Set only by the constructor; it gates the verbose output of logcat.
	 */
	private boolean mDebug = false;
	/**
	 * Keys are either a request URL (server plugins) or a default tag name (bundled plugins); both
	 * kinds live in this one map.
	 */
	private HashMap<String, AbstractParser> mParserList = new HashMap<String, AbstractParser>();
	/**
	 * Version of each parser in mParserList when it was cached; default parsers are stored as 0.
	 * The private getParser compares a config's version against this to decide whether to reload.
	 */
	private HashMap<String, Integer> mVersionList = new HashMap<String, Integer>();
	/**
	 * Filled from plugin_list.json the first time it is found empty, so an empty or unreadable
	 * asset is read again on every later lookup.
	 */
	private HashMap<String, DefaultParserHolder> mDefaultParserHolderList = new HashMap<String, DefaultParserHolder>();
	private AbstractParser.BridgeCallback mCallback;
	
	/**
	 * Debug logging turns on when anything named Debug exists at the fixed /sdcard path; this is
	 * checked once per instance.
	 */
	public PluginLoader() {
		try {
			File f = new File("/sdcard/Debug");
			if(f != null && f.exists()) {
				mDebug = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setBridgeCallback(AbstractParser.BridgeCallback callback) {
		mCallback = callback;
	}

	/**
	 * Sends {"command":"release"} to every loaded parser, then clears all three maps so the next
	 * getParser loads everything again; if a parser throws, the catch skips the clearing.
	 */
	public void release() {
		try {
			JSONObject command = new JSONObject();
			command.put("command", "release");
			for(AbstractParser p : mParserList.values()) {
				p.executeTask(command);
			}
			mParserList.clear();
			mVersionList.clear();
			mDefaultParserHolderList.clear();
			Log.i(TAG, "kill process realse resources ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same broadcast with "stop", but the caches are kept, so the parsers stay loaded.
	 */
	public void stop() {
		try {
			JSONObject command = new JSONObject();
			command.put("command", "stop");
			for(AbstractParser p : mParserList.values()) {
				p.executeTask(command);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the JSON config stored under the tag in "plugin_info", or "" when the context or tag
	 * is missing or nothing is stored; MODE_MULTI_PROCESS asks for values written by other
	 * processes to be re-read.
	 */
	private String getParserInfo(Context context, String tagName) {
		String info = "";

		try {
			if(context != null && !TextUtils.isEmpty(tagName)) {
				SharedPreferences sp  = context.getSharedPreferences("plugin_info", 
						Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
				if(sp != null) {
					info = sp.getString(tagName, "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return info;
	}

	private void logcat(String msg) {
		if(mDebug && !TextUtils.isEmpty(msg)) {
			Log.v(TAG, msg);
		}
	}
	
	/**
	 * Drops the stored config for this tag, so later lookups skip straight to the default path,
	 * then posts a plugin_load_error message with the tag to the callback.
	 */
	private void onPluginLoadError(Context context, String tagName) {
		try {
			SharedPreferences sp  = context.getSharedPreferences("plugin_info", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
			if(sp != null) {
				sp.edit().remove(tagName).commit();
			}
			
			if(mCallback != null) {
				Map<String, Object> messageEvent = new HashMap<String, Object>();
				messageEvent.put("message_type", "plugin_load_error");
				messageEvent.put("plugin_tag", tagName);
				mCallback.messageEvent(messageEvent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides whether the parser cached under holder.tagName can be reused. Example: cached
	 * version 3, config version 3 returns the cache; config version 4 with updateDirectly checks
	 * the files and builds a new instance; config version 4 without it sends the kill-process
	 * notice, leaves needUpdate false and returns null.
	 */
	private AbstractParser getParser(Context context, ParserHolder holder) {
		if(holder != null) {
			AbstractParser parser = mParserList.get(holder.tagName);
			boolean needUpdate = false;

			if(parser != null) {
				Integer latestVersion = mVersionList.get(holder.tagName);
				// A missing version entry counts as outdated.
				if(latestVersion == null || holder.version > latestVersion) {
					if(holder.updateDirectly) {
						needUpdate = true;
					} else {
						notifyKillProcess();
						Log.i(TAG, "can not update parser "+holder.pluginFileName+" directly .");
					}
				} else {
					return parser;
				}
			} else {
				needUpdate = true;
			}

			try {
				// Every entry in fileList must pass the MD5 check, with restoring if needed,
				// before a class loader is built; an exception from createParser ends in
				// onPluginLoadError, which also erases the stored config.
				if(needUpdate && checkParserHolderValid(context, holder)) {
					return createParser(context, holder.pluginFileName, 
							holder.className, holder.useDefaultLib);
				}
				
				Log.i(TAG, "need update : "+needUpdate+"  tag name : "+holder.tagName);
			} catch (Exception e) {
				e.printStackTrace();
				onPluginLoadError(context, holder.tagName);
			}
		}

		return null;
	}

	/**
	 * Tries the server config stored for the URL first and caches a success under the URL with its
	 * version. Otherwise it maps the URL to a default tag and returns the cached or newly built
	 * default parser, stored under that tag with version 0. Returns null when neither works.
	 */
	public AbstractParser getParser(Context context, String url, boolean isTv) {
		if(TextUtils.isEmpty(url)) {
			return null;
		}

		String serverInfo = getParserInfo(context, url);
		AbstractParser parser = null;

		if(!TextUtils.isEmpty(serverInfo)) {
			ParserHolder holder = getParserHolderFromString(serverInfo);
			if(holder == null) {
				Log.i(TAG, "parsers config error ???????????????");
			} else {
				parser = getParser(context, holder);
				
				if(parser != null) {
					mParserList.put(url, parser);
					mVersionList.put(url, holder.version);
					logcat("get server parser : "+url+"  version : "+holder.version+"  class:"+holder.className);
					return parser;
				}
			}
		} else {
			// With no stored config the error path still runs, so the callback hears of a load
			// error before the default is tried.
			onPluginLoadError(context, url);	
		}

		// When no default key matches, the tag stays the URL itself.
		String tagName = getDefaultTagName(context, url, isTv);
		Log.i(TAG, "change plugin tag name to >>>>>> "+tagName);

		AbstractParser defaultParser = mParserList.get(tagName);

		if(defaultParser != null) {
			Log.i(TAG, "it already loaded  parser "+tagName+" return directly");
			parser = defaultParser;
		} else {
			defaultParser = getDefaultParser(context, tagName);

			if(defaultParser != null) {
				mParserList.put(tagName, defaultParser);
				mVersionList.put(tagName, 0);
				logcat("get default parser : "+tagName);
				parser = defaultParser;
			} 
		}

		return parser;
	}

	private void deleteFile(File f) {
		try {
			if(f != null && f.exists()) {
				logcat("delete file : "+f.getAbsolutePath());
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void notifyKillProcess() {
		try {
			if(mCallback != null) {
				Map<String, Object> messageEvent = new HashMap<String, Object>();
				messageEvent.put("message_type", "need_kill_process");
				messageEvent.put("kill_process", "true");
				Log.i(TAG, "message notify kill process $$$$$$");
				mCallback.messageEvent(messageEvent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For non-TV requests the tag becomes the first default key that is a substring of the URL; a
	 * URL containing "foo" maps to key "foo". HashMap order decides which wins when several keys
	 * match.
	 */
	private String getDefaultTagName(Context context, String url, boolean isTv) {
		String tagName = url;
		if(context != null && !TextUtils.isEmpty(url)) {
			if(mDefaultParserHolderList.isEmpty()) {
				readDefaultParserHolderListFromFile(context);
			}
			
			// TV requests keep the full URL as the tag, so they only find a default whose name
			// equals it, though the list is still loaded first.
			if(isTv) {
				return tagName;
			}

			Iterator<String> it = mDefaultParserHolderList.keySet().iterator();
			String key = null;
			while(it.hasNext()){
				key = it.next();
				if(url.contains(key)) {
					tagName = key;
					break;
				}
			}
		}

		return tagName;
	}

	/**
	 * Looks up the default entry by exact tag, makes sure its jar in the private parsers dir
	 * matches the raw resource, then loads the class; returns null if any step fails.
	 */
	private AbstractParser getDefaultParser(Context context, String tagName) {
		if(context != null && !TextUtils.isEmpty(tagName)) {
			if(mDefaultParserHolderList.isEmpty()) {
				readDefaultParserHolderListFromFile(context);
			}

			DefaultParserHolder holder = mDefaultParserHolderList.get(tagName);
			if(holder != null) {
				if(checkAndCopyDefaultParserFile(context, holder)) {
					return createDefaultParser(context, holder.pluginFileName,holder.className);
				}
			}

			Log.i(TAG, "default parser not exists tag : "+tagName);
		}

		return null;
	}

	/**
	 * Compares the jar already in the parsers dir with the raw resource named resName by MD5. On a
	 * match it returns true without copying; on a mismatch the jar and its .dex are deleted and a
	 * fresh copy is written. Returns false when the resource id is 0 or the copy fails.
	 */
	private boolean checkAndCopyDefaultParserFile(Context context, DefaultParserHolder holder) {
		boolean isSuccess = false;
		if(context != null && holder != null) {
			
			try {
				int id = context.getResources().getIdentifier(holder.resName,
						"raw", context.getPackageName());

				if (id != 0) {
					File outFile = new File(context.getDir("parsers", 
							Context.MODE_PRIVATE), holder.pluginFileName);
					if(outFile.exists()) {
						String fileMd5 = getMD5StringOfFile(outFile);
						String inputStreamMd5 = getMD5StringOfInputStream(context.getResources().openRawResource(id));
						// If hashing the existing file fails, it is neither accepted nor deleted,
						// so the copy below is skipped and false is returned.
						if(!TextUtils.isEmpty(fileMd5)) {
							if(fileMd5.equalsIgnoreCase(inputStreamMd5)) {
								isSuccess = true;
							} else {
								deleteFile(outFile);
								deleteFile(new File(context.getDir("odex", 
										Context.MODE_PRIVATE), holder.pluginFileName.replace(".jar", ".dex")));
							}
						}
					}
					
					// The matching .dex in the odex dir is removed before the jar is written, so
					// the class loader optimizes the new jar instead of keeping output made from
					// an older one.
					if(!outFile.exists()) {
						deleteFile(new File(context.getDir("odex", 
								Context.MODE_PRIVATE), holder.pluginFileName.replace(".jar", ".dex")));
						isSuccess = copy(context.getResources().openRawResource(id), new FileOutputStream(outFile));
					}

				}
			} catch(Exception e) {
				e.printStackTrace();
			}			
		}

		return isSuccess;
	}

	/**
	 * Builds a DexClassLoader over the jar, with the app's lib directory for native code and the
	 * app class loader as parent, then loads className and calls its (Context) constructor. Any
	 * Throwable, including a class that is not an AbstractParser (the cast is checked on
	 * assignment), yields null.
	 */
	private AbstractParser createDefaultParser(final Context context, 
			final String fileName, final String className) {
		File f = new File(context.getDir("parsers", 
				Context.MODE_PRIVATE), fileName);
		if(f != null && f.exists()) {
			DexClassLoader cl = null;
			try {
				cl = new DexClassLoader(f.getAbsolutePath(), 
						context.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath(), 
						context.getFilesDir().getParent() + "/lib", 
						context.getClassLoader());
				Class<AbstractParser> clazz = (Class<AbstractParser>) cl
						.loadClass(className);
				AbstractParser parser = clazz.getConstructor(Context.class)
						.newInstance(context);
				return parser;
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}

		return null;

	}

	/**
	 * Loads the same way as createDefaultParser, but native libraries come from the app lib dir
	 * only when isUseDefaultLib is set, otherwise from the parsers dir itself. Loading errors are
	 * rethrown for getParser to report; missing inputs or a missing jar give null.
	 */
	private AbstractParser createParser(final Context context,
			final String fileName, final String className, boolean isUseDefaultLib) throws Exception{
		if(context == null || TextUtils.isEmpty(fileName) || 
				TextUtils.isEmpty(className)) {
			return null;
		}

		AbstractParser parser = null;
		File pluginFile = new File(context.getDir("parsers", 
				Context.MODE_PRIVATE),fileName);

		if(pluginFile.exists()) {
			DexClassLoader cl = null;
			try {
				String libs = null;
				if(isUseDefaultLib) {
					libs = context.getFilesDir().getParent() + "/lib";
				} else {
					libs = pluginFile.getParent();
				}
				
				cl = new DexClassLoader(pluginFile.getAbsolutePath(), 
						context.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath(), 
						libs, 
						context.getClassLoader());
				Class<AbstractParser> clazz = (Class<AbstractParser>) cl
						.loadClass(className);
				parser = clazz.getConstructor(Context.class)
						.newInstance(context);
				return parser;
			} catch(Throwable e) {
				throw e;
			}
		} else {
			Log.e(TAG, "create parser error, plugin file "+fileName+" not exists");
		}

		return null;
	}

	/**
	 * Stops at the first entry that fails; isValid on the holder has already rejected a null or
	 * empty list.
	 */
	private boolean checkParserHolderValid(final Context context,
			ParserHolder holder) {
		if(context == null || holder == null) {
			return false;
		}

		Iterator<ParserEntity> it = holder.fileList.iterator();

		while(it.hasNext()) {
			ParserEntity entity = it.next();

			if(checkParserEntityValid(context, entity)) {
				continue;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Recovery order for a file whose copy in the parsers dir fails the MD5: delete it and its
	 * .dex, then try "<name>.back" in the same dir, then the http/bt folders on external storage,
	 * then the app's http/bt dirs. Returns true once any source yields a matching file.
	 */
	private boolean checkParserEntityValid(final Context context, ParserEntity entity) {
		boolean result = false;

		if(entity != null) {
			try {
				File outFile = new File(context.getDir("parsers", 
						Context.MODE_PRIVATE), entity.fileName);
				
				if(md5Match(outFile, entity.md5)) {
					Log.i(TAG, entity.fileName+" exists");
					result = true;
				} else {
					deleteFile(new File(context.getDir("odex", 
							Context.MODE_PRIVATE), entity.fileName.replace(".jar", ".dex")));
					outFile.delete();
					File backUpFile = new File(context.getDir("parsers", 
							Context.MODE_PRIVATE), entity.fileName + ".back");
					if(md5Match(backUpFile, entity.md5)) {
						Log.i(TAG, entity.fileName+".back exists");
						deleteFile(new File(context.getDir("odex", 
								Context.MODE_PRIVATE), entity.fileName.replace(".jar", ".dex")));
						// A rename, not a copy, so the backup is used up once restored.
						result = backUpFile.renameTo(outFile);
					} else if(existsInSdcard(context, entity.fileName, entity.md5)) {
						result = true;
					} else if(existsInData(context, entity.fileName, entity.md5)) {
						result = true;
					}
				}
			} catch(Throwable e) {
				result = false;
				e.printStackTrace();
			}	
		}

		return result;		
	}

	/**
	 * Looks for <md5>/<fileName> under the app's http dir, then its bt dir; a match is copied into
	 * the parsers dir, gunzipped when the name ends in "gz", and its stale .dex is removed.
	 */
	private boolean existsInData(final Context context, 
			final String fileName, final String md5) {
		try {
			String path = context.getDir("http", Context.MODE_PRIVATE).getAbsolutePath();
			File outFile = new File(context.getDir("parsers", Context.MODE_PRIVATE), fileName);
			
			String filePath = path + "/" + md5 + "/" + fileName;
			// For "gz" names md5Match hashes the decompressed content, so the expected MD5 refers
			// to what lands in the parsers dir.
			if(md5Match(filePath, md5)
					&& copy(filePath, outFile.getAbsolutePath())) {
				Log.i(TAG, "exists in data http dir file name : "+fileName);
				deleteFile(new File(context.getDir("odex", 
						Context.MODE_PRIVATE), fileName.replace(".jar", ".dex")));
				return true;
			}
			
			path = context.getDir("bt", Context.MODE_PRIVATE).getAbsolutePath();
			filePath = path + "/" + md5 + "/" + fileName;
			if(md5Match(filePath, md5)
					&& copy(filePath, outFile.getAbsolutePath())) {
				Log.i(TAG, "exists in data bit dir file name : "+fileName);
				deleteFile(new File(context.getDir("odex", 
						Context.MODE_PRIVATE), fileName.replace(".jar", ".dex")));
				return true;
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same search as existsInData, under http/ and bt/ at the external storage root.
	 */
	private boolean existsInSdcard(final Context context, 
			final String fileName, final String md5) {
		try {
			File sdcardPath = Environment.getExternalStorageDirectory();
			File outFile = new File(context.getDir("parsers", 
					Context.MODE_PRIVATE), fileName);
			
			String filePath = sdcardPath.getAbsolutePath()+"/http/" + md5 + "/" + fileName;
			if(md5Match(filePath, md5)
					&& copy(filePath, outFile.getAbsolutePath())) {
				Log.i(TAG, "exists in sdcard http dir file name : "+fileName);
				deleteFile(new File(context.getDir("odex", 
						Context.MODE_PRIVATE), fileName.replace(".jar", ".dex")));
				return true;
			}
			
			filePath = sdcardPath.getAbsolutePath()+"/bt/" + md5 + "/" + fileName;
			if(md5Match(filePath, md5)
					&& copy(filePath, outFile.getAbsolutePath())) {
				Log.i(TAG, "exists in sdcard bt dir file name : "+fileName);
				deleteFile(new File(context.getDir("odex", 
						Context.MODE_PRIVATE), fileName.replace(".jar", ".dex")));
				return true;
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies the file at inPath to outPath, decompressing when inPath ends with "gz"; returns
	 * false for empty paths, a missing source or any error.
	 */
	private static boolean copy(String inPath, String outPath) {
		boolean result = false;

		if(TextUtils.isEmpty(inPath)
				|| TextUtils.isEmpty(outPath)) {
			return result;
		}

		try {
			File f = new File(inPath);
			if(f.exists()) {
				OutputStream out = new FileOutputStream(outPath);
				InputStream in = null;
				if(inPath != null && inPath.endsWith("gz")) {
					in = new GZIPInputStream(new FileInputStream(inPath));
				} else {
					in = new FileInputStream(inPath);
				}

				result = copy(in, out);
			}

		} catch(Throwable e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Copies in 4 KB chunks and closes both streams whether or not the copy succeeds.
	 */
	public static boolean copy(InputStream in , OutputStream out) {
		if(in == null || out == null) {
			closeIO(out);
			closeIO(in);
			return true;
		}

		try {
			byte[] buffer = new byte[4096];
			int size = 0;

			// A read of 0 bytes also ends the loop; a blocking stream signals its end with -1.
			while((size = in.read(buffer)) > 0) {
				out.write(buffer, 0, size);
			}

			out.flush();

		} catch(Exception e) {
			e.printStackTrace();
			return false;	
		} finally {
			closeIO(out);
			closeIO(in);
		}

		return true;
	}

	public static final void closeIO(Closeable io) {
		try {
			if(io != null) {
				io.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hashes the whole stream to 32 uppercase hex characters and closes it; any error gives null,
	 * which callers treat as a mismatch.
	 */
	public static  String getMD5StringOfInputStream(InputStream fis) {
		String result = null;		
		byte[] buffer = new byte[4096];
		int numRead = 0;
		MessageDigest md5 = null;

		try {
			md5 = MessageDigest.getInstance("MD5");

			while((numRead = fis.read(buffer)) > 0) {
				md5.update(buffer, 0, numRead);
			}

			result = byteArray2HexStr(md5.digest());

		} catch(Exception e) {
		} finally {
			closeIO(fis);
		}

		return result;
	}
	
	/**
	 * 文件md5是否符合
	 * @param file 文件
	 * @param md5 需要比较的md5
	 * @return 是否符合,true 符合
	 */
	private boolean md5Match(File file,String md5) {
		// The comparison ignores case, and a missing file or empty expected MD5 means no match.
		boolean result = false;
		try {
			if(file != null && file.exists() && !TextUtils.isEmpty(md5)) { 
				
				String md5OfInput = null;
				// Files ending in "gz" are hashed after decompression, the same rule copy(String,
				// String) uses when unpacking them.
				if(!file.getAbsolutePath().endsWith("gz")) {
					md5OfInput = getMD5StringOfFile(file);
				} else {
					md5OfInput = getMD5StringOfInputStream(new GZIPInputStream(new FileInputStream(file)));
				}

				if(!TextUtils.isEmpty(md5OfInput) 
						&& md5OfInput.equalsIgnoreCase(md5)) {
					result = true;
				}
			} 
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * An empty path gives false without touching the file system.
	 */
	private boolean md5Match(String inPath,String md5) {
		boolean result = false;
		try {
			if(!TextUtils.isEmpty(inPath)) { 
				result = md5Match(new File(inPath), md5);
			} 
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same digest as getMD5StringOfInputStream but opens the file itself; a missing file prints
	 * the error and returns null.
	 */
	public static  String getMD5StringOfFile(File file) {
		String result = null;
		InputStream fis = null;
		byte[] buffer = new byte[4096];
		int numRead = 0;
		MessageDigest md5 = null;

		try {
			fis = new FileInputStream(file);
			md5 = MessageDigest.getInstance("MD5");

			while((numRead = fis.read(buffer)) > 0) {
				md5.update(buffer, 0, numRead);
			}

			result = byteArray2HexStr(md5.digest());

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			closeIO(fis);
		}

		return result;
	}

	/**
	 * Joins lines without separators, which is harmless for the JSON read here; bytes are decoded
	 * with the platform default charset.
	 */
	private String getStringFromInputStream(InputStream fis) {
		String result = "";
		BufferedReader br = null;

		try {
			String temp = null;
			StringBuilder sb = new StringBuilder(fis.available());
			br = new BufferedReader(new InputStreamReader(fis));

			while((temp = br.readLine()) != null) {
				sb.append(temp);
			}

			result = sb.toString();

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			closeIO(fis);
			closeIO(br);
		}

		return result;
	}

	/**
	 * Two hex digits per byte, so a 16-byte MD5 digest becomes 32 characters.
	 */
	private static String byteArray2HexStr(byte[] b) {
		StringBuffer buffer = new StringBuffer();

		for(int i = 0; i < b.length; i++) {
			buffer.append(byte2HexStr(b[i]));
		}

		return buffer.toString();
	}

	private static String byte2HexStr(byte b) {
		int n = b;

		if(n < 0) {
			// Java binds + tighter than &, so this is b & 255, the unsigned value: byte -1 becomes
			// 255 and prints as "FF".
			n = b & 0x7f + 128;
		}

		// n / 16 and n % 16 are the high and low nibble; 10 gives "0" and "A", so "0A".
		return (Integer.toHexString(n / 16) + Integer.toHexString(n % 16)).toUpperCase();
	}
	
	/**
	 * Null until isArmPlatform first runs; then caches its answer for the process.
	 */
	private static Boolean sArmPlatform = null;
	
	/**
	 * x86 devices give false; otherwise true only when /proc/cpuinfo mentions "vfpv3".
	 */
	public static boolean isArmPlatform() {
		if(sArmPlatform != null) {
			return sArmPlatform;
		}
		
		if(isX86Platform()) {
			sArmPlatform = false;
		} else {
			sArmPlatform = isPlatformContainFeature("vfpv3");
		}
		
		return sArmPlatform;
	}
	
	private static boolean isPlatformContainFeature(String feature) {
		try {
			String cpuInfo = getStringFromFile(new File("/proc/cpuinfo"), null);
			if(cpuInfo != null) {
				if(cpuInfo.contains(feature)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * With an empty feature this returns the whole file with line breaks removed; otherwise only
	 * the first line containing feature, or "" if none does.
	 */
	public static String getStringFromFile (File fileName, String feature) throws FileNotFoundException, IOException {  
			  BufferedReader br = new BufferedReader(new FileReader(fileName));  
			  StringBuilder sb = new StringBuilder();  
			  String temp;  
			  while ((temp = br.readLine()) != null) {
				  if (TextUtils.isEmpty(feature)) {
					  sb.append(temp);     // 将读出来的信息放入缓冲区 
				  } else if(temp.contains(feature)) {
					  sb.append(temp);
					  break;
				  }
			  }
			  br.close();  
			  
			  return sb.toString();
	}   
	
	private static Boolean sX86Platform = null;
	/**
	 * Runs getprop ro.product.cpu.abi and checks the first output line for "x86". If the command
	 * fails or prints nothing, the exception is caught, the cache stays null, false is returned,
	 * and the next call runs the command again.
	 */
	public static boolean isX86Platform() {
		if(sX86Platform != null) {
			return sX86Platform;
		}
		
		Process process = null;
		InputStreamReader ir = null;
		BufferedReader input = null;
		try{
			process = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
			ir = new InputStreamReader(process.getInputStream());
		    input = new BufferedReader (ir);

		    String info = input.readLine();
		    if (info.contains("x86")) {
		       sX86Platform = true;
		    } else {
		    	sX86Platform = false;
		    }
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			closeIO(input);
			closeIO(ir);
			if(process != null) {
				process.destroy();
			}
		}
		 
		return sX86Platform != null && sX86Platform;
	}
	/**
	 * One server plugin config, filled by getParserHolderFromString.
	 */
	class ParserHolder {
		String tagName;
		int version;
		String pluginFileName;
		String className;
		/**
		 * True when the config omits update_directly.
		 */
		boolean updateDirectly = true;
		boolean useDefaultLib = false;// load native libs from the app's lib dir instead of the plugin dir
		ArrayList<ParserEntity> fileList;

		boolean isValid() {
			if(TextUtils.isEmpty(tagName)
					|| TextUtils.isEmpty(className)
					|| TextUtils.isEmpty(pluginFileName)
					|| fileList == null
					|| fileList.isEmpty()) {
				return false;
			}
			return true;
		}
	}

	/**
	 * One file entry from file_list; cpu is empty, "all", or a colon-separated list of
	 * architectures.
	 */
	class ParserEntity {
		String fileName;
		String md5;
		String cpu;

		boolean isValid() {
			if(TextUtils.isEmpty(fileName)
					|| TextUtils.isEmpty(md5)
					) {
				return false;
			}

			return isCpuSupport();
		}

		/**
		 * Example: "arm:x86" on an x86 device fails the arm test but passes x86, so it is
		 * supported. Empty or "all" always pass; other names never match. Entries failing this are
		 * dropped from the list rather than failing the holder.
		 */
		private boolean isCpuSupport() {
			boolean isSupport = false;

			if(!TextUtils.isEmpty(cpu)) {
				if("all".equalsIgnoreCase(cpu)) {
					isSupport = true;
				} else {
					String[] archs = cpu.split(":");
					for(String k : archs) {
						if("arm".equalsIgnoreCase(k) && isArmPlatform()) {
							isSupport = true;
						} else if("x86".equalsIgnoreCase(k) && isX86Platform()) {
							isSupport = true;
						}
					}

				}
			} else {
				isSupport = true;
			}

			return isSupport;
		}
	}

	/**
	 * One bundled fallback entry from plugin_list.json; resName is the raw resource that holds the
	 * jar.
	 */
	class DefaultParserHolder {
		String tagName;
		String pluginFileName;
		String className;
		String resName;

		boolean isValid() {
			if(TextUtils.isEmpty(className)
					|| TextUtils.isEmpty(tagName)
					|| TextUtils.isEmpty(pluginFileName)
					|| TextUtils.isEmpty(resName)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Expects {"name", "properties":{"version", "update_directly", "plugin_file_name",
	 * "class_name", "use_default_lib"}, "file_list":[...]}, with file_list beside properties, not
	 * inside it. Missing properties, a failed isValid or a parse error give null.
	 */
	private ParserHolder getParserHolderFromString(String parserInfo) {
		ParserHolder holder = null;

		try {
			if(!TextUtils.isEmpty(parserInfo)) {
				JSONObject jsonObject = new JSONObject(parserInfo);
				JSONObject properties = jsonObject.optJSONObject("properties");

				if(properties != null) {
					holder = new ParserHolder();

					holder.tagName = jsonObject.optString("name");
					holder.version = properties.optInt("version");
					holder.updateDirectly = (1 == properties.optInt("update_directly", 1));
					holder.pluginFileName = properties.optString("plugin_file_name");
					holder.className = properties.optString("class_name");
					holder.fileList = getFileListFromJSONArray(jsonObject.optJSONArray("file_list"));
					// Absent means 0, so the plugin's own directory is used for native libraries.
					holder.useDefaultLib = (1 == properties.optInt("use_default_lib", 0));
					if(!holder.isValid()) {
						holder = null;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return holder;
	}

	/**
	 * Entries that are not objects or fail isValid (missing name or md5, unsupported cpu) are
	 * skipped. A null or empty array gives null, and a list left empty fails the holder's isValid
	 * too.
	 */
	private ArrayList<ParserEntity> getFileListFromJSONArray(JSONArray jsonArray) {
		ArrayList<ParserEntity> list = null;

		if(jsonArray != null && jsonArray.length() > 0) {
			list = new ArrayList<ParserEntity>();

			final int length = jsonArray.length();
			JSONObject file = null;
			ParserEntity entity = null;
			for(int i = 0; i < length; i++) {
				file = jsonArray.optJSONObject(i);

				if(file != null) {
					entity = new ParserEntity();
					entity.fileName = file.optString("name");
					entity.md5 = file.optString("md5");
					entity.cpu = file.optString("cpu");
					if(entity.isValid()) {
						list.add(entity);
					}
				}
			}
		}

		return list;
	}

	/**
	 * Expects a JSON array in the asset; invalid entries are skipped, and a later entry with the
	 * same name replaces an earlier one.
	 */
	private void readDefaultParserHolderListFromFile(Context context) {
		try {
			if(context != null) {
				InputStream is = context.getAssets().open("plugin_list.json", AssetManager.ACCESS_STREAMING);
				String info = getStringFromInputStream(is);
				logcat(info);
				if(!TextUtils.isEmpty(info)) {
					JSONArray localPluginList = new JSONArray(info);
					if(localPluginList != null && localPluginList.length() > 0) {
						DefaultParserHolder parserHolder = null;
						for(int i = 0; i < localPluginList.length(); i++) {
							parserHolder = getDefaultParserHolderFromJSONObject(localPluginList.optJSONObject(i));
							if(parserHolder != null && parserHolder.isValid()) {
								mDefaultParserHolderList.put(parserHolder.tagName, parserHolder);
							}
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects {"name": tag, "default": {"class", "name", "file"}}; the inner "name" is the jar
	 * file name and "file" the raw resource name. A missing "default" object fails isValid.
	 */
	private DefaultParserHolder getDefaultParserHolderFromJSONObject(JSONObject object) {
		DefaultParserHolder parserHolder = null;

		if(object != null) {
			parserHolder = new DefaultParserHolder();
			parserHolder.tagName = object.optString("name");

			object = object.optJSONObject("default");
			if(object != null) {
				parserHolder.className = object.optString("class");
				parserHolder.pluginFileName = object.optString("name");
				parserHolder.resName = object.optString("file");
			}

			if(!parserHolder.isValid()) {
				Log.i(TAG, "invalid local plugin tag : "+parserHolder.tagName);
				parserHolder = null;
			} 
		}

		return parserHolder;
	}
}
