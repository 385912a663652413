/*
 * Sends each web service request as a UTF-8 form POST and returns the answer parsed as a JSON
 * object. Every public method passes a service name and alternating name/value strings to call.
 * call builds the body, posts it to the base address plus the service name and reads the whole
 * answer. It logs request and answer through DB.logWs before parsing.
 */
package com.pelrero.omniid.omnitel;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web service client. Each call is a POST of form parameters to the base address
 * (R.string.ws_base_url) followed by the service name, answered with a JSON object. Every call is
 * written to the web service log with DB.logWs.
 */
public class WS {
	public static final String TAG = WS.class.getSimpleName();

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT    = 30000;

	/**
	 * Built lazily by getInstance and then shared, so the base address comes from the resources of
	 * the first Context passed in and is never read again.
	 */
	private static WS mInstance;

	private final String mBaseUrl;

	private WS(Context context) {
		mBaseUrl = context.getString(R.string.ws_base_url);
	}

	/**
	 * Synchronized so that two threads reaching the first call together still get the same
	 * instance.
	 */
	public static synchronized WS getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new WS(context);
		}
		return mInstance;
	}

	public JSONObject getIdentifier(String phone) throws IOException, JSONException {
		return call("getIdentifier", "phone", phone);
	}

	public JSONObject getUserInfo(long omniid) throws IOException, JSONException {
		return call("getUserInfo", "omniid", String.valueOf(omniid));
	}

	public JSONObject getCoreData(long timestamp, long omniid, int loyaltyId) throws IOException, JSONException {
		return call("getCoreData", "timestamp", String.valueOf(timestamp), "omniid", String.valueOf(omniid), "loyalty_id", String.valueOf(loyaltyId));
	}

	public JSONObject getPersonalPromotions(long omniid) throws IOException, JSONException {
		return call("getPersonalPromotions", "omniid", String.valueOf(omniid));
	}

	public JSONObject getMsisdn() throws IOException, JSONException {
		return call("getMsisdn");
	}

	public JSONObject generateCode(String phone) throws IOException, JSONException {
		return call("generateCode", "phone", phone);
	}

	public JSONObject confirmActivationCode(String phone, String code) throws IOException, JSONException {
		return call("confirmActivationCode", "phone", phone, "code", code);
	}

	public JSONObject activateCard(String phone, long serial) throws IOException, JSONException {
		return call("activateCard", "phone", phone, "serial", String.valueOf(serial));
	}

	public JSONObject setBehaviour(long omniid, int promotionId, int action) throws IOException, JSONException {
		return call("setBehaviour", "omniid", String.valueOf(omniid), "promotion_id", String.valueOf(promotionId), "action", String.valueOf(action));
	}

	/**
	 * Same service as the three-argument overload, with partner_id sent as a fourth pair.
	 */
	public JSONObject setBehaviour(long omniid, int promotionId, int action, int partnerId) throws IOException, JSONException {
		return call("setBehaviour", "omniid", String.valueOf(omniid), "promotion_id", String.valueOf(promotionId), "action", String.valueOf(action), "partner_id", String.valueOf(partnerId));
	}

	public JSONObject setRead(long omniid, int promotionId) throws IOException, JSONException {
		return call("setRead", "omniid", String.valueOf(omniid), "promotion_id", String.valueOf(promotionId));
	}

	/**
	 * Gives "" when the text cannot be had.
	 */
	public String getLicenceText() {
		try {
			// Network errors, an answer that is not JSON and a missing "text" key all end in the
			// catch below, so callers get "" and never an exception.
			return call("getLicenceText").getString("text");
		} catch (Exception e) {
			Log.e(TAG, "getLicenceText exception: " + e.toString());
			return "";
		}
	}

	/**
	 * Sends the name/value pairs in params as a form and parses the answer. The request and the
	 * answer (or the failure) are logged whether or not the call succeeds.
	 */
	private JSONObject call(String service, String... params) throws IOException, JSONException {
		StringBuilder request = new StringBuilder();
		// Reads the arguments two at a time. For example, ("phone", "a", "code", "b") gives
		// phone=a&code=b, and a lone trailing name has no value and is dropped.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (request.length() > 0) {
				request.append('&');
			}
			// Only values are URL-encoded; names go in as they stand. A null value is sent empty,
			// e.g. "code=".
			request.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}

		// Both times are taken before connecting, so the logged duration covers connecting,
		// sending and reading.
		String requestTime = now();
		long start = System.currentTimeMillis();
		String response = "";

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mBaseUrl + service).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			OutputStream out = connection.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();

			// HttpURLConnection throws an IOException here for an HTTP error status, so such
			// answers reach the catch below rather than being parsed.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			connection.disconnect();

			// The body is decoded only after every byte is in, so a multi-byte character split
			// across two reads still decodes whole.
			response = body.toString("UTF-8");
		} catch (IOException e) {
			// The log records the exception text in place of an answer, and the same exception
			// still reaches the caller.
			response = e.toString();
			throw e;
		} finally {
			// Runs on success and failure alike, with the elapsed milliseconds, so a failed call
			// still leaves a log row.
			DB.getInstance().logWs(service, request.toString(), requestTime, response, now(), System.currentTimeMillis() - start);
		}

		// Parsing comes after logging, so an answer that is not JSON is still logged before the
		// JSONException is thrown.
		return new JSONObject(response);
	}

	private static String now() {
		// Builds a new formatter on each call; the time is in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
