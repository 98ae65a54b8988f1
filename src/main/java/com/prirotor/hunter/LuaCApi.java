/*
 * Connects the Java side to the native/Lua side in both directions. The getters build JSON text
 * describing the login session, build configuration, device hardware, memory, push data and
 * network. The other senders pass event results to native code through
 * Natives.NativeUpdateSDKInfo, each tagged with a "cmd" code from the constants here. Show handles
 * the reverse direction: a type code from the script side picks one SDK, logging, push or app
 * action, and value1/value2 carry its arguments. The string-built payloads write values between
 * literal quotes as they are; only OldAccount and OldExtraInfo pass through JSONObject.quote.
 */
package com.prirotor.hunter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.prirotor.hunter.game.GameUserInfo;
import com.prirotor.hunter.log.RoleCreateLog;
import com.prirotor.hunter.push.AlarmAction;
import com.prirotor.hunter.push.PushInfo;
import com.prirotor.hunter.sdk.SDKOper;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.lib.Natives;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * lua 调用 c 的接口
 */
public class LuaCApi {

    public static final int CMD_TYPE_ISLOWMEMORY = 200;

    /**
     * The "cmd" value that tags the network-type reply sent from Show's SHOW_GET_APN branch, e.g.
     * {"cmd":501,"ExInfo":"..."}.
     */
    public static final int CMD_GET_APN = 501;

    public static final int CMD_REQ_NET = 502;

    /**
     * The "cmd" value that shareResult attaches to the share result code.
     */
    public static final int CMD_WX_SHARE_RESULT = 505;

    /**
     * The "cmd" value that verifyReceiptData attaches to the purchase receipt.
     */
    public static final int CMD_GOOGLE_RECEIPT = 508;

    /**
     * The "cmd" value that payFailLog attaches to a payment failure record.
     */
    public static final int CMD_GOOGLE_PAY_FAIL = 509;

