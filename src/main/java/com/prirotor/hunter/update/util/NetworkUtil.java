/*
 * HTTP helpers built on HttpURLConnection, plus queries about the current network type.
 * getHttpURLConnection is the one place connections are opened. doHttpGet, uploadFile and
 * awokeNetwork take an unsent GET connection from it, configure or send it, and always disconnect
 * it. The network type queries all read the active NetworkInfo and return "" when there is none.
 */
package com.prirotor.hunter.update.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.prirotor.hunter.IOReportSender;
import com.prirotor.hunter.update.Api;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络工具：HTTP连接、读取、上传，网络类型与APN
 */
public class NetworkUtil {

	/**
	 * Both timeouts are in milliseconds: 15 s to connect and 30 s to read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * 打开到url的连接。isPost时以UTF-8提交body，请求在返回前已发出（调用者只判断null或只读响应码）；
	 * 否则返回未连接的GET连接，调用者还可设置请求头（如Range）。url为空、格式错误或连接失败时返回null。
	 */
	public static HttpURLConnection getHttpURLConnection(Context context, String url, boolean isPost, String body) {
		if (url == null || url.equals("")) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			if (isPost) {
				// The body is encoded before the length is set, so the fixed length matches
				// exactly what is written; "é" counts as 2 bytes, not 1.
				byte[] data = (body == null ? "" : body).getBytes("UTF-8");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
				// Streams the body without buffering it and sends this value as Content-Length, so
				// exactly data.length bytes must be written.
				connection.setFixedLengthStreamingMode(data.length);
				OutputStream out = connection.getOutputStream();
				out.write(data);
				out.close();
				// getResponseCode forces the request to complete, so a POST connection has already
				// been sent and answered when it is returned.
				Api.Log("post " + url + " : " + connection.getResponseCode());
			}
			// A GET connection is returned before connecting, so the caller can still set the
			// method and request properties.
			return connection;
		} catch (Exception e) {
			e.printStackTrace();
			// Disconnecting on failure releases a connection that no caller will ever receive.
			if (connection != null) {
				connection.disconnect();
			}
			return null;
		}
	}

	/**
	 * 读出整个流为文本（enc为null时用UTF-8），并关闭流
	 */
	public static String read(InputStream in, String enc) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Bytes are collected first and decoded once at the end, so a multi-byte character
			// split across two 4096-byte reads still decodes correctly.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			return out.toString(enc == null ? "UTF-8" : enc);
		} finally {
			in.close();
		}
	}

	/**
	 * GET请求，返回应答内容；连接失败或应答不是2xx时抛出异常
	 */
	public static String doHttpGet(String url) throws IOException {
		HttpURLConnection connection = getHttpURLConnection(null, url, false, null);
		if (connection == null) {
			throw new IOException("no connection to " + url);
		}
		try {
			int code = connection.getResponseCode();
			// Integer division keeps only 200–299. For example, 301 gives 3 and 404 gives 4, both
			// rejected; a -1 from a malformed reply gives 0 and is rejected too.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			return read(connection.getInputStream(), null);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * 以multipart/form-data上传文件（字段file）和参数（字段params），返回应答内容，失败返回""
	 */
	public static String uploadFile(Context context, String url, String filePath, String params) {
		// The current time is added to make the boundary unlikely to occur in the file bytes.
		String boundary = "----HunterBoundary" + System.currentTimeMillis();
		String end = "\r\n";
		// Obtained as an unsent GET and switched to POST here, which works only because the
		// connection hasn't connected yet.
		HttpURLConnection connection = getHttpURLConnection(context, url, false, null);
		if (connection == null) {
			return "";
		}
		try {
			File file = new File(filePath);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			// Each part is a boundary line, its headers, a blank line, then the content. The
			// params part comes first, then the file part.
			out.write(("--" + boundary + end
					+ "Content-Disposition: form-data; name=\"params\"" + end
					+ "Content-Type: text/plain; charset=UTF-8" + end + end).getBytes("UTF-8"));
			out.write((params == null ? "" : params).getBytes("UTF-8"));
			// The CRLF before the next boundary belongs to the delimiter, not to the params value.
			out.write((end + "--" + boundary + end
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + end
					+ "Content-Type: application/octet-stream" + end + end).getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			// The closing delimiter is the boundary followed by "--".
			out.write((end + "--" + boundary + "--" + end).getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			Api.Log("upload " + filePath + " : " + code);
			// Below 400 the normal stream is read; otherwise the error stream is read, and if that
			// is null the result is "".
			InputStream response = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			return response == null ? "" : read(response, null);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * 判断网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		return IOReportSender.isNetAvailable(context);
	}

	/**
	 * 上网方式："WIFI"、"2G"、"3G"、"4G"，无网络或未知时为""
	 */
	public static String getNetType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// A network that is still connecting counts as no network.
		if (info == null || !info.isConnected()) {
			return "";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		// Any type other than wifi and mobile gives "".
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return "";
		}
		// Subtypes not listed here, including unknown ones, give "".
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		default:
			return "";
		}
	}

	/**
	 * 当前移动网络的APN名（小写，如cmwap、3gnet），非移动网络时为""
	 */
	public static String getAPNType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// On mobile networks the extra info carries the APN name; without it the result is "".
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE || info.getExtraInfo() == null) {
			return "";
		}
		return info.getExtraInfo().toLowerCase();
	}

	/**
	 * 当前网络的详细类型（小写）：网络类型/子类型/APN名，如 mobile/hsdpa/3gnet
	 */
	public static String getAPNDetailType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null) {
			return "";
		}
		// A null part becomes the text "null", for example "mobile/lte/null" when there is no
		// extra info.
		return (info.getTypeName() + "/" + info.getSubtypeName() + "/" + info.getExtraInfo()).toLowerCase();
	}

	/**
	 * 发一次请求唤醒网络
	 */
	public static void awokeNetwork(String url, Context context) {
		HttpURLConnection connection = getHttpURLConnection(context, url, false, null);
		if (connection != null) {
			try {
				// Reading the response code is what actually sends the request; the response body
				// is never read.
				Api.Log("awoke network: " + connection.getResponseCode());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				connection.disconnect();
			}
		}
	}

	/**
	 * 用手机的浏览器打开网页
	 */
	public static void openWebView(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets any Context start the browser, not only an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated the same as having no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
