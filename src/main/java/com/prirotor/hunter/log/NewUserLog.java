/*
 * Builds a device and user statistics record and posts it to the user-action URL. postMsg uses the
 * mark to decide whether to post. Marks 2, 4 and 5 each post only while their preference flag is
 * false, mark 3 posts every time, and other marks do nothing. doPost gathers the fields on a new
 * thread and passes the record to postUserMsg. postUserMsg sends it and, once a connection is
 * obtained, sets the flag for that mark, so later calls for marks 2, 4 and 5 are skipped.
 */
package com.prirotor.hunter.log;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.prirotor.hunter.HunterUtil;
import com.prirotor.hunter.PhoneInfo;
import com.prirotor.hunter.sdk.SDKOper;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用户统计信息记录检测
 */
public class NewUserLog {

	//登陆日志
	public static void postMsg(final Context context,int userMark){
		// Example: the first postMsg(context, 2) finds POSTUSERMSG_FLAG_HAVE_LOGIN false and
		// posts. After postUserMsg gets a connection it stores true, so the next call with mark 2
		// returns without posting.
		switch (userMark) {
		case 2:
			if(!PreferenceUtil.getDefaultSharedPreferences(context).getBoolean("POSTUSERMSG_FLAG_HAVE_LOGIN", false)){
				doPost(context, 2);
			}
			break;
		// Mark 3 has no flag check here, so each call starts a new post thread.
		case 3:
			doPost(context, userMark);
			break;
		case 4:
			if(!PreferenceUtil.getDefaultSharedPreferences(context).getBoolean("POSTUSERMSG_FLAG_IN_GAME", false)){
				doPost(context, 4);
			}
			break;
		case 5:
			if(!PreferenceUtil.getDefaultSharedPreferences(context).getBoolean("POSTUSERMSG_FLAG_DESTORY", false)){
				doPost(context, 5);
			}
			break;
		default:
			break;
		}
		
	}
	
