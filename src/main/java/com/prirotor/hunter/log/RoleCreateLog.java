/*
 * Records a role-creation step and posts it as a pipe-delimited "button_click" record to the
 * user-action URL. solve stores the step with add, then send builds the record from the static
 * fields and posts it on a new thread. Server id, class, sex and role id stay in static fields
 * across calls, so a later record carries values from earlier steps. sendWeakNetLog separately
 * limits weak-network exception logs to one per two minutes.
 */
package com.prirotor.hunter.log;

import android.content.Context;
import android.util.Log;

import com.prirotor.hunter.HunterUtil;
import com.prirotor.hunter.crash.JavaExceptionHandler;
import com.prirotor.hunter.sdk.SDKOper;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.util.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用户操作记录检测
 */
public class RoleCreateLog {
	private static RoleCreateLog logInstance;

	public static final String ROLE_CREATE_KEY = "role.create.key";
	
	/**
	 * Holds only the latest step's action text, which each add overwrites.
	 */
	private static String log_Msg = "";
	
	private static String serverId = "";
	private static String sClassId = "";
	private static String sex = "";
	private static String sRoleId = "";

	/**
	 * Shared gate for sendWeakNetLog. It is false while a send and its wait are in progress.
	 */
	public static boolean sleepFinish = true;
	public RoleCreateLog() {
		log_Msg = "";
	}

	public static RoleCreateLog getInstance() {
		if (logInstance == null) {
			logInstance = new RoleCreateLog();
		}
		return logInstance;
	}
	
	/**
	 * Does nothing after clear has nulled the instance, until getInstance creates a new one.
	 * action must be an integer string, since Integer.valueOf throws NumberFormatException
	 * otherwise.
	 */
	public void solve(Context context,String msg, String action) {
		if(logInstance!=null){
			add(context,msg, action);
			getInstance().send(context, Integer.valueOf(action));
		}
	}
	
	public void add(Context context,String msg, String action) {
		String tempAction = "";
		if(Integer.valueOf(action) == 1){
			serverId = msg;
			tempAction = action + "&";
		}else if(Integer.valueOf(action) == 2){
			// Example: add(ctx, "5", "2") sets sClassId to "5" and log_Msg to "2_5&".
			tempAction = action + "_" + msg + "&";
			sClassId = msg;
		}else if(Integer.valueOf(action) == 3){
			// A sex value of "0" is stored as "3". Example: add(ctx, "0", "3") sets sex to "3" and
			// log_Msg to "3_3&".
			if(msg.equals("0")){
				msg = "3";
			}
			tempAction = action + "_" + msg + "&";
			sex = msg;
		}else if(Integer.valueOf(action) == 8){
			sRoleId =msg;
			tempAction = action + "&";
		}else{
			tempAction = action + "&";
		}
		Log.i("info", "action: "+tempAction);
		log_Msg = tempAction;
	}
	
	public void send(final Context context, final int type) {
		// The record is built on the caller's thread, so it captures the static fields as they are
		// at this call.
		final String postStr = buildRecord(context,type);
		Thread postThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpURLConnection urlConnection = NetworkUtil.getHttpURLConnection(context,
						Configs.getUserActionUrl(),
						true, postStr);
				Log.i("info", "postStr: "+postStr);
				try {
					if (urlConnection != null) {
						Api.Log("UserActions post success"
								+ urlConnection.getResponseCode());
						urlConnection.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
					urlConnection.disconnect();
				}
			}
		});
		postThread.start();
	}
	
	public void clear(Context context) {
        logInstance = null;
	}
	
	public String buildRecord(Context context,int type){
		Date curTime = new Date();
		SimpleDateFormat fmat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = fmat.format (curTime);
		// 按钮点击类日志
		String dynamic = "dynamic_"+"4";
		String create_time = "";
		// Only the role-id step, type 8, fills the creation-time field. Other types leave it
		// empty.
		if(type == 8){
			create_time = dateString;
		}
		return dynamic + "|" + serverId + "|" + dateString + "|" +"306"+ "|" + serverId + "|" + SDKOper.getInst().getUid() + "|" + SDKOper.getInst().getUid() + "|" +sRoleId + "|" + Configs.getSubChannel()
				 + "|" + Configs.getChannelid() + "|" + "4" + "||"+ create_time +"|" + HunterUtil.getCurrentVersion(context)+"||||"+sClassId+"||||" + log_Msg +"|"+sex+"|"+ "button_click||"+"1|";
		
	}

	//发送弱网络日志，每次发送后间隔2分钟才能再次发送
	public void sendWeakNetLog(final Context context) {
		Api.Log(" weak net log .....");
		// While an earlier send is still in its wait, calls only log and return.
		if(sleepFinish){
			Api.Log(" sleep finish go to start .....");
			sleepFinish = false;
			new Thread(){
				public void run(){
					JavaExceptionHandler.getInstance().sendNewExceptionLog("exception_weak");
					try {
						// Waits LOG_SLEEP_TIME, 2 * 60 * 1000 = 120000 ms, before reopening the
						// gate. An interruption ends the wait early.
						sleep(LOG_SLEEP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sleepFinish = true;
				}
			}.start();
		}
	}
	
	private long LOG_SLEEP_TIME = 2 * 60 * 1000;
}
