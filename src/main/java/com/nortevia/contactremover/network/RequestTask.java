/*
 * Posts params[1] to params[0] on a background thread, reads the reply only on HTTP 200, and hands
 * the reply to ParseManager before returning it; the reply is empty on any failure. onPostExecute
 * then calls the delegate on the main thread: timeOut or codeError first when they apply, then
 * backgroundActivityComp every time. errorCode and isTimedOut are written in doInBackground and
 * read only in onPostExecute.
 */
package com.nortevia.contactremover.network;

import android.os.AsyncTask;

import com.nortevia.contactremover.custom.AppDebugLog;
import com.nortevia.contactremover.data.AppConstant.HttpRequestType;
import com.nortevia.contactremover.parser.ParseManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Posts a body to a web service, hands the reply to ParseManager by request type, then tells the
 * delegate on the main thread. A failed request leaves the reply empty.
 */
public class RequestTask extends AsyncTask<String, Integer, String> {

	/**
	 * Used for both connecting and reading, so a stalled server ends the request after 30 seconds
	 * at either step with a SocketTimeoutException.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	public RequestTaskDelegate delegate;

	/**
	 * Only used in log messages; the connection opens params[0].
	 */
	private final String url;
	private final HttpRequestType requestType;
	private final Object object;
	/**
	 * Starts at 200, so an exception other than a timeout, raised before a response code is read,
	 * reports no code error, only an empty result.
	 */
	private int errorCode = HttpURLConnection.HTTP_OK;
	private boolean isTimedOut = false;

	public RequestTask(String url, HttpRequestType requestType) {
		this(url, requestType, null);
	}

	public RequestTask(String url, HttpRequestType requestType, Object object) {
		this.url = url;
		this.requestType = requestType;
		this.object = object;
	}

	/**
	 * params[0] is the URL, params[1] the body to post.
	 */
	@Override
	protected String doInBackground(String... params) {
		String result = "";
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");

			OutputStream out = connection.getOutputStream();
			out.write(params[1].getBytes("UTF-8"));
			out.close();

			errorCode = connection.getResponseCode();
			if (errorCode == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				ImageLoader.copyStream(in, reply);
				in.close();
				result = reply.toString("UTF-8");
			}
			connection.disconnect();
		} catch (SocketTimeoutException e) {
			isTimedOut = true;
			AppDebugLog.println("Timeout in RequestTask : " + url);
		} catch (Exception e) {
			AppDebugLog.println("Exception in RequestTask : " + url + " : " + e.getLocalizedMessage());
		}

		// Parsing runs here on the background thread, even when result is empty; other request
		// types return unparsed.
		switch (requestType) {
		case LatestApplicationRequest:
			ParseManager.parseLatestApplicationResponse(result, object);
			break;
		case HTTPAppListRequest:
			ParseManager.parseAppListResponse(result);
			break;
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (delegate == null) {
			return;
		}
		if (isTimedOut) {
			delegate.timeOut();
		} else if (errorCode != HttpURLConnection.HTTP_OK) {
			delegate.codeError(errorCode);
		}
		// Reached after timeOut or codeError as well, so a failed request gives the delegate two
		// calls.
		delegate.backgroundActivityComp(result, requestType);
	}
}