    /**
     * Returns one JSON object as a string, assembled field by field with a StringBuilder. It reads
     * SDKOper, Configs, PhoneInfo, HunterUtil and PushInfo. context must be an Activity because
     * the Density field casts it, and any other Context throws ClassCastException. The result is
     * logged in full before it is returned.
     */
    public static String getSdkInfo(Context context) {
        PhoneInfo.getDisplayMetrics(context);


        // Every appended field ends with a comma except sdkVersion, the last one. A new field must
        // go before it with its own trailing comma, or the text stops being valid JSON.
        StringBuilder parambuilder = new StringBuilder("");
        parambuilder.append("{");

        parambuilder.append("\"uid\":\"" + SDKOper.getInst().getUid() + "\",");
        parambuilder.append("\"sid\":\"" + SDKOper.getInst().getSid() + "\",");

        // sdkid, cpid and gameid are written without quotes, so they arrive as JSON numbers, and
        // their Configs values must print as numeric literals.
        parambuilder.append("\"sdkid\":" + Configs.getSdkid() + ",");
        parambuilder.append("\"cpid\":" + Configs.getCpid() + ",");
        parambuilder.append("\"gameid\":" + Configs.getGameid() + ",");
        parambuilder.append("\"channelid\":\"" + Configs.getChannelid() + "\",");
        parambuilder.append("\"accountchannel\":\"" + Configs.getAccountchannel() + "\",");
        // srcType is the fixed string "4", the same value getReloginSdkInfo sends.
        parambuilder.append("\"srcType\":\"4\",");

        // 支付宝支付链接  
        parambuilder.append("\"alipayUrl\":\"" + Configs.getAlipayUrl()
                + "\",");

        // 支付宝订单验签link  
        parambuilder.append("\"alipayResultUrl\":\"" + Configs.getAlipayResultUrl() + "\",");

        // 卡类充值申请link  
        parambuilder.append("\"cardpayurl\":\"" + Configs.getCardPayUrl() + "\",");

        // 子渠道id  
        parambuilder.append("\"subchannel\":\"" + Configs.getSubChannel() + "\",");

// 获取CPU频率

        parambuilder.append("\"CPUInfo\":" + Configs.maxCpuFreq + ",");
        // 获取CPU核数

        parambuilder.append("\"CpuCoresNum\":" + Configs.cpuNumCores + ",");

        // 分辨率宽度

        parambuilder.append("\"width\":" + Configs.getResolutionW() + ",");
        // 分辨率高度
        parambuilder.append("\"height\":" + Configs.getResolutionH() + ",");
        // mEngine is the fixed number 1, not a string.
        parambuilder.append("\"mEngine\":1,");
        // 运营商名称
        parambuilder.append("\"SimOperator\":\"" + Configs.operatorsName + "\",");
        // 网络状态
        parambuilder.append("\"APN\":\"" + NetworkUtil.getNetType(context) + "\",");

        // 设备mac地址
        parambuilder.append("\"MacAddr\":\"" + HunterUtil.getMacAddr(context) + "\",");
        // 设备imei
        parambuilder.append("\"Device_IMEI\":\"" + SDKRelated.getInst().getDeviceImei() + "\",");
        // 设备model
        parambuilder.append("\"PHONE_MODEL\":\"" + PhoneInfo.getCurrentModel() + " " + HunterUtil.getVerCode(Api.gameContx) + " " + HunterUtil.getPatchVerName(Api.gameContx) + "\",");

        // 应用代码版本号  
        parambuilder.append("\"ClientVersion\":" + Configs.mVersionCode + ",");
        // 应用代码版本名
        parambuilder.append("\"ClientVersionName\":\"" + HunterUtil.getCurrentVersion(context) + "\",");

        // 扩展信息  
        parambuilder.append("\"Extends\":\"\",");
        // 手机品牌  
        parambuilder.append("\"PHONE_BRAND\":\"" + Build.BRAND + "\",");
        // 手机型号  
        parambuilder.append("\"PHONE_MODEL_EX\":\"" + Build.MODEL + "\",");
// CPU型号  
        parambuilder.append("\"CPUType\":\"" + PhoneInfo.getCpuName(context) + "\",");
        // CPU位数  
        parambuilder.append("\"CpuDigit\":\"\",");
        // 操作系统版本
        parambuilder.append("\"OsType\":\"" + PhoneInfo.getCurrentOS() + "\",");
// ＧＰＵ型号  
        parambuilder.append("\"GpuInfo\":\"\",");
        // 屏幕尺寸  
        parambuilder.append("\"Inch\":\"\",");
        // 屏幕像素密度  
        parambuilder.append("\"Density\":\"" + PhoneInfo.getDensity((Activity) context) + "\",");
        // 机器ROM总容量  
        parambuilder.append("\"totalRom\":\"" + PhoneInfo.getTotalRom() + "\",");
        // 机器ROM剩余容量
        parambuilder.append("\"availableRom\":\"" + PhoneInfo.getAvaliableRom() + "\",");
        // 机器RAM总容量  
        parambuilder.append("\"totalRam\":\"" + PhoneInfo.getTotalMemory(context) + "\",");
        // 机器RAM剩余容量  
        parambuilder.append("\"availableRam\":\"" + PhoneInfo.getMemoryInfo(context) + "\",");


        //保存推送信息节点


        PushInfo.getCurrentPushInfo(context);
        //老帐号名字
        parambuilder.append("\"OldAccount\":" + JSONObject.quote(PushInfo.getOldAccount()) + ",");
        //老帐号角色id
        parambuilder.append("\"OldRoleId\":\"" + PushInfo.getOldRoleId() + "\",");
        //Wifi mac地址
        parambuilder.append("\"WifiMac\":\"" + HunterUtil.getMacAddr(context) + "\",");
        //老帐号rFight
        parambuilder.append("\"OldFight\":\"" + PushInfo.getOldFight() + "\",");
        //老帐号rExtraInfo
        parambuilder.append("\"OldExtraInfo\":" + JSONObject.quote(PushInfo.getOldExtraInfo()) + ",");

        // 网络地址


        parambuilder.append("\"netIp\":\"" + PhoneInfo.getLocalIPAddress("cip") + "\",");
        // 连接地址


        parambuilder.append("\"localIp\":\"" + PhoneInfo.getIP(context) + "\",");
// 登录
        parambuilder.append("\"sLoginAddress\":\"" + Configs.getsLoginAddress() + "\",");
        // 补丁下载环境  
        parambuilder.append("\"sPatchDownEnvironment\":\"" + Configs.getsPatchDownEnvironment()
                + "\",");
        // 扩展字段
        parambuilder.append("\"sExtVulue\":\"" + Configs.getsExtVulue() + "\",");
        // debug状态
        parambuilder.append("\"bDebugState\":\"" + Configs.getbDebugState() + "\",");
        // 内存检测
        parambuilder.append("\"bCheckMem\":\"" + Configs.getbCheckMem() + "\",");
        // 反调试状态  
        parambuilder.append("\"bAntiDebug\":\"" + Configs.getbAntiDebug() + "\",");
        // 是否有服务器选择  
        parambuilder.append("\"bInServer\":\"" + Configs.getbIsSelectedInServer() + "\",");
        // 是否用https映射sdkid
        parambuilder.append("\"sUseHttpsSdkid\":\"" + Configs.getsUseHttpsSdkid() + "\",");

        // This is the final field, so it has no trailing comma before the closing brace.
        parambuilder.append("\"sdkVersion\":\"" + SDKOper.getInst().getSdkVersion() + "\"");

        parambuilder.append("}");
        // The whole payload, device identifiers included, goes to Api.Log, followed by the three
        // payment URLs on their own lines.
        Api.Log("传递的信息：" + parambuilder.toString());
        Api.Log("支付宝订单申请url:" + Configs.getAlipayUrl());
        Api.Log("支付宝订单验签url:" + Configs.getAlipayResultUrl());
        Api.Log("卡类充值申请url:" + Configs.getCardPayUrl());
        return parambuilder.toString();
    }