	public static void doPost(final Context context,final int userMark){
		// Device queries and the network request run on this thread, so the caller returns at
		// once. Each call starts its own thread.
		Thread postThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String userIp = PhoneInfo.getLocalIPAddress("cip");
				String userMacAddr = HunterUtil.getMacAddr(context);
				// The GL values come from preferences and arrive as the text "null" when nothing
				// has been stored for them.
				String gl_renderer=PreferenceUtil.getDefaultSharedPreferences(context).getString("GL_RENDERER", "null");
				String gl_vendor=PreferenceUtil.getDefaultSharedPreferences(context).getString("GL_VENDOR", "null");
				String gl_version=PreferenceUtil.getDefaultSharedPreferences(context).getString("GL_VERSION", "null");
				String phoneName = Build.MODEL;
				String phoneBrand = Build.BRAND;
				String logtype="HunterUserLog";
				// Falls back to "nodata" when the SDK reports a null or empty uid, so field 4 is
				// never blank.
				String uid ="nodata";
				if(SDKOper.getInst().getUid() != null && !"".equals(SDKOper.getInst().getUid())){
					uid = SDKOper.getInst().getUid();
				}
				// Fields are joined with "|" in a fixed order, numbered from 0 by the trailing
				// comments. Inserting or removing a field shifts every later index the receiver
				// reads.
				String userInfo = new StringBuilder().append(logtype).append("|")//0
				.append(userMark).append("|")//1
				.append(PhoneInfo.getImeiString(context)).append("|")//2 //IMEI 
				.append(Configs.getSdkid()).append("|")//3
				.append(uid).append("|")//4
				.append(Configs.getChannelid()).append("|")//5
				.append(Configs.getSubChannel()).append("|")//6
				.append(PhoneInfo.getAppVersionName(context)).append("|")//7
				.append(HunterUtil.getCurrentVersion(context)).append("|")// 8当前游戏版本
				.append(PhoneInfo.getOperatorsName(context)).append("|")//9
				.append(PhoneInfo.getCurrentNetwork(context)).append("|")//10
				.append(userIp).append("|")//11
				.append(userMacAddr).append("|")// 12 mac地址
				.append(phoneBrand).append("|")// 13手机品牌
				.append(phoneName).append("|")// 14手机型号（PHONE_SUB）
				.append(PhoneInfo.getMaxCpuFreq()).append("|")// 15 cpu频率  MHz
				.append(PhoneInfo.getCpuNumCores()).append("|")//16 cpu核数
				.append(Configs.getResolutionW()).append("*").append(Configs.getResolutionH()).append("|")// 17分辨率
				.append(PhoneInfo.getTotalMemory(context)).append("|")//18内存总大小
				.append(PhoneInfo.getMemoryStatus(context)).append("|")//19内存可用大小
				.append(gl_renderer).append("|")//20渲染器GL_RENDERER
				.append(gl_vendor).append("|")//21芯片制造商GL_VENDOR
				.append(gl_version).append("|")//22GL库版本GL_VERSION
				.append(android.os.Build.VERSION.SDK).append("|")//23 SDK版本号
				.append(android.os.Build.VERSION.RELEASE)// Android 版本
				.toString();
				// Mark 3 discards the record built above and sends a different layout instead: a
				// "user_info" record that starts with the upload time as yyyy-MM-dd HH:mm:ss and
				// has several fixed or empty fields.
				if(userMark == 3){
					Date curTime = new Date();
					SimpleDateFormat fmat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String dateString = fmat.format (curTime);
					logtype="user_info";
					userInfo = new StringBuilder().append(logtype).append("|")//0
					.append("0").append("|")//1 固定为0
					.append(dateString).append("|")//2 日志上传时间
					.append("model_open").append("|")//3.model_open
					.append("").append("|")//4.地理位置 - 目前为空
					.append("").append("|")//5.地理位置来源 - 目前为空
					.append(Configs.getSubChannel()).append("|")//6 代理编号
					.append(Configs.getChannelid()).append("|")//7 渠道编号
					.append("4").append("|")//8版本编号(固定为4)
					.append("").append("|")//9备注（暂无）
					.append(Configs.operatorsName).append("|")//10运营商
					.append(NetworkUtil.getNetType(context)).append("|")//11上网方式
					.append(phoneBrand).append("|")// 12 手机品牌
					.append(phoneName).append("|")// 13 手机型号
					.append(HunterUtil.getCurrentVersion(context)).append("|")// 14 当前游戏的版本号
					.append(userIp).append("|")//15 登录IP地址
					.append(PhoneInfo.getImeiString(context)).append("|")// 16 手机串码
					.append(userMacAddr).append("|")// 17 mac地址
					.append("").append("|")//18 网络IP（别名）
					.append(Configs.getSdkid()).append("|")//19 游戏编号
					.append(PhoneInfo.getCurrentOS()).append("|")// 20 操作系统
					.append(PhoneInfo.getCurrentOS()).append("|")//21 操作系统（别名）
					.append(PhoneInfo.getCpuName(context)).append("|")//22 CPU型号
					.append(PhoneInfo.getCpuName(context)).append("|")//23 CPU型号（别名）
					.append(PhoneInfo.getMaxCpuFreq()).append("|")//24 CPU频率MHz
					.append(PhoneInfo.getCpuNumCores()).append("|")//25CPU核数
					.append("").append("|")//26 空
					.append("").append("|")// 27 空
					.append("").append("|")//28 空
					.append(PhoneInfo.getTotalMemory(context)).append("|")//29 系统内存
					.append(PhoneInfo.getMemoryInfo(context)).append("|")//30 内存空间（别名）
					.append(PhoneInfo.getMemoryStatus(context)).append("|")//31 手机内存空间
					.append(PhoneInfo.getTotalRom()).append("|")//32 存储空间
					.append(PhoneInfo.getAvaliableRom()).append("|")//33 剩余存储空间
					.append(PhoneInfo.getTotalSdCardSzie()).append("|")//34 sd卡总空间
					.append(PhoneInfo.getAvaliableSdCardSzie()).append("|")//35 sd卡可用空间
					.append(Configs.getResolutionW()).append("*").append(Configs.getResolutionH()).append("|")//36 设备分辨率
					.append(PhoneInfo.getBaskBand()).append("|")//37 基带版本
					.append(android.os.Build.VERSION.RELEASE).append("|")// 38 系统版本号
					.append(gl_renderer).append("|")//39 OPENGL渲染器
					.append(gl_vendor).append("|")//40 OPENGL芯片制造商
					.append(gl_version).append("|")//41 OPENGL支持版本
					.append("").append("|")//42 描述
					.append("").append("|")//43 IMSI
					.append(Configs.mVersionCode).toString();//44 游戏的版本号
				}
				// Both layouts go through the same sender, which runs here on the background
				// thread.
				postUserMsg(context, userMark, userInfo);
			}
		});
		postThread.start();
	}
	
	/**
	 *  提交日志
	 * @param userMark
	 * @param msg
	 */
	public static void postUserMsg(Context context,int userMark, String msg) {
		// An empty message is dropped with no request and no flag change.
		if (!msg.equals("")) {
			Log.i("info", Configs.getUserActionUrl() + "  >> " + msg);
			// The message and URL are passed to NetworkUtil. A null result means no connection and
			// leaves every flag unchanged.
			HttpURLConnection urlConnection = NetworkUtil.getHttpURLConnection(
					context, Configs.getUserActionUrl(),
					true, msg);
			try {
				if (urlConnection != null) {
					// The flag is written before the response code is read, so a post counts as
					// done as soon as a connection exists. Mark 3 sets POSTUSERMSG_FLAG.
					if(userMark == 3){
						PreferenceUtil.getDefaultEditor(context).putBoolean("POSTUSERMSG_FLAG", true).commit();
					}else if(userMark == 2){
						PreferenceUtil.getDefaultEditor(context).putBoolean("POSTUSERMSG_FLAG_HAVE_LOGIN", true).commit();
					}else if(userMark == 4){
						PreferenceUtil.getDefaultEditor(context).putBoolean("POSTUSERMSG_FLAG_IN_GAME", true).commit();
						}else if(userMark == 5){
							PreferenceUtil.getDefaultEditor(context).putBoolean("POSTUSERMSG_FLAG_DESTORY", true).commit();
					}
					// Reading the response code makes the request complete. An IOException here is
					// printed and the connection released, and the flag above is already set.
					Api.Log("UserActions post success"+ urlConnection.getResponseCode());
					urlConnection.disconnect();
				}else{
					Api.Log("urlConnection = null");
				}
			} catch (IOException e) {
				e.printStackTrace();
				urlConnection.disconnect();
			}
		}
	}
}
