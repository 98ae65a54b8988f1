/*
 * Collects user action codes with timestamps in static fields and saves a "|"-separated record to
 * the default SharedPreferences after each addition. The record holds IMEI, channel, sub-channel
 * and uid, followed by one pair of code and milliseconds per action. A background thread later
 * posts the stored record to the user-action URL with an end marker added. It clears the stored
 * record when a connection is returned, and then sends the pending role logs.
 */
package com.prirotor.hunter;

import android.content.Context;

import com.prirotor.hunter.log.LogService;
import com.prirotor.hunter.log.RoleCreateLog;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;

import java.net.HttpURLConnection;

public class UserAction {
    public static final String USER_ACTION_KEY  = "user.action.key";
    public static String USER_ACTIONS = "";
    public static String USER_UID = "";
    public static String USER_ACTION_POST_URL ="";
    public static final String USER_ACTIONE_POST_FLAG = "user.action.post";
    public static boolean IF_POST_USER_ACTION=true;
    /**
     * 获取用户行为日志信息，包括IMEI、渠道、子渠道
     */
    public static String getUserAction(Context context){
        // With IMEI "123", channel "c", sub-channel "s", uid "u" and USER_ACTIONS "|3|1000", the
        // result is "123|c|s|u|3|1000", because USER_ACTIONS carries its own leading "|".
        String head_str = "";
        head_str+=PhoneInfo.getImeiString(context);
        head_str+="|";
        head_str+= Configs.getChannelid();
        head_str+="|";
        head_str+= Configs.getSubChannel();
        head_str+="|";
        head_str+= USER_UID;
        head_str+=USER_ACTIONS;
        return head_str;
    }

    /**
     * 添加用户行为
     */
    public static void addUserAction(Context context,String uid,String actionCode){
        // The uid is replaced on each call, while actions keep adding up in the static string for
        // the life of the process.
        USER_UID=uid;
        USER_ACTIONS += "|"+actionCode+"|"+System.currentTimeMillis();
        PreferenceUtil.getDefaultEditor(context)
                .putString(USER_ACTION_KEY, getUserAction(context)).commit();

        //如果行为值是10（确定退出），清空已保存的用户行为并且不再发送
        if(actionCode.equals("10")){
        	// The flag is static and nothing here sets it back to true. Blanking the stored record
        	// also makes postUserActionToServer skip the post, because it checks for an empty
        	// value.
        	IF_POST_USER_ACTION=false;
        	PreferenceUtil.getDefaultEditor(context).putString(USER_ACTION_KEY, "").commit();
        }
    }

    /**
     * Runs network I/O on the calling thread. The end marker is 0 when LogService.destroy_flag is
     * false and -1 otherwise. A non-null connection counts as success and clears the stored
     * record; a null connection keeps it for the next attempt. Role logs are sent in both cases.
     */
    @SuppressWarnings("deprecation")
	public static void postUserAction(Context context){
        String userActions = PreferenceUtil.getDefaultSharedPreferences(context).getString(USER_ACTION_KEY, "");
        
        //根据客户端是否异常退出追加结束标记
        if(LogService.destroy_flag==false){
        	userActions +="|0|"+System.currentTimeMillis();
        	
        }else{
        	userActions +="|-1|"+System.currentTimeMillis();
        }
        
        Api.Log("UserActions = "+userActions);
        HttpURLConnection urlConnection = NetworkUtil.getHttpURLConnection(context, Configs.getUserActionUrl(), true, userActions);
        
        
        if(urlConnection!=null){
        	// 如果发送成功，再清空用户行为日志
            PreferenceUtil
            .getDefaultEditor(context).
            putString(USER_ACTION_KEY, "").commit();
            
            //关闭连接
            urlConnection.disconnect();
            
        }else{
        	Api.Log("urlConnection = null");
        }
        
        // 用户行为日志发送完毕，补发角色日志
        RoleCreateLog.getInstance().send(context, 0);
    }
    /**
     * Posts only when a non-empty record is stored and IF_POST_USER_ACTION is still true;
     * otherwise the thread ends without doing anything.
     */
    public static void postUserActionToServer(final Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(PreferenceUtil.getDefaultSharedPreferences(context).getString(USER_ACTION_KEY, "").equals("")==false){
                    if(IF_POST_USER_ACTION==true){
                    	postUserAction(context);
                    }
                }

            }

        }).start();
    }
}