    /**
     * Builds a smaller object for relogin from the same uid, sid and sdkid sources as getSdkInfo,
     * plus SDKOper's relogin cmd type. For example, uid "abc", sid "s9", sdkid 7 and cmd 3 give
     * {"uid":"abc","sid":"s9","sdkid":7,"cmd":3,"srcType":"4"}.
     */
    public static String getReloginSdkInfo() {
        String uid = "\"uid\":\"" + SDKOper.getInst().getUid() + "\",";
        String sid = "\"sid\":\"" + SDKOper.getInst().getSid() + "\",";
        String sdkid = "\"sdkid\":" + Configs.getSdkid() + ",";
        String cmd = "\"cmd\":" + SDKOper.getInst().getReloginCmdType() + ",";
        String srcType = "\"srcType\":\"4\"";
        return "{" + uid + sid + sdkid + cmd + srcType + "}";
    }

    /**
     * Pairs the relogin cmd type with the available-RAM figure in quotes.
     * MainApplication.onLowMemory calls this and does not use the returned string.
     */
    public static String getExraSystemInfo(Context context) {
        String cmd = "\"cmd\":" + SDKOper.getInst().getReloginCmdType() + ",";
        String availableRam = "\"availableRam\":\"" + PhoneInfo.getMemoryInfo(context) + "\"";
        return "{" + cmd + availableRam + "}";
    }

    /**
     * Wraps any cmd code and a string in a two-field object. For example, cmd 501 and "WIFI" give
     * {"cmd":501,"ExInfo":"WIFI"}. extInfo is placed inside the quotes as it is.
     */
    public static String getExraSystemInfoEx(Context context, int cmd, String extInfo) {
        String cmdStr = "\"cmd\":" + cmd + ",";
        String exInfo = "\"ExInfo\":\"" + extInfo + "\"";
        return "{" + cmdStr + exInfo + "}";
    }

