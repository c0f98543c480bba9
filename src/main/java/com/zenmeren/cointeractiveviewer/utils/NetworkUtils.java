/*
 * Performs blocking HTTP requests with HttpURLConnection and hands back the status with the body
 * text; getResponseFromUrl wraps request for the plain GET case. Because they block, callers such
 * as AddDeviceService run them on a worker thread.
 */
package com.zenmeren.cointeractiveviewer.utils;

import com.zenmeren.commons.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls to the library and CDS servers.
 */
public class NetworkUtils {

	/** The body of a successful GET, or null when the server answers with an error status. */
	public static String getResponseFromUrl(String url) throws IOException {
		StringBuilder body = new StringBuilder();
		// Any status other than 200, including other 2xx codes such as 204, yields null, and the
		// body read into the builder is discarded.
		return request(url, null, body) == HttpURLConnection.HTTP_OK ? body.toString() : null;
	}

	/** GET, or POST of a form when postForm is not null; the answer (or error) body goes to body. */
	public static int request(String url, String postForm, StringBuilder body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// 15 s to connect and 30 s for each read; a timeout surfaces as an IOException.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		if (postForm != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			// The form must already be URL-encoded, as AddDeviceService does for each value; it is
			// sent as UTF-8 bytes.
			out.write(postForm.getBytes("UTF-8"));
			out.close();
		}
		int status = connection.getResponseCode();
		// HttpURLConnection gives the body of a 4xx or 5xx reply only through getErrorStream,
		// which can be null when there is no body.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in != null) {
			// The whole body is decoded as UTF-8 whatever charset the server declares; readFully
			// also closes the stream.
			body.append(new String(IOUtils.readFully(in), "UTF-8"));
		}
		return status;
	}
}
