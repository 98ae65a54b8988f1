/*
 * Runs a pull-based notification loop. A repeating AlarmManager broadcast fires every REQUEST_TIME
 * minutes, and onTimeUp builds a JSON request from preferences and the click/show id files. It
 * sends the request over a framed TCP socket, trying up to four host:port endpoints in turn, and
 * splits the reply on "|" into JSON records. Each record can close the service, or push new
 * settings through AlarmService intents, and can show a notification at once or after PUSH_TIME
 * minutes have passed since the last one. The static fields hold the current settings and are
 * reloaded from preferences, network work runs on a new thread, and notifications are posted
 * through the static Handler.
 */
package com.prirotor.hunter.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import com.prirotor.hunter.GameActivity;
import com.prirotor.hunter.PhoneInfo;
import com.prirotor.hunter.facebook.R;
import org.json.JSONException;
import org.json.JSONObject;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.FileUtil;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;
import com.prirotor.lib.Natives;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AlarmAction {

	// 写死的默认请求地址
	public static final String DEFAULT_REQ_URL_DOMAIN = "push.host.example:9090";
	/**
	 * Last two fallbacks tried by onTimeUp, after the configured domain and IP; both use the
	 * host:port form that getResponseInfo parses.
	 */
	public static final String DEFAULT_REQ_URL_IP = "203.0.113.26:9090";

	/**
	 * Set from Configs when the class loads, and read again from Configs on every onTimeUp before
	 * use.
	 */
	public static String REQ_URL_DOMAIN = Configs.getPushurl();
	public static String REQ_URL_IP = Configs.getPuship();

	/**
	 * Minutes between default pushes; 0 turns time-based default pushes off, because isPushMsg
	 * returns false for 0.
	 */
	static int PUSH_TIME = 0; // 默认推送消息分钟

	/**
	 * Alarm interval in minutes, replaced by the stored preference in initData; 720 gives
	 * 720*60*1000 = 43,200,000 ms.
	 */
	static int REQUEST_TIME = 720; // 请求后台时间 默认 是720分钟

	/**
	 * An empty value stops the offline fallback in onTimeUp, and showNotification also refuses an
	 * empty message.
	 */
	static String DEFAULT_OFFLINE_TIP = "";// 默认的消息

	static String DEFAULT_TITLE = "时空猎人";// 默认的title

	/**
	 * 1 allows a notification while the game is running (Api.gameContx non-null); any other value
	 * suppresses it then.
	 */
	static int DEFAULT_IS_PUSHGAME = 0; // 默认 是否推送 0 为不推送

	/**
	 * With no pushID.dat map, showMsg shows nothing for id 0, so a default push needs a non-zero
	 * stored id the first time.
	 */
	static int DEFAULT_MSG_ID = 0; // 默认的消息id

	/**
	 * These keys are used both as preference keys and as intent extra names between this class and
	 * AlarmService.
	 */
	static String KEY_MODIFY_PUSH_TIME = "modifyPushTime";

	static String KEY_MODIFY_REQ_TIME = "modifyRequestTime";

	static String KEY_MODIFY_PUSH_MSG = "modifyPushMessage";

	static String KEY_MODIFY_PUSH_ISPUSHINGAME = "modifyPushIsPushInGame";
	static String KEY_MODIFY_PUSH_MSG_ID = "modifyPushMessageId";

	static boolean ISDEBUG = true;

	static String ACTION_TAG = "AlarmAction";

	/**
	 * Bound to the looper of the thread that first loads this class; worker threads post
	 * notification work through it.
	 */
	static Handler handler = new Handler();

	/**
	 * Reloads push time, request time and default message, using the in-memory values as defaults
	 * when a key is absent. It must run before the alarm is scheduled so the stored interval is
	 * used. The in-game flag and message id are loaded separately by getDefaultPushInfo.
	 */
	public static void initData(Context context) {
		Api.Log(ACTION_TAG + "initData");
		PUSH_TIME = PreferenceUtil.getDefaultSharedPreferences(context)
				.getInt(KEY_MODIFY_PUSH_TIME, PUSH_TIME);
		REQUEST_TIME = PreferenceUtil.getDefaultSharedPreferences(context)
				.getInt(KEY_MODIFY_REQ_TIME, REQUEST_TIME);
		DEFAULT_OFFLINE_TIP = PreferenceUtil.getDefaultSharedPreferences(
				context).getString(KEY_MODIFY_PUSH_MSG, DEFAULT_OFFLINE_TIP);
	}

	/**
	 * 1， 读取推送 时间 
	 * 2， 读取请求时间
	 * 3， 获取默认消息
	 * 4， 开启进行提醒
	 * @param context
	 */
	public static void onServiceBoot(Context context) {
		initData(context);
		Api.Log(ACTION_TAG + "onServiceBoot");
		// The same action, request code 0 and flags are used in onStopService and isCloseService,
		// so their PendingIntent matches this one and cancel removes this alarm. setRepeating with
		// a matching PendingIntent replaces the earlier schedule.
		Intent alarmIntent = new Intent("example.alerm.action");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				alarmIntent, 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		/**
		 * 3种type的意义 1. AlarmManager.ELAPSED_REALTIME:在指定的延时过后，发送广播，但不唤醒设备
		 * 2. AlarmManager.ELAPSED_REALTIME_WAKEUP：会唤醒设备，在指定的延时过去后发送广播
		 * 3. AlarmManager.RTC:在指定的时刻发送广播，不唤醒设备 4.
		 * AlarmManager.RTC_WAKEUP：唤醒设备，并在指定的时刻发送广播
		 * 
		 * triggerAtTime: 以ms为单位，如果以"1970年1月1日0点"开始， 要在time中减去System.currentTimeMillis()
		 * interval:时间间隔 *
		 */
		if (alarmManager != null) {
			// The first trigger is the current time, so a request fires right after boot. The
			// interval is int arithmetic, which stays in range only up to 35,791 minutes.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System
					.currentTimeMillis(), (REQUEST_TIME * 60 * 1000),
					pendingIntent);
			Api.Log("请求时间是 " + REQUEST_TIME + "分钟");
		}
	}

	/**
	 * 获取 服务器 返回的 json
	 * 
	 * @param context
	 * @param data
	 *            请求服务器的数据
	 * @param url
	 *            服务器的ip+端口 例如 127.0.0.1:9090
	 * @return
	 */
	public static String getResponseInfo(Context context, String data,
			String url) {
		Api.Log("getResponseInfo--url:" + url);

		// The url must be "host:port" with a numeric port, because the split and the parsing run
		// outside the try. A host whose part before the first dot is not numeric is resolved
		// through PhoneInfo.DNS2IP. A null or empty url leaves ip "" and port 9090.
		String ip = "";
		Integer pushPort = 9090;
		if (url != null && !url.equals("")) {
			String[] urlArray = url.split(":");
			ip = urlArray[0];
			if (!isIPAddress(ip)) {
				// 不是IP，按域名解析一次DNS
				ip = PhoneInfo.DNS2IP(ip);
			}
			pushPort = Integer.valueOf(urlArray[1]);
			Api.Log("Ip = " + ip + " pushPort = " + pushPort);
		}

		String msg = "";// json
		Socket socket = null;
		// Any failure (connect, the 2-second read timeout, a short or bad frame) yields "", which
		// makes onTimeUp try the next endpoint. The socket is closed here on failure, and by
		// receiveMessage on success.
		try {
			socket = new Socket(ip,
					pushPort);
			socket.setSoTimeout(2000);
			sendMessage(socket, data);
			msg = receiveMessage(socket);
			Api.Log("msg:" + msg);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (socket != null)
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			msg = "";
		}
		return msg;

	}

	/**
	 * 该方法判断判断是否是 IP 地址
	 * 
	 * @param str
	 *            IP 地址
	 * @return
	 */
	public static boolean isIPAddress(String str) {

		// 判断第一个点之前的部分是否为数字
		String value = str.indexOf(".") < 0 ? str : str.substring(0, str.indexOf("."));
		return str != null && str.trim() != "" ? value.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$")
				: false;
	}

	/**
	 * Alarm callback. The endpoints are tried in order: configured domain, configured IP, default
	 * domain, default IP, and the first non-empty reply is used. With no reply or no network, the
	 * stored default message is shown only when isPushMsg reports that PUSH_TIME has elapsed.
	 */
	public static void onTimeUp(final Context context, Intent intent) {
		Api.Log(ACTION_TAG + "onTimeUp");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (NetworkUtil.isNetworkAvailable(context)) {// 判断网络是否可用

					String data = getRequestDataToServer(context);
					Api.Log("data:" + data);
					Api.Log("REQ_URL_DOMAIN-configs-url:" + Configs.getPushurl());
					Api.Log("REQ_URL_DOMAIN-configs-ip:" + Configs.getPuship());
					REQ_URL_DOMAIN = Configs.getPushurl();
					REQ_URL_IP = Configs.getPuship();
					String reply = getResponseInfo(context, data, REQ_URL_DOMAIN); 
					Api.Log("REQ_URL_DOMAIN" + REQ_URL_DOMAIN);
					if (reply == null || reply.equals("")) {
						reply = getResponseInfo(context, data, REQ_URL_IP);
						Api.Log("REQ_URL_IP" + REQ_URL_IP);
					}
					if (reply == null || reply.equals("")) {
						reply = getResponseInfo(context, data,
								DEFAULT_REQ_URL_DOMAIN);
						Api.Log("DEFAULT_REQ_URL_DOMAIN");
					}
					if (reply == null || reply.equals("")) {
						reply = getResponseInfo(context, data,
								DEFAULT_REQ_URL_IP);
						Api.Log("DEFAULT_REQ_URL_IP");
					}
					if (reply != null && !reply.equals("")) {

						// The reply is "|"-separated JSON records. For example, "{a}|{b}|" loses
						// its trailing bar and gives two records numbered 1 and 2. That number
						// becomes the notification id, so each immediate push in one reply gets
						// its own slot.
						Character lastLineChar = reply.charAt(reply
								.length() - 1);
						if (lastLineChar != null
								&& lastLineChar.toString().equalsIgnoreCase("|")) {
							Api.Log("截取了最后一个 竖线");
							reply = reply.substring(0, reply.length() - 1);
						}
						String[] informationList = reply.split("\\|");

						int count = 0;
						for (String msg : informationList) {
							count++;
							Api.Log(msg);
							handlePushRecord(context, msg, count);
						}
						Api.Log("mymsg:" + reply ); 

					} else {
						// Reached when the network is up but all four endpoints returned "".
						Api.Log("no network");
						if (isPushMsg(context, PUSH_TIME)
								&& (DEFAULT_OFFLINE_TIP != null && !DEFAULT_OFFLINE_TIP
										.equals(""))) {
							// getDefaultPushInfo refreshes the message, in-game flag and id from
							// preferences before showing. The fixed notification id 1 makes
							// successive default pushes replace each other.
							handler.post(new Runnable() {
								@Override
								public void run() {
									getDefaultPushInfo(context);
									showMsg(context, DEFAULT_TITLE,
											DEFAULT_OFFLINE_TIP, 1,
											DEFAULT_IS_PUSHGAME,
											DEFAULT_MSG_ID);
								}
							});
						}
					}
				} else {
					// No network: the same time-gated fallback to the stored default message.
					if (isPushMsg(context, PUSH_TIME)
							&& (DEFAULT_OFFLINE_TIP != null && !DEFAULT_OFFLINE_TIP
									.equals(""))) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								getDefaultPushInfo(context);

								showMsg(context, DEFAULT_TITLE,
										DEFAULT_OFFLINE_TIP, 1,
										DEFAULT_IS_PUSHGAME, DEFAULT_MSG_ID);

							}
						});
					}
				}
			}
		}).start();

	}

	/**
	 * Splits processname on ';' and skips empty entries. For each running process, the first
	 * listed name contained in its processName is reported through updateSQuitFlag. The break ends
	 * the name loop only for that process, so several processes can report the same name.
	 */
	public static void sendSQuit(Context context, String processname) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		String[] hellomanList = processname.split(";"); // 用;隔开的进程名

		for (ActivityManager.RunningAppProcessInfo info : list) {
			for (String helloman : hellomanList) {
				if (!helloman.equals("")) {
					if (info.processName.contains(helloman)) { // 匹配到正在运行的进程
						updateSQuitFlag(helloman);
						break;
					}
				}
			}
		}
	}

	public static void updateSQuitFlag(String helloman) {
		// Produces text such as {"sdkid":<sdkid>,"cmd":500,"srcType":"4","helloman":"name"}. sdkid
		// is inserted without quotes, and the whole string goes to the native layer.
		String sdkid = "\"sdkid\":" + Configs.getSdkid() + ",";
		String cmd = "\"cmd\":500,";
		String srcType = "\"srcType\":\"4\",";
		String hellomanname = "\"helloman\":\"" + helloman + "\"";
		String s = "{" + sdkid + cmd + srcType + hellomanname + "}";
		Natives.NativeUpdateSDKInfo(s);
	}

	// 发送信息
	public static void sendMessage(Socket socket, String msg)
			throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(
				byteArrayOutputStream);
		// Frame layout: byte 174, byte 1, a 4-byte big-endian payload length, the payload, then
		// byte 175. writeByte keeps the low 8 bits. For "{}" the frame is 1+1+4+2+1 = 9 bytes,
		// built in memory and written to the socket in one call.
		dataOutputStream.writeByte(174);
		dataOutputStream.writeByte(1);
		// The length counts bytes in the platform default charset, not characters, and must match
		// the bytes written next.
		dataOutputStream.writeInt(msg.getBytes().length);
		dataOutputStream.write(msg.getBytes());
		dataOutputStream.writeByte(175);
		byte[] data = byteArrayOutputStream.toByteArray();
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.write(data);
		out.flush();
		dataOutputStream.close();
		byteArrayOutputStream.close();
	}

	// 接收信息
	public static String receiveMessage(Socket socket) throws IOException {
		String text = "";

		DataInputStream dis = new DataInputStream(socket.getInputStream());
		int length = 0;

		// Reads the 4-byte length, then waits for that many bytes. If the decoded text does not
		// give back that byte count, the result is "". The stream and socket are closed here.
		length = dis.readInt();
		Api.Log("length-->" + length);
		// A negative length throws NegativeArraySizeException, and the caller's catch turns that
		// into "". readFully blocks until all bytes arrive or the 2-second socket timeout hits.
		byte[] b = new byte[length];
		dis.readFully(b);
		text = new String(b);
		Api.Log("sb-->" + text);
		if (text.getBytes().length == length) {

			dis.close();
			socket.close();
		} else {
			socket.close();
			return "";
		}
		return text;
	}

	public static String getAvailableJson(String json) {
		return json;
	}

	/**
	 * Stored identifiers come from preferences, with "" when missing. Clicked and shown ids come
	 * from click.dat and show.dat. Both files are deleted here, before any request is sent, so
	 * each id is reported in at most one request.
	 */
	public static String getRequestDataToServer(Context context) {

		String oldAccount = PreferenceUtil.getDefaultSharedPreferences(context)
				.getString("OldAccount", "");// 第二帐号
		String oldRoleId = PreferenceUtil.getDefaultSharedPreferences(context)
				.getString("OldRoleId", "");// 角色id
		String oldWifiMac = PreferenceUtil
				.getDefaultSharedPreferences(context).getString("macaddress",
						"");// 机器id
		String oldExtraInfo = PreferenceUtil.getDefaultSharedPreferences(
				context).getString("OldExtraInfo", ""); // 游戏自定义
		String channelId = PreferenceUtil.getDefaultSharedPreferences(context)
				.getString("channelId", ""); // 渠道id
		String oldClientExtraInfo = PreferenceUtil
				.getDefaultSharedPreferences(context).getString(
						"OldClientExtraInfo", ""); // 客户端自定义
		String tjIds = "";
		String showNotificationIds = "";

		String STATIC_FILE_PATH = "sklr/push/";
		File saveClickFile = FileUtil.getSavePropertiesFile(context,
				STATIC_FILE_PATH, "click.dat");
		Object saveClickObj = ObjectSerializable
				.readExtraObject(saveClickFile);
		Map<String, List<Integer>> saveClickMap = null;
		if (saveClickObj != null) {
			saveClickMap = (Map<String, List<Integer>>) saveClickObj;
		}
		if (saveClickMap != null && !saveClickMap.equals("")) {
			List<Integer> clickValue = saveClickMap.get("Id");
			if (clickValue != null && clickValue.size() != 0) {
				for (int id : clickValue) {
					// Ids are joined with a leading bar: [3, 7] becomes "|3|7".
					tjIds = tjIds + "|" + id;
				}
				Api.Log("tjIds:" + tjIds);
			}
		}
		if (saveClickFile != null && saveClickFile.exists()) {
			saveClickFile.delete();
		}

		File saveShowFile = FileUtil.getSavePropertiesFile(context,
				STATIC_FILE_PATH, "show.dat");
		Object saveShowObj = ObjectSerializable.readExtraObject(saveShowFile);
		Map<String, List<Integer>> saveShowMap = null;
		if (saveShowObj != null) {
			saveShowMap = (Map<String, List<Integer>>) saveShowObj;
		}
		if (saveShowMap != null && !saveShowMap.equals("")) {
			List<Integer> showList = saveShowMap.get("Id");
			Api.Log("value:" + showList.toArray().toString());
			if (showList != null && showList.size() != 0) {
				for (int id : showList) {
					Api.Log("id:" + id);
					showNotificationIds = showNotificationIds + "|" + id;
				}
				Api.Log("showNotificationIds----->" + showNotificationIds);
			}

		}
		if (saveShowFile != null && saveShowFile.exists()) {
			saveShowFile.delete();
		}

		StringBuffer strBuf = new StringBuffer();
		strBuf.append("{");

		// JSONObject.quote escapes the preference strings. The id strings are placed inside
		// literal quotes, which works because they hold only digits, bars and minus signs.
		String machineId = "\"MachineId\":" + JSONObject.quote(oldWifiMac) + ",";
		String roleId = "\"roleId\":" + JSONObject.quote(oldRoleId) + ",";
		String channelId_new = "\"channelId\":" + JSONObject.quote(channelId) + ",";
		String extraInfo = "\"extraInfo\":" + JSONObject.quote(oldExtraInfo) + ",";
		String secondAccount = "\"secondAccount\":" + JSONObject.quote(oldAccount) + ",";
		String clientExtraInfo = "\"clientExtraInfo\":" + JSONObject.quote(oldClientExtraInfo)
				+ ",";
		String tjIds_new = "\"tjIds\":\"" + tjIds + "\",";
		String showIds = "\"showIds\":\"" + showNotificationIds + "\"";
		Api.Log("tjIds:" + tjIds);
		Api.Log("showNotificationIds:" + showNotificationIds);
		strBuf.append(machineId).append(roleId).append(channelId_new)
				.append(extraInfo).append(secondAccount)
				.append(clientExtraInfo).append(tjIds_new).append(showIds);
		strBuf.append("}");

		return strBuf.toString();

	}

	/**
	 * -1 marks a missing extra. The new value is saved and also set in memory, so the next
	 * isPushMsg check uses it.
	 */
	public static void onModifyPushTime(Context context, Intent intent) {
		Api.Log(ACTION_TAG + "onModifyPushTime");
		int pushTime = intent.getIntExtra(KEY_MODIFY_PUSH_TIME, -1);

		if (pushTime != -1) {
			PreferenceUtil.getDefaultEditor(context).putInt(KEY_MODIFY_PUSH_TIME,
					pushTime).commit();
			PUSH_TIME = pushTime;
		}
	}

	// 每次重新启动 闹钟服务
	public static void onModifyReqTime(Context context, Intent intent) {
		Api.Log(ACTION_TAG + "onModifyReqTime");
		int reqTime = intent.getIntExtra(KEY_MODIFY_REQ_TIME, -1);
		Api.Log(ACTION_TAG + "onModifyReqTime-:-" + reqTime);
		if (reqTime != -1) {

			PreferenceUtil.getDefaultEditor(context).putInt(KEY_MODIFY_REQ_TIME,
					reqTime).commit();

			REQUEST_TIME = reqTime;
			Api.Log("onModifyReqTime:" + REQUEST_TIME);
			Api.Log("onModifyReqTime:" + reqTime);
			Intent bootIntent = new Intent(context, AlarmService.class);
			bootIntent.setAction("service.action.boot");
			context.startService(bootIntent);

		}
	}

	/**
	 * A null or empty message leaves both the stored message and the stored id unchanged. A
	 * missing id extra is saved as 0.
	 */
	public static void onModifyPushMsg(Context context, Intent intent) {
		Api.Log(ACTION_TAG + "onModifyPushMsg");
		String pushMsg = intent.getStringExtra(KEY_MODIFY_PUSH_MSG);
		int pushMsgId = intent.getIntExtra(KEY_MODIFY_PUSH_MSG_ID, 0);

		if (pushMsg != null && !pushMsg.equals("")) {
			DEFAULT_OFFLINE_TIP = pushMsg;
			DEFAULT_MSG_ID = pushMsgId;
			PreferenceUtil.getDefaultEditor(context).putString(KEY_MODIFY_PUSH_MSG,
					pushMsg).commit();
			PreferenceUtil.getDefaultEditor(context).putInt(
					KEY_MODIFY_PUSH_MSG_ID, pushMsgId).commit();
		} else {
			pushMsg = DEFAULT_OFFLINE_TIP;
			pushMsgId = DEFAULT_MSG_ID;
		}
	}

	/**
	 * getIntExtra returns a primitive, so a missing extra is boxed as 0 and saved, which turns
	 * in-game pushes off.
	 */
	public static void onModifyPushIsPushInGame(Context context, Intent intent) {
		Api.Log(ACTION_TAG + "onModifyPushMsg");
		Integer ispushingame = intent.getIntExtra(
				KEY_MODIFY_PUSH_ISPUSHINGAME, 0);

		if (ispushingame == null) {
			ispushingame = DEFAULT_IS_PUSHGAME;
		} else {
			DEFAULT_IS_PUSHGAME = ispushingame;
			PreferenceUtil.getDefaultEditor(context).putInt(
					KEY_MODIFY_PUSH_ISPUSHINGAME, ispushingame).commit();
		}
	}

	/**
	 * Cancels the alarm built by onServiceBoot (same action, code and flags), then stops
	 * AlarmService.
	 */
	public static void onStopService(Context context, Intent intent) {
		Api.Log(ACTION_TAG + "onStopService");

		Intent alarmIntent = new Intent("example.alerm.action");
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				alarmIntent, 0);
		alarmManager.cancel(pendingIntent);
		context.stopService(new Intent(context, AlarmService.class));
	}

	/**
	 * The saved timestamp is the baseline for PUSH_TIME in isPushMsg. It is reset whenever a
	 * notification is shown or a default push becomes due.
	 */
	public static void setLastBootTime(Context context) {

		Long now = System.currentTimeMillis();
		Api.Log(ACTION_TAG + "set boot time " + now);

		PreferenceUtil.getDefaultEditor(context).putLong("lastBootTime", now)
				.commit();
	}

	/**
	 * With time 30, fixtime is 1,800,000 ms, so a timestamp 40 minutes old returns true and is
	 * reset to now, and the next default push waits another 30 minutes. If the timestamp was never
	 * stored (0), the result is always false. The reset happens here even if showMsg later shows
	 * nothing.
	 */
	public static boolean isPushMsg(Context context, long time) {
		boolean push = false;
		if (time != 0) {
			long fixtime = (60 * 1000l) * time;
			Long lastBoot = PreferenceUtil.getDefaultSharedPreferences(context)
					.getLong("lastBootTime", 0);
			Long now = System.currentTimeMillis();
			Long elapsed = now - lastBoot;
			Api.Log("lastBootTime = " + lastBoot);
			Api.Log("now = " + now + "-" + lastBoot + "=" + elapsed
					+ "?" + fixtime);
			if (lastBoot != 0 && elapsed >= fixtime) {
				push = true;
				Api.Log("推送时间到。");
				setLastBootTime(context);
			}
		}
		return push;
	}

	/**
	 * All eight keys are required. A missing key throws JSONException before any setting is
	 * applied, so the record is skipped whole. A record that closes the service applies nothing
	 * else.
	 */
	public static void handlePushRecord(final Context context, String msg,
			final int notificationId) {
		try {
			final JSONObject jo = new JSONObject(msg);
			int isPushnow = jo.getInt("isPushNow");
			int isClosePush = jo.getInt("isClosePush");
			int requestTime = jo.getInt("requestTime");
			int pushTime = jo.getInt("pushTime");
			final String pushMsg = jo.getString("pushMsg");
			final String title = jo.getString("title");
			final int id = jo.getInt("Id");
			final int ispushingame = jo.getInt("ispushingame");
			if (!isCloseService(context, isClosePush)) {// 判断是否关闭服务
				// These changes go through startService, which Android delivers later, so the
				// isPushMsg check below still uses the previous PUSH_TIME.
				isModifyPushTime(context, pushTime);// 修改 服务 推送 时间
				isModifyRequestTime(context, requestTime);// 修改 服务 请求时间
				isModifyPushInGame(context, ispushingame);// 在游戏中 是否推送
				isModifyDefaultMsg(context, pushMsg, id);// 修改 默认推送消息
				// 立刻推送

				if (isPushnow == 1) { // 立刻执行
					handler.post(new Runnable() {
						@Override
						public void run() {
							showMsg(context, title, pushMsg, notificationId, ispushingame,
									id);
						}
					});
				} else {// 在推送时间 之内则 推送

					// Otherwise, the stored default message is shown only once PUSH_TIME has
					// elapsed since the last notification.
					if (isPushMsg(context, PUSH_TIME)) { // 判断是否 需要推送
						handler.post(new Runnable() {
							@Override
							public void run() {

								getDefaultPushInfo(context);
								// 从 preferences 中 取数据 显示
								showMsg(context, DEFAULT_TITLE,
										DEFAULT_OFFLINE_TIP, 1,
										DEFAULT_IS_PUSHGAME, DEFAULT_MSG_ID);
							}
						});
					}
				}
			} // end if is closePush

			Api.Log("pusthMsg = " + pushMsg + "\nisPushNow = " + isPushnow
					+ "\nisClosePush = " + isClosePush + "\nrequestTime = "
					+ requestTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取默认的推送信息，从prefenreces中
	 * 
	 * @param context
	 */
	public static void getDefaultPushInfo(Context context) {
		DEFAULT_OFFLINE_TIP = PreferenceUtil.getDefaultSharedPreferences(
				context).getString(KEY_MODIFY_PUSH_MSG, DEFAULT_OFFLINE_TIP);
		DEFAULT_IS_PUSHGAME = PreferenceUtil.getDefaultSharedPreferences(
				context).getInt(KEY_MODIFY_PUSH_ISPUSHINGAME,
				DEFAULT_IS_PUSHGAME);
		DEFAULT_MSG_ID = PreferenceUtil.getDefaultSharedPreferences(context)
				.getInt(KEY_MODIFY_PUSH_MSG_ID, DEFAULT_MSG_ID);
	}

	/**
	 * 显示这个推送信息
	 * 
	 * @param context
	 * @param tipInTop
	 * @param pushMsg
	 * @param notificationId
	 * @param ispushingame
	 */
	public static void showMsg(Context context, String tipInTop,
			String pushMsg, int notificationId, int ispushingame, Integer id) {

		String STATIC_FILE_PATH = "sklr/push/";
		File file = FileUtil.getSavePropertiesFile(context, STATIC_FILE_PATH,
				"pushID.dat");
		Object pushObj = ObjectSerializable.readExtraObject(file);
		Map<String, List<Integer>> pushMap = null;
		if (pushObj != null) {
			pushMap = (Map<String, List<Integer>>) pushObj;
		}
		// 判断消息id是否存在
		if (pushMap != null && !pushMap.equals("")) {
			List<Integer> values = pushMap.get("Id");
			boolean isContainsId = false;
			if (values != null && !values.equals("")) {
				if (values.contains(id)) {
					isContainsId = true;
					Api.Log("isContainsId is true:" + id);
				}
			} else {
				Api.Log("isContainsId is false:" + id);
			}
			if (!isContainsId) {
				// 判断是否在程序中
				if (Api.gameContx == null) {
					Api.Log("is not in game ");
					showNotification(context, tipInTop, pushMsg, notificationId, id);
					ObjectSerializable.writeExtraIdObjectWithValue(values, id,
							file);
				} else {// 在游戏中
					// 允许在游戏中推送时才推送
					if (ispushingame == 1) {
						Api.Log("ispushingame is true");
						showNotification(context, tipInTop, pushMsg, notificationId, id);
						ObjectSerializable.writeExtraIdObjectWithValue(values,
								id, file);
					}
					Api.Log("is in game is true");
				}
			}
		} else {
			if (id != 0) {
				// 判断是否在程序中
				if (Api.gameContx == null) {
					Api.Log("is not in game= ");
					showNotification(context, tipInTop, pushMsg, notificationId, id);
					ObjectSerializable.writeExtraIdObject(id, file);
				} else {// 在游戏中
					// 允许在游戏中推送时才推送
					if (ispushingame == 1) {
						Api.Log("ispushingame is true=");
						showNotification(context, tipInTop, pushMsg, notificationId, id);
						ObjectSerializable.writeExtraIdObject(id, file);
					}
					Api.Log("is in game is true=");
				}
			}

		}

	}

	/**
	 * 保存显示过的推送id
	 * 
	 * @param msgid
	 * @param context
	 */
	public static void saveShowIds(int msgid, Context context) {
		String STATIC_FILE_PATH = "sklr/push/";
		File fileShow = FileUtil.getSavePropertiesFile(context,
				STATIC_FILE_PATH, "show.dat");
		Object showObj = ObjectSerializable.readExtraObject(fileShow);
		Map<String, List<Integer>> showMap = null;
		if (showObj != null) {
			showMap = (Map<String, List<Integer>>) showObj;
		}
		// 判断消息id是否存过
		if (showMap != null && !showMap.equals("")) {
			List<Integer> values = showMap.get("Id");
			boolean isContainsId = false;
			if (values != null && !values.equals("")) {
				if (values.contains(msgid)) {
					isContainsId = true;
					Api.Log("---------12-----" + msgid);
				}
			}
			if (!isContainsId) {
				ObjectSerializable.writeExtraIdObjectWithValue(values, msgid,
						fileShow);
			}
		} else {
			if (msgid != 0) {
				ObjectSerializable.writeExtraIdObject(msgid, fileShow);
			}
		}
	}

	// 显示notification获取消息
	@SuppressWarnings("deprecation")
	public static void showNotification(final Context context,
			final String tipInTop, final String msg, int notificationId, int msgid) {

		// Both title and message must be non-empty, or nothing is shown or recorded.
		if ((tipInTop != null && !tipInTop.equals(""))
				&& (msg != null && !msg.equals(""))) {
			saveShowIds(msgid, context);
			String title = tipInTop;
			if (title == null || title.equals("")) {
				title = DEFAULT_TITLE;
			}

			// Uses a custom layout that shows the message, title, icon, and the current HH:mm time
			// in the device's default time zone.
			RemoteViews rv = new RemoteViews(context.getPackageName(),
					R.layout.notify);// 自定义的布局文件

			rv.setTextViewText(R.id.notification_content, msg);
			rv.setTextViewText(R.id.notification_title, title);
			rv.setImageViewResource(R.id.notification_img, R.drawable.icon);
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			String time_mm = sdf.format(date);

			rv.setTextViewText(R.id.notification_time, time_mm);

			Notification notification = new Notification(R.drawable.icon,
					title, System.currentTimeMillis());
			notification.contentView = rv;

			notification.tickerText = msg;
			notification.icon = R.drawable.icon;
			notification.when = System.currentTimeMillis();

			PendingIntent contentIntent = null;
			// Api.gameContx is null when the game is not running.
			if (Api.gameContx == null) {
				// 程序退出状态，点击进入到应用中
				Api.Log("在程序中，点击进入到activity");
				// The click target exists only when the game is not running. notificationId is the
				// request code, and FLAG_UPDATE_CURRENT refreshes that slot's msgid extra.
				Intent intent = new Intent(context, GameActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("isFromNotification", true);
				intent.putExtra("msgid", msgid);
				contentIntent = PendingIntent.getActivity(context, notificationId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				Api.Log("在程序中，点击直接取消");
				// When the game is running, there is no click target, so tapping only dismisses
				// through FLAG_AUTO_CANCEL.
				notification.contentIntent = null;
			}

			notification.contentIntent = contentIntent;
			Api.Log("tipIntop-->" + title);
			Api.Log("msg-->" + msg);
			Api.Log("tipIntop-->" + time_mm);
			// DEFAULT_ALL requests the default sound, vibration and lights.
			notification.defaults |= Notification.DEFAULT_ALL;

			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Api.Log("i=" + notificationId);
			// A second notify with the same notificationId replaces the visible notification.
			nm.notify(notificationId, notification);
			// Every shown notification, immediate ones included, restarts the PUSH_TIME wait in
			// isPushMsg.
			setLastBootTime(context);
			Api.Log("show notification");
		}

	}

	/**
	 * 0 stores IsStartService as true and returns false. 1 stores false, cancels the alarm, sends
	 * the stop action to AlarmService and returns true. Any other value changes nothing and
	 * returns false.
	 */
	public static boolean isCloseService(Context context, int isClosePush) {
		Api.Log(" isCloseService-----------------------");
		boolean isClose = false;
		if (isClosePush == 0) { // 开启服务
			PreferenceUtil.getDefaultEditor(context).putBoolean("IsStartService",
					true).commit();
		} else if (isClosePush == 1) { // 停止服务

			PreferenceUtil.getDefaultEditor(context).putBoolean("IsStartService",
					false).commit();
			// 关闭闹钟
			Intent alarmIntent = new Intent("example.alerm.action");
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
					alarmIntent, 0);
			alarmManager.cancel(pendingIntent);
			Api.Log(" isCloseService----SERVICE_STOP_SERVICE-------------------");

			// 关闭 服务

			Intent intent = new Intent(context, AlarmService.class);
			intent.setAction("service.action.stop.alarm.service");
			context.startService(intent);
			isClose = true;
		}
		return isClose;
	}

	/**
	 * 0 means "no change". Any other value is sent to AlarmService under the key that
	 * onModifyPushTime reads.
	 */
	public static boolean isModifyPushTime(Context context, int pushTime) {
		Api.Log(" isModifyPushTime-----------------------");
		if (pushTime == 0) {
			return false;
		}
		Intent intent = new Intent(context, AlarmService.class);
		intent.setAction("service.action.modifytime.push");
		intent.putExtra(KEY_MODIFY_PUSH_TIME, pushTime);
		context.startService(intent);
		return true;
	}

	public static boolean isModifyRequestTime(Context context, int requestTime) {
		// Compares against the stored value (the current one if never stored), so an unchanged
		// interval does not restart the alarm. A requestTime of 0 is ignored.
		REQUEST_TIME = PreferenceUtil.getDefaultSharedPreferences(context)
				.getInt(KEY_MODIFY_REQ_TIME, REQUEST_TIME);
		Api.Log("isModifyRequestTime");
		Api.Log("isModifyRequestTime----" + requestTime);
		Api.Log("isModifyRequestTime----" + REQUEST_TIME);
		if (REQUEST_TIME == (requestTime)) {
			Api.Log("Don't need Modify");
			return false;
		}
		if (requestTime == 0) {
			return false;
		}
		// The new interval is passed under the key that onModifyReqTime reads.
		Intent intent = new Intent(context, AlarmService.class);
		intent.setAction("service.action.modifytime.request");
		intent.putExtra(KEY_MODIFY_REQ_TIME, requestTime);
		context.startService(intent);
		return true;
	}

	/**
	 * A message that is empty or only whitespace leaves the stored default unchanged. The id is
	 * sent under the key that onModifyPushMsg reads.
	 */
	public static boolean isModifyDefaultMsg(Context context, String msg,
			Integer id) {
		Api.Log("isModifyDefaultMsg");
		if (id == null || msg.trim().equals("")) {
			return false;
		}
		Intent intent = new Intent(context, AlarmService.class);
		intent.setAction("service.action.modifymessage.push");
		intent.putExtra(KEY_MODIFY_PUSH_MSG, msg);
		intent.putExtra(KEY_MODIFY_PUSH_MSG_ID, id);
		context.startService(intent);
		return true;
	}

	/**
	 * handlePushRecord passes a boxed primitive, so every record sends its in-game flag, 0
	 * included.
	 */
	public static boolean isModifyPushInGame(Context context,
			Integer ispushingame) {
		Api.Log("isModifyPushInGame------------");

		if (ispushingame == null) {
			return false;
		}
		Intent intent = new Intent(context, AlarmService.class);
		intent.setAction("service.action.modifyispushingame.push");
		intent.putExtra(KEY_MODIFY_PUSH_ISPUSHINGAME, ispushingame);
		context.startService(intent);
		return true;
	}

}
