/*
 * Runs an embedded NanoHTTPD server on port 8080 that lets a machine on the network push library
 * files, query the device and send it commands. serve dispatches on method and path. Uploads go
 * through receiveFile, which writes the body under the app data dir and broadcasts
 * NOTIFICATION_LIBRARY_UPDATED when the file is the library's main XML. Commands are rebroadcast
 * as NOTIFICATION_DEVICE_COMMAND. Both go through LocalBroadcastManager, so only receivers in this
 * process get them, and any exception while serving becomes a 500 response carrying its text.
 */
package com.zenmeren.cointeractiveviewer.syncserver;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.commons.utils.IOUtils;
import com.zenmeren.commons.utils.StringUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP server on the local network: PUT /libraries/&lt;id&gt;/&lt;path&gt; stores a library file under
 * sync_&lt;id&gt;/, GET / reports the device and viewer status, /command?action=open&amp;library=&lt;id&gt;
 * [&amp;catalog=&lt;id&gt;] is passed on to the current screen.
 */
public class COInteractiveSyncServer extends NanoHTTPD {

	/**
	 * Action of the broadcast sent after a library's main XML is replaced; the LIBRARY_ID extra
	 * names the library.
	 */
	public static final String NOTIFICATION_LIBRARY_UPDATED = "NOTIFICATION_SYNC_SERVER_LIBRARY_UPDATED_LIBRARY_ID";
	/**
	 * Action of the broadcast carrying a /command request, with extras ACTION, LIBRARY_ID and
	 * CATALOG_ID; each extra is null when its query parameter is absent.
	 */
	public static final String NOTIFICATION_DEVICE_COMMAND = "NOTIFICATION_SYNC_SERVER_DEVICE_COMMAND";
	private static final int DEFAULT_PORT = 8080;

	private Context context;

	public COInteractiveSyncServer(Context context) {
		super(DEFAULT_PORT);
		this.context = context;
	}

	public int getDefaultPort() {
		return DEFAULT_PORT;
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();

		try {
			// Only PUT uploads; a GET on /libraries/... falls through to the 404 at the end. The
			// rest after the prefix, e.g. "one/one-library.xml", goes to receiveFile.
			if (Method.PUT.equals(session.getMethod()) && uri.startsWith("/libraries/")) {
				return receiveFile(session, uri.substring("/libraries/".length()));
			} else if (uri.equals("/command")) {
				// The action is not checked here: any action answers OK, and interpreting it is
				// left to the receiver of the broadcast.
				Map<String, String> parms = session.getParms();
				Intent intent = new Intent(NOTIFICATION_DEVICE_COMMAND);
				intent.putExtra("ACTION", parms.get("action"));
				intent.putExtra("LIBRARY_ID", parms.get("library"));
				intent.putExtra("CATALOG_ID", parms.get("catalog"));
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				return newFixedLengthResponse("OK");
			} else if (uri.equals("/")) {
				String deviceName = COInteractiveViewerApplicationCache.getInstance().getDeviceName();
				// The device name falls back to Build.MODEL when unset. JSONObject.quote escapes
				// it into a JSON string, while the status is inserted exactly as toJSON returns
				// it.
				return newFixedLengthResponse(Response.Status.OK, "application/json",
						String.format("{\"deviceName\":%s,\"status\":%s}",
								JSONObject.quote(StringUtils.isEmpty(deviceName) ? Build.MODEL : deviceName),
								COInteractiveViewerApplication.getInstance().getCurrentViewerStatus().toJSON()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
		}

		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
	}

	private Response receiveFile(IHTTPSession session, String path) throws Exception {
		// Trace: "one/a/b.png" gives slash 3, library id "one" and relative path "a/b.png". A path
		// with no slash (slash -1), "/x" (slash 0) or "one/" (slash at the end) is rejected.
		int slash = path.indexOf('/');
		if (slash <= 0 || slash == path.length() - 1) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Bad path");
		}

		String libraryId = path.substring(0, slash);
		String relativePath = path.substring(slash + 1);

		Map<String, String> files = new HashMap<String, String>();
		// NanoHTTPD stores a PUT body in a temporary file and records that file's path under the
		// key "content", which is read below.
		session.parseBody(files);

		File file = new File(COInteractiveViewerApplication.getInstance().getAppDataDir(),
				"sync_" + libraryId + "/" + relativePath);
		// Creates any folders in the relative path, such as sync_one/a/ for a/b.png.
		file.getParentFile().mkdirs();
		IOUtils.copyStream(new FileInputStream(files.get("content")), new FileOutputStream(file));

		// Only the main file named <id>-library.xml, e.g. one-library.xml for library one,
		// triggers the broadcast; images and other files are just stored.
		if (relativePath.equals(libraryId + "-library.xml")) {
			Intent intent = new Intent(NOTIFICATION_LIBRARY_UPDATED);
			intent.putExtra("LIBRARY_ID", libraryId);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

		return newFixedLengthResponse("OK");
	}
}