    /**
     * Unlike the string builders above, this uses JSONObject, so keys and values are escaped. If
     * put throws, the stack trace is printed and nothing reaches native code.
     */
    public static void shareResult(int rs) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("share_result", rs);
            jsonObject.put("cmd", CMD_WX_SHARE_RESULT);
            Natives.NativeUpdateSDKInfo(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The receipt text is escaped by JSONObject. With org.json, putting a null value drops the
     * key, so a null receiptData sends only the cmd.
     */
    public static void verifyReceiptData(String receiptData) {
        JSONObject jsonObject = new JSONObject();
        try {
            //订单数据
            jsonObject.put("receiptData", receiptData);
            jsonObject.put("cmd", CMD_GOOGLE_RECEIPT);
            Natives.NativeUpdateSDKInfo(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the log type, error code and message together in one object tagged with cmd 509.
     * errMsg is escaped by JSONObject.
     */
    public static void payFailLog(int logType, int errCode, String errMsg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("logType", logType);
            jsonObject.put("errCode", errCode);
            jsonObject.put("errMsg", errMsg);
            jsonObject.put("cmd", CMD_GOOGLE_PAY_FAIL);
            Natives.NativeUpdateSDKInfo(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //type代表show类型
    //value1、value2为附带的值
    public static void Show(Context context, int type, String value1, String value2) {

// 3: 支付
// 4: 用户中心
// 7: 支付宝
        switch (type) {
            // value1 carries the payment parameters straight to SDKRelated.payView.
            case Natives.SHOW_PAY_VIEW:
                SDKRelated.getInst().payView(value1);
                break;
            // 调用用户中心
            case Natives.SHOW_USER_MANAGE_VIEW:
                SDKRelated.getInst().userCenter(context, value1);
                break;
            // Requests a garbage collection before the web view for the URL in value1 is opened.
            case Natives.SHOW_WEB:
                System.gc();
                NetworkUtil.openWebView(value1, context);
                break;
// 调用支付宝支付插件，value1保存支付信息
            case Natives.SHOW_ALIXPAY:
                SDKRelated.getInst().toAlixPay(context, value1);
                break;
            case Natives.SHOW_DATA_COLLECT_CREATEROLE:
                SDKRelated.getInst().roleCreateCollection(value1);
                break;
            case Natives.SHOW_DATA_COLLECT_ENTERGAME:
                SDKRelated.getInst().roleEnterGameCollection(value1);
                break;
            // value1 must hold at least four ';'-separated fields in the order
            // serverId;username;level;userId. For example, "101;hero;35;9001" sets server 101,
            // name "hero", level "35" and id "9001". Fewer fields throw
            // ArrayIndexOutOfBoundsException out of Show.
            case 25:
                String[] roleCollections = value1.split(";");
                String serverId = roleCollections[0];
                String username = roleCollections[1];
                String userLevel = roleCollections[2];
                String userId = roleCollections[3];
                GameUserInfo.getIns().setServerId(serverId);
                GameUserInfo.getIns().setUsername(username);
                GameUserInfo.getIns().setUserId(userId);
                GameUserInfo.getIns().setUserLevel(userLevel);
                break;
            case Natives.SHOW_RECORD_USER_ACTION:
                UserAction.addUserAction(context, value1, value2);
                break;
            case Natives.SHOW_RELOGIN_VIEW:
                SDKRelated.getInst().reLogin(context);
                break;
            case Natives.SHOW_ADD_ROLE_CREATE_LOG:
                RoleCreateLog.getInstance().solve(context, value1, value2);
                break;
            // The role id in value1 is saved before the query for owned Google items starts.
            case 32:
                Api.saveRoleId(context, value1);
                SDKOper.getInst().queryOwnGoogleItem();
                break;
// lua端传入uid
            case 33:
                // Replaces SDKOper's uid, which getSdkInfo and getReloginSdkInfo read for their
                // "uid" field from then on.
                SDKOper.getInst().setUid(value1);
                Api.Log("info-get uid " + value1);
                break;
            case Natives.SHOW_CLEAR_PATCH_FLAG://补丁错误
                Api.clearPatchFlag(context);
                break;
            case Natives.SHOW_LOGINED_SERVER:
                SDKOper.getInst().sendLoginedServer(context, value1);
                break;
            case Natives.SHOW_PLATFORMS_LOG:
                Log.i("info", ">cclog " + value1);
                break;
            case Natives.SHOW_COPY_INFO:
                Api.copy(context, value1);
                break;
            case Natives.SHOW_NEW_WX_SHARE:
                Api.Log(" the msg is " + value1 + "  msg2 is " + value2);
                // value1 must parse as an int. Otherwise NumberFormatException escapes Show.
                SDKOper.getInst().wxShare(Integer.parseInt(value1), value2);
                break;
            case Natives.SHOW_ADJUST_LOG:
                SDKOper.getInst().adjustLogLua(value1);
                break;
            case 530:
                AlarmAction.sendSQuit(context, value1);
                break;
            case Natives.SHOW_COLLECT_DATA_FOR_PUSH://保存推送信息
                PushInfo.savePushData(context, value1);
                break;
            case Natives.SHOW_SAVE_UID://保存uid用于推送
                PushInfo.saveUID(context,value1,value2);
                break;
            // Api.gameContx must be a GameActivity, or the cast throws ClassCastException.
            case Natives.SHOW_QUIT_GAME:
                ((GameActivity) Api.gameContx).exitApplication(Api.gameContx);
                break;
            case Natives.SHOW_GET_APN:
                // The network type is looked up on a new thread and sent back later as a cmd 501
                // message through getExraSystemInfoEx, so Show returns without waiting. The lookup
                // uses Api.gameContx, not the context passed to Show.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String networkType = NetworkUtil.getNetType(Api.gameContx);
                        Api.Log("networkType:" + networkType);
                        Natives.NativeUpdateSDKInfo(getExraSystemInfoEx(Api.gameContx, LuaCApi.CMD_GET_APN, networkType));
                    }
                }).start();
                break;

            case Natives.SHOW_WEAK_NET_LOG:// 弱网日志

                RoleCreateLog.getInstance().sendWeakNetLog(context);
                break;

            // Unknown type codes are ignored silently.
            default:
                break;
        }

    }

}
