/*
 * Drives the game's startup screen and update flow for a GameActivity, as a singleton that is not
 * itself an Activity. onCreate stores the context, records the screen size, handles a notification
 * click, loads the XML configs, binds the views and starts background threads for the splash logos
 * and device info. It then registers UpdateReceiver for update broadcasts, checks storage and
 * starts the version check. Broadcasts drive the progress UI and, once the check or the unpacking
 * is done, post message 2; that leads to the APN check, initSdk, message 5 and startGameActivity.
 * startGameActivity waits on the shared volatile flags set by the background threads and then
 * opens the login.
 */
package com.prirotor.hunter;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.prirotor.hunter.facebook.R;
import com.prirotor.hunter.log.NewUserLog;
import com.prirotor.hunter.push.AlarmAction;
import com.prirotor.hunter.push.ObjectSerializable;
import com.prirotor.hunter.sdk.SDKOper;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.FileUtil;
import com.prirotor.hunter.update.MemoryStatusUtil;
import com.prirotor.hunter.update.VersionCheck;
import com.prirotor.hunter.update.pojo.SoftwareInfo;
import com.prirotor.hunter.update.util.AndroidSaxXml;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class MainActivity {
	/**
	 * Set to true only by the getPhoneInfo thread, once every Configs device field has been
	 * written, and polled by startGameActivity; nothing shown resets it to false.
	 */
	private static volatile boolean getPhoneInfo_flag = false;
	/**
	 * Reset to false when the loading thread starts and set to true by displayLogo after the last
	 * logo, so startGameActivity cannot open the login while the splash is still running.
	 */
	public static volatile boolean loading_finish_flag = false;
	/**
	 * Shared by all three wait stages in startGameActivity, so the restart tip (message 7) is sent
	 * at most once per instance, even if several stages time out.
	 */
	private boolean failTipsShown = false;
	private TextView updateInfo, textView_filemember;
	private Context context;
	private ProgressBar checkupdateProgress, downloadProgress;
	private UpdateReceiver receiver = new UpdateReceiver();
	private IntentFilter filter = new IntentFilter();
	private Button btn1, btn2;
	private ImageView flashLogo;
	private ProgressDialog pd;
	private ViewFlipper viewFlipper;
	/**
	 * Holds the display metrics from PhoneInfo as {width, height}; index 0 becomes the X
	 * resolution and index 1 the Y resolution.
	 */
	private static int[] mDM = null;
	private static MainActivity activity = null;

	private MainActivity() {

	}

	// 建立单例模式添加同步
	public static MainActivity getIns() {
		// The null check and the creation both happen under the lock, so two threads calling at
		// once still get one instance. The lock is the SDKRelated class object, so this contends
		// with any other code that synchronizes on that class.
		synchronized (SDKRelated.class) {
			if (activity == null) {
				activity = new MainActivity();
			}
		}
		return activity;
	}

	public UpdateReceiver getReceiver() {
		return receiver;
	}

	public void setReceiver(UpdateReceiver receiver) {
		this.receiver = receiver;
	}

	/**
	 * The order matters: context must be set first because every later step reads it, and
	 * findViews must run before loading because displayLogo posts work that touches flashLogo and
	 * viewFlipper. The receiver is registered before checkMemory starts a version check, so the
	 * first update broadcasts have a listener.
	 */
	public void onCreate(Context mcontext) {
		context = mcontext;
		setResolutionInfo(context);
		init();

		getPlatformInfo();
		// The context must really be a GameActivity; the cast here, in init and in findViews
		// throws ClassCastException otherwise.
		getRealResolution((GameActivity) context);
		findViews();
		loading();
		getPhoneInfo(mcontext);
		HunterUtil.getUserLocationInfo();
		// These custom action strings must match exactly the actions the update code broadcasts;
		// an action left out of the filter never reaches onReceive.
		filter.addAction("update.data.check");
		filter.addAction("update.data.download");
		filter.addAction("update.data.decompress");
		filter.addAction("checkupdate");
		filter.addAction("deloldfiles");
		filter.addAction("copynewres");
		filter.addAction("copynewresprogress");
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction("check.network.isavailable");
		filter.addAction("update.ui.login.btn");
		mcontext.registerReceiver(receiver, filter);
		awokeNetwork();

		// This must come before checkMemory, which reads the save flag: on a first run
		// ("currentversion" still "0") it picks internal or external storage.
		checkSaveFlag();
		checkMemory();

		// A failure while posting the log is printed and swallowed, so it cannot abort startup.
		try {
			NewUserLog.postMsg(Api.gameContx, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 初始化分辨信息
	public void setResolutionInfo(Context context) {
		// A value of 2 marks landscape and 1 portrait; any other value leaves the SDKRelated
		// landscape setting unchanged.
		int orientation = PhoneInfo.getOrientation(context);
		if (orientation == 2) {
			SDKRelated.getInst().setLandScape(true);
		} else if (orientation == 1) {
			SDKRelated.getInst().setLandScape(false);
		}
		mDM = PhoneInfo.getDisplayMetrics(context);
		// 存入手机尺寸
		SDKRelated.getInst().setResolutionX(mDM[0]);
		SDKRelated.getInst().setResolutionY(mDM[1]);
	}

	/* 在下层获取真实的显示分辨 返回width与height */
	public int[] getRealResolution(GameActivity context) {
		// 640x360 is kept only if reading the window frame throws. The visible frame leaves out
		// system decorations: a frame of (0,48)-(1280,720) gives 1280x672, which goes to Configs.
		int width = 640;
		int height = 360;
		try {
			Rect rect = new Rect();
			Window window = context.getWindow();
			View view = window.getDecorView();
			view.getWindowVisibleDisplayFrame(rect);
			width = rect.right - rect.left;
			height = rect.bottom - rect.top;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Configs.setResolutionW(width);
		Configs.setResolutionH(height);

		return new int[] { width, height };
	}

	/*
	 * 转换到游戏界面
	 */
	public void initSdk() {
		// 游戏初始化
		SDKRelated.getInst().init(context);
		// initSdk is called from handler cases and dialogs on the handler's thread; message 5 is
		// queued rather than handled inline, so startGameActivity runs after the current message
		// returns.
		checkupdateProgress.setVisibility(View.VISIBLE);
		updateInfo.setText("正在初始化資源包...");
		Message msg = new Message();
		msg.what = 5;
		handler.sendMessage(msg);
	}

	public void init() {
		// 初始化所有需要的数据
		AlarmAction.setLastBootTime(context);
		// Only a launch from a notification is handled. click.dat holds a map whose "Id" entry
		// lists the message ids already clicked. For example, with {"Id":[3,5]}, msgId 5 is found
		// and only logged, while msgId 7 is written along with the list. A missing "msgid" extra
		// reads as 0.
		Intent intent = ((GameActivity) context).getIntent();
		boolean isFromNotification = intent.getBooleanExtra("isFromNotification", false);
		if (isFromNotification) {
			int msgId = intent.getIntExtra("msgid", 0);
			String STATIC_FILE_PATH = "sklr/push/";
			File file = FileUtil.getSavePropertiesFile(context, STATIC_FILE_PATH, "click.dat");
			Object obj = ObjectSerializable.readExtraObject(file);
			Map<String, List<Integer>> map = null;
			if (obj != null) {
				// If the stored object is not a Map, this cast throws ClassCastException; init
				// does not catch it, so onCreate stops here.
				map = (Map<String, List<Integer>>) obj;
			}
			if (map != null && !map.equals("")) {
				List<Integer> value = map.get("Id");
				boolean isContainsId = false;
				if (value != null && !value.equals("")) {
					if (value.contains(msgId)) {
						isContainsId = true;
						Api.Log("msdId:" + msgId);
					}
				}
				if (!isContainsId) {
					ObjectSerializable.writeExtraIdObjectWithValue(value, msgId, file);
				}
			} else {
				// With no stored map, a fresh record is created only for a non-zero id.
				if (msgId != 0) {
					ObjectSerializable.writeExtraIdObject(msgId, file);
				}
			}
		}
	}

	// 检查APN类型，更改地址
	public void checkAPNType() {
		// The operator name maps to an APN prefix and an index (0 to 3); an empty or unrecognised
		// name leaves the index at -1.
		String apnType = NetworkUtil.getAPNType(context);
		String operator = PhoneInfo.getOperatorsName(context);
		int whichOperator = -1;
		String preAPN = "";
		if (operator.equals("ChinaMobile")) {
			preAPN = "cm";
			whichOperator = 0;
		} else if (operator.equals("ChinaUnicom")) {
			// For the second operator, an APN detail type containing "3g" selects prefix "3g" and
			// index 3 instead of "uni" and index 2.
			if (NetworkUtil.getAPNDetailType(context).contains("3g")) {
				preAPN = "3g";
				whichOperator = 3;
			} else {
				preAPN = "uni";
				whichOperator = 2;
			}
		} else if (operator.equals("ChinaTelecom")) {
			preAPN = "ct";
			whichOperator = 1;
		} else if (operator.equals("")) {
			whichOperator = -1;
		}
		// The wap check always applies to operators 1 to 3; for operator 0 it applies only when
		// Configs.getCheckcmapn() is non-zero.
		boolean isCM = false;
		if (whichOperator == 0) {
			if (Configs.getCheckcmapn() == 0) {
				isCM = false;
			} else {
				isCM = true;
			}
		} else {
			isCM = true;
		}
		// For example, operator index 2 with APN type "uniwap" contains "wap", so the dialog
		// appears and its only button ends the process. An unknown operator skips the check and
		// goes straight to initSdk.
		if (whichOperator != -1) {
			if (apnType.contains("wap") && isCM) {
				updateInfo.setText("需要切换APN");
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setTitle("时空猎人");
				b.setMessage("您当前網絡是" + preAPN + "wap，遊戲需要在" + preAPN + "net或WIFI網絡下运行。");
				b.setNegativeButton("退出遊戲，手动切换到" + preAPN + "net或设置WIFI", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// killProcess ends the process at once, without the exitApplication call
						// that finish() makes.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				b.show();
			} else {
				// 转换到游戏界面
				initSdk();
			}
		} else {
			// 转换到游戏界面
			initSdk();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Object obj = msg.obj;
			switch (msg.what) {
			// 资源包检查完成
			case 1: {
				if (pd != null) {
					pd.dismiss();
				}
				initSdk();
			}
				break;
			case 2: {
				if (pd != null) {
					pd.dismiss();
				}
				// 若为联网APN则检查APN
				if (Configs.getIsToNetAPN() == 1) {
					checkAPNType();
				} else {
					// 转换到游戏界面
					initSdk();
				}
			}
				break;
			// Case 3 offers only an exit button, so the process always ends once the dialog is
			// answered.
			case 3:
				// 交换失败提示。
			{
				if (pd != null) {
					pd.dismiss();
				}
				AlertDialog.Builder switchFailDialog = new AlertDialog.Builder(context);
				switchFailDialog.setTitle("时空猎人");
				switchFailDialog.setMessage("網絡切換失败，请手动设置");
				switchFailDialog.setNegativeButton("退出遊戲", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				switchFailDialog.show();
			}
				break;
			case 4:// 资源文件不全提示框
			{
				if (pd != null) {
					pd.dismiss();
				}
				AlertDialog.Builder initFailDialog = new AlertDialog.Builder(context);
				initFailDialog.setTitle("時空獵人").setMessage("初始化資源失敗，請重新啟動遊戲。").setNegativeButton("退出遊戲", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				initFailDialog.show();
			}
				break;
			case 5: {
				if (pd != null) {
					pd.dismiss();
				}
				// 在主线程里界面跳转
				startGameActivity();
			}
				break;
			// Case 6 is sent by the network-polling thread once a network is available, and it
			// restarts the version check.
			case 6: {
				updateInfo.setText("正在檢查更新...");
				checkupdateProgress.setVisibility(View.VISIBLE);
				new VersionCheck(context).startVersionCheck();
			}
				break;
			// Case 7 is sent by waitForFailTips after a wait stage passes 300 seconds.
			case 7: {
				Api.Log("MainActivity restart_app_tips");
				HunterUtil.showAlertDialog(context, context.getString(R.string.restart_app_tips));
			}
				break;
			// This delegates to GameActivity's own startGameActivity through Api.gameContx, not to
			// this class's method.
			case 8: {
				((GameActivity) Api.gameContx).startGameActivity();
				break;
			}
			// Case 9 uses msg.obj as the toast text and does nothing if obj or Api.gameContx is
			// null.
			case 9: {
				if (obj != null) {
					String str = obj.toString();
					if (Api.gameContx != null) {
						Toast.makeText(Api.gameContx, str, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// 弹出提示框
			case 10:
				// A notice that is null or only whitespace is skipped; after it is shown,
				// ISDISPLAYNOTICE keeps it from appearing again in this process.
				if (SDKRelated.SKLR_NOTICE != null && !SDKRelated.SKLR_NOTICE.trim().equals("")
						&& !SDKRelated.ISDISPLAYNOTICE) {
					HunterUtil.showAlertDialog(context, SDKRelated.SKLR_NOTICE);
					SDKRelated.ISDISPLAYNOTICE = true;
				}
				break;

			}
			// Handler's base handleMessage is called for every code, including ones the switch
			// does not handle.
			super.handleMessage(msg);
		}
	};

	/**
	 * 更新界面显示的东西
	 */
	class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			SoftwareInfo simpleInfo = null;
			String info;
			if (intent.getAction().equals("update.data.check")) {
				Api.Log("检查更新。。。");
				simpleInfo = (SoftwareInfo) intent.getSerializableExtra("software");
				info = simpleInfo.getInfo();
				// On failure, "retry" starts a new VersionCheck and the other button exits through
				// finish().
				if (info.equals("檢查版本更新失敗")) {
					updateInfo.setText("檢查版本更新失敗");
					checkupdateProgress.setVisibility(View.GONE);

					AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle("更新提示").setMessage(
							"检查版本更新失败，请确认网络环境是否正常");
					b.setPositiveButton("更新重试", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							updateInfo.setText("正在检查更新...");
							checkupdateProgress.setVisibility(View.VISIBLE);
							new VersionCheck(context).startVersionCheck();
						}
					}).setNeutralButton("退出遊戲", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).show();

				} else if (info.equals("已经是最新版本")) {
					updateInfo.setText("已经是最新版本");
					checkupdateProgress.setVisibility(View.GONE);
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				} else if (info.equals("开始下載更新")) {
					updateInfo.setText("开始下載更新");
					checkupdateProgress.setVisibility(View.GONE);
					downloadProgress.setVisibility(View.VISIBLE);
				} else if (info.equals("开始下載APK")) {
					updateInfo.setText("");
					checkupdateProgress.setVisibility(View.GONE);
				} else if (info.equals("取消下載APK")) {
					finish();
				} else if (info.equals("取消安装APK")) {
					finish();
				} else {
					Api.Log("info ------------------------:" + info);
					HunterUtil.showAlertDialog(context, "系统或网络异常，继续可能卡死，请退出游戏重启");
				}
			} else if (intent.getAction().equals("update.data.download")) {
				simpleInfo = (SoftwareInfo) intent.getSerializableExtra("software");
				// Besides "success" and "fail", every download broadcast is treated as progress:
				// getProgressSize feeds the bar, and the label shows index:name.
				if (simpleInfo.getInfo().equals("success")) {
					updateInfo.setText("补丁下載完毕");
					downloadProgress.setProgress(100);
					downloadProgress.setVisibility(View.VISIBLE);
					checkupdateProgress.setVisibility(View.GONE);
				} else if (simpleInfo.getInfo().equals("fail")) {
					updateInfo.setText("補丁下載出錯,程序將退出");
					finish();
				} else {
					downloadProgress.setProgress(simpleInfo.getProgressSize());
					updateInfo.setText("正在下載補丁" + simpleInfo.getIndex() + ":" + simpleInfo.getName());
				}
			} else if (intent.getAction().equals("update.data.decompress")) {
				simpleInfo = (SoftwareInfo) intent.getSerializableExtra("software");
				if (simpleInfo.getInfo().equals("success")) {
					updateInfo.setText("解壓文件完畢");
					checkupdateProgress.setVisibility(View.GONE);
					// The downloaded version is promoted only if a "tempversion" was stored
					// (anything other than the "0" default). A non-"0" currentversion then makes
					// checkSaveFlag skip the storage choice on later starts.
					String tempversion = PreferenceUtil.getDefaultSharedPreferences(context)
							.getString("tempversion", "0").trim();
					if (!tempversion.equals("0")) {
						PreferenceUtil.getDefaultEditor(context).putString("currentversion", tempversion).commit();
					}
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				} else if (simpleInfo.getInfo().equals("fail")) {
					updateInfo.setText("解壓文件失敗,程序將退出");
					finish();
				} else if (simpleInfo.getInfo().equals("start")) {
					updateInfo.setText("正在解壓文件" + simpleInfo.getIndex() + ":" + simpleInfo.getName());
					downloadProgress.setProgress(0);
				} else if (simpleInfo.getInfo().equals("true")) {
					updateInfo.setText("解壓文件" + simpleInfo.getIndex() + ":" + simpleInfo.getName() + "成功");
				} else if (simpleInfo.getInfo().equals("false")) {
					updateInfo.setText("解壓文件" + simpleInfo.getIndex() + ":" + simpleInfo.getName() + "失敗");
				} else if (simpleInfo.getInfo().equals("filemember")) {
					downloadProgress.setProgress(simpleInfo.getProgressSize());
				} else {
					Api.Log("info ---------ccccccc---------------:" + simpleInfo.toString());
					HunterUtil.showAlertDialog(context, "系統網絡異常,繼續可能卡死,請退出遊戲重啟");
				}
			} else if (intent.getAction().equals("checkupdate")) {
				updateInfo.setVisibility(View.VISIBLE);
				updateInfo.setText("正在檢查更新");
				Api.Log("正在檢查更新");
			} else if (intent.getAction().equals("deloldfiles")) {
				updateInfo.setVisibility(View.VISIBLE);
				updateInfo.setText("正在刪除舊的補丁文件.");
				Api.Log("正在刪除舊的補丁文件.");

			} else if (intent.getAction().equals("copynewres")) {
				updateInfo.setVisibility(View.VISIBLE);
				updateInfo.setText("正在准备资源.");
				Api.Log("正在准备资源");
			} else if (intent.getAction().equals("copynewresprogress")) {
				simpleInfo = (SoftwareInfo) intent.getSerializableExtra("software");
				// "setprogress" makes the download bar visible and sets it; "success" hides both
				// bars.
				if (simpleInfo.getInfo().equals("success")) {
					updateInfo.setVisibility(View.VISIBLE);
					updateInfo.setText("準備資源完畢");
					checkupdateProgress.setVisibility(View.GONE);
					downloadProgress.setVisibility(View.GONE);
				} else if (simpleInfo.getInfo().equals("setprogress")) {
					downloadProgress.setVisibility(View.VISIBLE);
					downloadProgress.setProgress(simpleInfo.getProgressSize());
				} else {
					HunterUtil.showAlertDialog(context, "拷贝资源异常，继续可能卡死，请退出游戏重启");
				}
			} else if ("check.network.isavailable".equals(intent.getAction())) {

				// The dialog's only button dismisses it and starts a thread that calls
				// isNetworkAvailable in a loop with no pause. The thread ends only once that
				// returns true, after it sends message 6.
				new AlertDialog.Builder(context).setTitle("网络 ").setMessage("请检查是否开启网络?")
						.setPositiveButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								new Thread(new Runnable() {
									@Override
									public void run() {
										boolean isNetworkUseful = false;
										while (!isNetworkUseful) {
											isNetworkUseful = NetworkUtil.isNetworkAvailable(context);
											if (isNetworkUseful) {
												Message msg = new Message();
												msg.what = 6;
												handler.sendMessage(msg);
												break;
											}
										}
									}
								}).start();

							}
						}).create().show();

			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				// A missing extra defaults to 0, which equals WIFI_STATE_DISABLING, so it is only
				// logged.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
				switch (wifiState) {

				case WifiManager.WIFI_STATE_DISABLING: {
					// wifi进入关闭状态
					Api.Log("WifiManager.WIFI_STATE_DISABLING:");
				}
					break;
				case WifiManager.WIFI_STATE_DISABLED: {
					// wifi被关闭
					Api.Log("WifiManager.WIFI_STATE_DISABLED:");
				}
					break;
				case WifiManager.WIFI_STATE_ENABLING: {
					// wifi进入启用状态
					// 获取本机MAC地址
					Api.Log("WifiManager.WIFI_STATE_ENABLING:");
					// The MAC is stored once; when a non-empty one is already saved, break leaves
					// the switch at once.
					String savedMacAddr = PreferenceUtil.getDefaultSharedPreferences(context).getString("macaddress", "");
					if (savedMacAddr != null && !savedMacAddr.equals("")) {
						break;
					}
					WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					String macAddr = wifi.getConnectionInfo().getMacAddress();
					if (macAddr != null && !macAddr.equals("")) {
						PreferenceUtil.getDefaultEditor(context).putString("macaddress", macAddr).commit();
						// After a MAC is captured while Api.IsSetWifi is true, Wi-Fi is disabled
						// and the flag cleared, so this runs at most once per time the flag is
						// set.
						if (Api.IsSetWifi) {
							wifi.setWifiEnabled(false);
							Api.IsSetWifi = false;
						}

					}
				}
					break;
				// This does the same as the ENABLING case, so whichever state first yields a
				// non-empty MAC stores it.
				case WifiManager.WIFI_STATE_ENABLED: {
					// wifi可以使用状态
					// 获取本机MAC地址
					Api.Log("WifiManager.WIFI_STATE_ENABLED:");
					String savedMacAddr = PreferenceUtil.getDefaultSharedPreferences(context).getString("macaddress", "");
					if (savedMacAddr != null && !savedMacAddr.equals("")) {
						break;
					}
					WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					String macAddr = wifi.getConnectionInfo().getMacAddress();
					if (macAddr != null && !macAddr.equals("")) {
						PreferenceUtil.getDefaultEditor(context).putString("macaddress", macAddr).commit();
						if (Api.IsSetWifi) {
							wifi.setWifiEnabled(false);
							Api.IsSetWifi = false;
						}

					}
				}
					break;
				}
			} else if ("update.ui.login.btn".equals(intent.getAction())) {
				// 设置按钮
				int type = intent.getIntExtra("type", 0);// 要现在哪个按钮
				int netType = 0;
				// Only type 100 shows both login buttons and logs the event with netType 1; any
				// other type, including a missing extra (0), is ignored.
				if (type == 100) {
					MainActivity.this.compShowState(View.VISIBLE);
					netType = 1;
					String eventFlag = "txirss";
					SDKOper.getInst().adjustLogJava(netType, eventFlag, null);
				}
			}
		}
	}

	/**
	 * 给handler赋值 Setter and Getter
	 */
	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@SuppressWarnings("unused")
	// 获取配置文件信息
	public void getPlatformInfo() {

		// Each of the four XML files is read from the game directory's assets folder when a copy
		// exists there, and from the bundled assets otherwise; all are parsed into Configs in a
		// fixed order. Any exception stops the sequence, so later files and the channel save are
		// skipped.
		AssetManager manager = context.getAssets();
		String firstLoadingDir = Api.getGameDir(context) + "/assets/";

		InputStream input = null;
		InputStream moreInput = null;
		InputStream jixingInput = null;
		InputStream patchInput = null;
		try {
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo mypackinfo = pm.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
				// The version code is stored before any parsing, so it is set even if every XML
				// read later fails.
				Configs.mVersionCode = mypackinfo.versionCode;
				// 优先读取游戏目录下的配置文件，不存在时读取assets中的
				String configsPath = firstLoadingDir + "configs.xml";
				File file = new File(configsPath);
				if (!file.exists()) {
					input = manager.open("configs.xml");
					Api.Log("解析原本的configs.xml");
				} else {
					input = new FileInputStream(file);
					Api.Log("解析优先的configs.xml");
				}
				AndroidSaxXml.readXML(input);
				// 读取MORE第三方包配置信息
				String moreXMLPath = firstLoadingDir + "MoreConfigs.xml";
				file = new File(moreXMLPath);
				if (!file.exists()) {
					moreInput = manager.open("MoreConfigs.xml");
					Api.Log("读取MoreConfigs.xml ");
				} else {
					moreInput = new FileInputStream(file);
					Api.Log("解析优先的MoreConfigs.xml");
				}
				AndroidSaxXml.readXML(moreInput);
				// 读取吉星包配置数据
				String jixingXMLPath = firstLoadingDir + "jixing.xml";
				file = new File(jixingXMLPath);
				if (!file.exists()) {
					jixingInput = manager.open("jixing.xml");
					Api.Log("读取jixing.xml  ");
				} else {
					jixingInput = new FileInputStream(file);
					Api.Log("解析优先的jixing.xml");
				}
				AndroidSaxXml.readXML(jixingInput);
				String testConfPath = firstLoadingDir + "patchConf.xml";
				file = new File(testConfPath);
				if (!file.exists()) {
					patchInput = manager.open("patchConf.xml");
					Api.Log("解析原本的测试测补丁conf.xml");
				} else {
					patchInput = new FileInputStream(file);
					Api.Log("解析SD卡测试测补丁conf.xml");
				}
				// 测试补接口
				if (patchInput != null) {
					AndroidSaxXml.readXML(patchInput);
					Api.Log("Local UpdateUrl:" + Configs.getsPatchUrllink());
					Api.Log("Local ReleaseVersion:" + Configs.getsTestVersion());
					Configs.setUpdateURL(Configs.getsPatchUrllink());
					Configs.setReleaseVersion(Configs.getsTestVersion());
				}
				String channelId = Configs.getSubChannel();
				Api.Log("channelId:" + channelId);
				PreferenceUtil.getDefaultEditor(context).putString("channelId", channelId).commit();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			// All four closes share one try, so an exception from one close skips the closes after
			// it.
			try {
				if (input != null) {
					input.close();
				}
				if (moreInput != null) {
					moreInput.close();
				}
				if (jixingInput != null) {
					jixingInput.close();
				}
				if (patchInput != null) {
					patchInput.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 找到各个控件
	public void findViews() {
		// The GameActivity must already have the layout with these ids set; otherwise findViewById
		// returns null and the calls below throw.
		viewFlipper = (ViewFlipper) ((GameActivity) context).findViewById(R.id.ViewFlipper);
		viewFlipper.setInAnimation(context, R.anim.alphain);
		viewFlipper.setOutAnimation(context, R.anim.alphaout);
		viewFlipper.setDisplayedChild(0);
		viewFlipper.setFlipInterval(3000);
		checkupdateProgress = (ProgressBar) ((GameActivity) context).findViewById(R.id.progressBar_updatecheck);

		downloadProgress = (ProgressBar) ((GameActivity) context).findViewById(R.id.progressBar_download);
		updateInfo = (TextView) ((GameActivity) context).findViewById(R.id.textView_updateinfo);
		updateInfo.setTextColor(Color.CYAN);

		textView_filemember = (TextView) ((GameActivity) context).findViewById(R.id.textView_filemember);
		textView_filemember.setTextColor(Color.BLACK);
		flashLogo = (ImageView) ((GameActivity) context).findViewById(R.id.img_logo_white);
		// 确定哪个第三方登陆按钮显示
		thirdPartyComp();
	}

	// 游戏初始时加载图标
	public void loading() {
		// On its own thread, each displayLogo call sleeps about 5.5 seconds in total, so the
		// splash lasts about 5.5 seconds, or 11 when the SDK logo is shown too, before
		// loading_finish_flag becomes true.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loading_finish_flag = false;
				// 是否需要显示第三方的logo flag 按平台来确认决定
				if (SDKOper.getInst().isNeedThirdLogo()) {
					displayLogo(R.drawable.sdk_logo, false);
				}
				displayLogo(R.drawable.logo, true);
			}
		}).start();
	}

	/**
	 * Decodes in two passes: the first reads only the size, and the resource is opened again
	 * because that stream has been consumed. A 2048-pixel-wide image decodes at 1024 with sample
	 * size 2, while a 1024-wide one keeps full size. Height is not checked. Returns null on
	 * IOException.
	 */
	public Bitmap checkImageMemoryStatus(int id) {
		try {
			InputStream tmpis = context.getResources().openRawResource(id);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// 只读取图片尺寸
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(tmpis, null, opt);
			tmpis.close();

			// 如果图片尺寸大于1024，则尺寸除以2
			if (opt.outWidth > 1024)
				opt.inSampleSize = 2;
			InputStream is = context.getResources().openRawResource(id);

			// 读取图片内容
			opt.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
			is.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The volatile write of getPhoneInfo_flag comes after every Configs write, so a thread that
	 * reads the flag as true also sees those values.
	 */
	public void getPhoneInfo(Context context) {
		final Context runContext = context;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Configs.cpuNumCores = PhoneInfo.getCpuNumCores();
				Configs.currentNetwork = PhoneInfo.getCurrentNetwork(runContext);
				Configs.maxCpuFreq = PhoneInfo.getMaxCpuFreq();
				Configs.operatorsName = PhoneInfo.getOperatorsName(runContext);
				Configs.memoryInfo = PhoneInfo.getMemoryInfo(runContext);
				Configs.curCpuFreq = PhoneInfo.getCurCpuFreq();
				Configs.memTotal = PhoneInfo.getTotalMemory(runContext);
				Configs.romTotal = PhoneInfo.getTotalRom();
				Configs.romAvail = PhoneInfo.getAvaliableRom();
				Configs.sdcardTotal = PhoneInfo.getTotalSdCardSzie();
				Configs.sdcardAvail = PhoneInfo.getAvaliableSdCardSzie();
				Api.Log("Configs.cpuNumCores=" + Configs.cpuNumCores);
				Api.Log("Configs.maxCpuFreq=" + Configs.maxCpuFreq);
				Api.Log("Configs.memoryInfo=" + Configs.memoryInfo);
				Api.Log("Configs.memTotal=" + Configs.memTotal);
				Api.Log("Configs.curCpuFreq=" + Configs.curCpuFreq);
				PhoneInfo.getLocalMacAddress(runContext);
				Configs.curCpuModel = PhoneInfo.getCPUModel();
				Api.Log("curCpuModel=" + Configs.curCpuModel);
				getPhoneInfo_flag = true;
			}
		}).start();
	}

	/**
	 * The network wake-up call runs off the calling thread, and any exception is printed and
	 * dropped.
	 */
	public void awokeNetwork() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					NetworkUtil.awokeNetwork(Api.UPDATE_SERVICE, MainActivity.this.context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void checkSaveFlag() {
		// "currentversion" stays "0" until an unpack succeeds, so the storage location is chosen
		// only before the first completed update.
		String currentversion = PreferenceUtil.getDefaultSharedPreferences(context).getString("currentversion", "0")
				.trim();
		if (currentversion.equals("0")) {
			seletSaveFlag();
		}
	}

	// 检查当前SD卡剩余空间是否足够
	public void checkMemory() {
		// Save flag 1 means internal storage, anything else external. Every branch except the
		// exit-only and settings dialogs starts the version check, either directly or from
		// "continue"; low space warns but lets the user continue.
		if (Api.getSaveFlag(context) == 1) {
			if (!MemoryStatusUtil.isInternalSizeEnough(Api.MEMORY_MINSIZE)) {
				AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle("温馨提示").setMessage(
						"您的內置存儲設備可用空間過小，建議清理空間后重啟手機，若繼續可能帶來不可預知的問題!");
				b.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton("繼續", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new VersionCheck(context).startVersionCheck();

					}
				}).show();
			} else {
				new VersionCheck(context).startVersionCheck();
			}
		} else {
			// External storage chosen earlier but now missing leaves only an exit button.
			if (MemoryStatusUtil.externalMissing()) {
				AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle("錯誤提示").setMessage(
						"很抱歉!由於缺少SDCARD，程序無法繼續運行！");
				b.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {// 设置一个按钮，点击按钮之后运行的动作
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).show();
			} else {
				if (MemoryStatusUtil.externalMemoryAvailable()) {
					if (!MemoryStatusUtil.isExternalMemorySizeEnough(Api.MEMORY_MINSIZE)) {
						AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle("温馨提示").setMessage(
								"您的內置存儲設備可用空間過小，建議清理空間后重啟手機，若繼續可能帶來不可預知的問題!");
						b.setPositiveButton("退出", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}).setNegativeButton("繼續", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new VersionCheck(context).startVersionCheck();

							}
						}).show();
					} else {
						new VersionCheck(context).startVersionCheck();
					}
				} else {
					// In this branch the version check is not started; the button opens the system
					// storage settings with REQUEST_CODE.
					AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle("更新提示").setMessage(
							"SDCARD未安装，无法保存更新文件！");
					b.setPositiveButton("设置SDCARD", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((GameActivity) context).startActivityForResult(new Intent(
									Settings.ACTION_MEMORY_CARD_SETTINGS), REQUEST_CODE);
						}
					}).setNeutralButton("退出程序", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).show();
				}
			}
		}
	}

	/**
	 * An instance field, so it already holds 10 when checkMemory runs, even though it is declared
	 * further down.
	 */
	private int REQUEST_CODE = 10;

	// 确定保存标记
	public void seletSaveFlag() {
		// 1 selects internal storage when external storage is missing; 0 selects external.
		if (MemoryStatusUtil.externalMissing()) {
			Api.setSaveFlag(context, 1);// 1代表内存
		} else {
			Api.setSaveFlag(context, 0);// 0代表外存
		}
	}

	// 开启服务
	public void postUserMsg() {
		Intent intent = new Intent();
		intent.setClass(context, PostUserMsgService.class);
		context.startService(intent);
	}

	// 一切都初始化准备完毕后,切换到游戏
	public void startGameActivity() {
		// On a background thread, waits in turn for the splash, the device info and the SDK init,
		// polling each and restarting the timer for each stage. A stage with no timeout of its own
		// can wait without limit; after 300 seconds the tip appears once. Then it posts the final
		// UI changes and the login to the handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				long startTime = 0L;
				postUserMsg();
				System.gc();
				// 等待加载图片完成
				startTime = System.currentTimeMillis();
				while (!loading_finish_flag) {
					System.gc();
					Api.Log("waiting for loading_finish_flag!");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					waitForFailTips(300, startTime);
				}

				try {
					// Frees the splash bitmap's pixel memory once the splash is done; a drawable
					// that is not a BitmapDrawable, or a null one, throws and the exception is
					// only printed.
					BitmapDrawable drawable = (BitmapDrawable) flashLogo.getDrawable();
					Bitmap bitmap = drawable.getBitmap();
					if ((bitmap != null) && (!bitmap.isRecycled())) {
						bitmap.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 获取相关手机信息
				startTime = System.currentTimeMillis();
				while (!getPhoneInfo_flag) {
					System.gc();
					Api.Log("waiting for getPhoneInfo_flag!");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					waitForFailTips(300, startTime);
				}

				// 等待第三方SDK初始化
				startTime = System.currentTimeMillis();
				while (!SDKRelated.getInst().isInitCompleted()) {
					System.gc();
					Api.Log("waiting for OthersLogin.INIT_COMPLETE!");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					waitForFailTips(300, startTime);
				}

				// post runs the view changes and the login on the handler's thread, since views
				// must not be touched from this worker thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						FrameLayout mainLayout = (FrameLayout) ((GameActivity) context).findViewById(R.id.main_layout);
						mainLayout.setClickable(true);
						if (checkupdateProgress != null) {
							checkupdateProgress.setVisibility(View.GONE);
						}
						updateInfo.setText("初始化成功.");

						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						// 显示登录选框
						SDKRelated.getInst().login(context);
					}
				});
			}
		}).start();
	}

	// 显示第三方登陆按钮
	public void compShowState(int state) {
		// Both buttons always share one visibility; thirdPartyComp must have bound them first, or
		// this throws.
		btn1.setVisibility(state);
		btn2.setVisibility(state);
	}

	// 第三方登陆点击事件
	public void thirdPartyComp() {
		// The buttons start hidden until an "update.ui.login.btn" broadcast of type 100. btn1
		// selects platform 5 and btn2 platform 4; the choice is committed under "current_platform"
		// before the SDK login opens.
		btn1 = (Button) ((GameActivity) context).findViewById(R.id.btn1);
		btn2 = (Button) ((GameActivity) context).findViewById(R.id.btn2);
		compShowState(View.INVISIBLE);
		// 处理点击事件
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SDKOper.getInst().setCurPlatform(5);
				PreferenceUtil.getDefaultEditor(MainActivity.this.context)
						.putInt("current_platform", SDKOper.getInst().getCurPlatform()).commit();
				SDKOper.getInst().toSDKLoginActivity(MainActivity.this.context);
			}
		});

		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SDKOper.getInst().setCurPlatform(4);
				PreferenceUtil.getDefaultEditor(MainActivity.this.context)
						.putInt("current_platform", SDKOper.getInst().getCurPlatform()).commit();
				SDKOper.getInst().toSDKLoginActivity(MainActivity.this.context);
			}
		});

	}

	public void waitForFailTips(int time, long startTime) {
		// Elapsed time is truncated to whole seconds. For example, 301,500 ms gives 301 > 300, so
		// message 7 is sent, while 300,900 ms gives 300 and nothing is sent.
		double wait_time = (System.currentTimeMillis() - startTime) / 1000.0;
		int waitedSeconds = (int) wait_time;
		if (waitedSeconds > time && !failTipsShown) {
			failTipsShown = true;
			// The message goes through the singleton's current handler, which is the one
			// setHandler last assigned.
			Message msg = getIns().getHandler().obtainMessage();
			msg.what = 7;
			getIns().getHandler().sendMessage(msg);
		}
	}

	/**
	 * killProcess follows exitApplication, so nothing after a call to finish() runs.
	 */
	public void finish() {
		((GameActivity) context).exitApplication(context);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// 显示资源包中所带的图片类,isLast 是否最后图片
	public void displayLogo(final int logoId, final boolean isLast) {
		// This blocks the loading thread, not the UI: 500 ms pause, show the logo as child 3, 3000
		// ms, back to child 0, 2000 ms. Both isLast branches show the logo the same way.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isLast) {
					Bitmap bitmap = checkImageMemoryStatus(logoId);
					if (bitmap != null) {
						flashLogo.setImageBitmap(bitmap);
						viewFlipper.setDisplayedChild(3);
					}
				} else {
					Bitmap bitmap = checkImageMemoryStatus(logoId);
					if (bitmap != null) {
						flashLogo.setImageBitmap(bitmap);
						viewFlipper.setDisplayedChild(3);
					}
				}
			}
		});

		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				viewFlipper.setDisplayedChild(0);
			}
		});

		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// 如果是最后一张图片，关闭切换动画并标记加载完成
		if (isLast) {
			// For the last logo, the animations are removed and child 2 is shown; the flag is set
			// right after posting, so that switch may still be queued when a waiting thread sees
			// the flag.
			handler.post(new Runnable() {
				@Override
				public void run() {
					viewFlipper.setInAnimation(null);
					viewFlipper.setOutAnimation(null);
					viewFlipper.setDisplayedChild(2);
				}
			});
			if (isLast)
				loading_finish_flag = true;
		}
		// 记录logo显示事件
		if (logoId == R.drawable.logo) {
			String eventFlag = "ap61fb";
			SDKOper.getInst().adjustLogJava(1, eventFlag, null);
		}

	}

	// 获取当前Activity
	public String getCurrentTopActivity(Context context) {
		// Asks for the single top running task and returns its short class name; any exception,
		// such as an empty task list, returns "".
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// get the info from the currently running task
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ActivityManager.RunningTaskInfo topTask = taskInfo.get(0);
			if (topTask != null) {
				return topTask.topActivity.getShortClassName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public boolean gameActivityIsTheTopActivity(Context context) {
		String classname = getCurrentTopActivity(context);
		Api.Log("classname:" + classname);
		String gameName = GameActivity.class.getName();
		Api.Log("GameActivity:" + gameName);
		if (classname != null && !classname.equals("")) {
			// True only when the trimmed top name equals GameActivity's fully qualified class
			// name, ignoring case; an empty or null name always gives false.
			if (GameActivity.class.getName().trim().equalsIgnoreCase(classname.trim())) {
				return true;
			}
		}
		return false;
	}
}
