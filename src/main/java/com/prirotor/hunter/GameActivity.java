/*
 * Boots the game screen: it requests two permissions, shows a loading layout, and on request swaps
 * it for the game's surface view, a hidden text field for typed input, and two loading overlays.
 * Control runs from onCreate through PermissionHelper to initViews. startGameActivity then runs
 * checkResExist, preLoad (view choice, optional library choice, native library loading, handler
 * setup), registers the exit receiver and ends in startApp, which installs the game view. The
 * Activity lifecycle callbacks forward to same-named overloads that take a Context, which relay to
 * the render handlers and the SDK hooks. Static fields let static entry points such as
 * showLoadingView and closeLoadingView reach the live views through notifyHandler.
 */
package com.prirotor.hunter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirotor.hunter.crash.CrashHandler;
import com.prirotor.hunter.facebook.R;
import com.prirotor.hunter.log.LogService;
import com.prirotor.hunter.push.AlarmService;
import com.prirotor.hunter.sdk.SDKOper;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.FileUtil;
import com.prirotor.hunter.update.OpenglSurfaceView;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;
import com.prirotor.lib.Cocos2dxHelper;
import com.prirotor.lib.CustomEditText;
import com.prirotor.lib.GameGLSurfaceView;
import com.prirotor.lib.GameRender;
import com.prirotor.lib.GameSurfaceView;
import com.prirotor.lib.GameThread;
import com.prirotor.lib.InputHandler;
import com.prirotor.lib.Natives;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The activity passes itself as the PermissionInterface, so PermissionHelper reports the outcome
 * through requestPermissionsSuccess and requestPermissionsFail.
 */
public class GameActivity extends Activity implements PermissionInterface {
	private Context context;
	/**
	 * Set by whichViewToLoad and read by preLoad and loadCLib to pick the OpenGL utility library
	 * and client library.
	 */
	public static boolean isLoadOpengl = false;

	private PermissionInterface m_PermissionInterface;
	private PermissionHelper mPermissionHelper;

	/**
	 * Static so the static loading-view methods can detach and restore touch listeners; only
	 * gameGLSurface is assigned here, so gameSurface stays null unless set elsewhere.
	 */
	private static GameGLSurfaceView gameGLSurface;
	private static GameSurfaceView gameSurface;

	private GameThread eventHandler;
	private GameRender eventGLHandler;

	private FrameLayout mainView;
	private FrameLayout gameView;
	private OpenglSurfaceView glView;
	private static final int SHOW_REFER_VIEW = 1121;
	private static Handler notifyHandler = null;// 消息处理对象
	private static Handler textHandler;
	private InputHandler handleInput;
	public static Typeface customtypeface;
	private static View fullLoadingView;// 全屏提示
	private static View normalLoadingView;// 局部小提示

	/**
	 * Stamped with the current time each time a network-type loading view is requested.
	 */
	public static long showLoadingView_time = 0;

	private final String LogPrefix = "GameActivity";

	/**
	 * Builds the pre-game screen: a full-size frame holding the inflated loading layout, with an
	 * OpenglSurfaceView added beneath it when GL details are not yet stored.
	 */
	public void setMainView() {
		final String GL_RENDERER = PreferenceUtil.getDefaultSharedPreferences(
				context).getString("GL_RENDERER", "null");
		final String GL_VENDOR = PreferenceUtil.getDefaultSharedPreferences(
				context).getString("GL_VENDOR", "null");
		final String GL_VERSION = PreferenceUtil.getDefaultSharedPreferences(
				context).getString("GL_VERSION", "null");
		mainView = new FrameLayout(context);
		mainView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		// The preference reads default to the literal text "null", so a missing key and a stored
		// "null" both add the GL view.
		if (GL_VENDOR.equals("null") || GL_VERSION.equals("null")
				|| GL_RENDERER.equals("null")) {
			glView = new OpenglSurfaceView(context);
			mainView.addView(glView);
			Log.v("MainActivity", "使用GLSurfaceView 获取GL属性");
		}
		final View loading = LayoutInflater.from(context).inflate(
				R.layout.loading, null);
		mainView.addView(loading, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Not clickable, so this frame does not itself take the taps that main_layout's listener
		// in setMainViewClickedListen waits for.
		mainView.setClickable(false);
	}

	/**
	 * True once startGameActivity has registered this activity as the application's current one.
	 */
	public boolean recoverRunningFinish() {		
		return MainApplication.getApplication().getCurrentActivity() instanceof GameActivity;
	}
	
	private void initViews(){
		// Skips the whole setup when the game already runs in this activity, so the content view
		// and services are not created twice.
		if(recoverRunningFinish()){
			return;
		}
		setContentView(R.layout.main_layout);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setMainView();

		FrameLayout mainlayout = (FrameLayout) findViewById(R.id.main_layout);
		mainlayout.setClickable(true);
		mainlayout.addView(mainView);

		SDKRelated.getInst().GameActivOnCreate(context);

		MainActivity.getIns().onCreate(this);

		startLogService(this);

		setMainViewClickedListen();
	}
	
	/**
	 * Only stores the context globally and starts the permission request; views are built later in
	 * initViews, once permissions are granted.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Api.Log("GameActivity:onCreate");
		super.onCreate(savedInstanceState);
		context = this;
		// Api.gameContx is what sendExitActionToGame and the static loading methods use, so it
		// must be set before any of them runs.
		Api.gameContx = context;
		Api.m_savedInstanceState = savedInstanceState;
		

		//申请权限
		this.m_PermissionInterface = this;
		mPermissionHelper = new PermissionHelper(this,this);
		mPermissionHelper.requestPermissions();	
		
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Falls back to the framework only when the helper reports it did not handle this result.
		if(!mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults)){
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public int getPermissionsRequestCode() {
		// Fixed code that ties the permission result back to PermissionHelper.
		return 10000;
	}

	@Override
	public String[] getPermissions() {
		// Storage and phone-state permissions; initViews runs only after PermissionHelper reports
		// success.
		return new String[]{
			"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_PHONE_STATE",
		};
	}

	@Override
	public void requestPermissionsSuccess() {
		initViews();
	}

	@Override
	public void requestPermissionsFail() {	
		// The dialog is posted rather than shown directly, so it is built on a later pass of the
		// main loop.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder b 
					= new AlertDialog.Builder(context)
						.setTitle("權限獲取申請")
						.setMessage("應用需要使用後台權限,您是否允許?");
					b.setPositiveButton("重新授權",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// A new helper is built for each retry, with the stored
									// interface so success still reaches initViews.
									mPermissionHelper = new PermissionHelper((Activity) context,m_PermissionInterface);
									mPermissionHelper.requestPermissions();									
								}
							})
					.setNeutralButton("關閉遊戲",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).
					show();
				}
		});
	}

	/**
	 * Second stage of startup: the game directory, native libraries and game view are set up here,
	 * in the order below.
	 */
	public void startGameActivity(){
			MainApplication.getApplication().setCurrentActivity(this);
			Api.Log("continueGameActivityOnCreate");
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Cocos2dxHelper.init runs here and again in preLoad.
			Cocos2dxHelper.init(context);
			customtypeface = Typeface.createFromAsset(context.getAssets(),
					"hunterfont.ttf");
			// Only warns on a bad resource copy; startup carries on either way.
			checkResExist();
			Intent intent = new Intent(this, AlarmService.class);
			intent.setAction("service.action.boot");
			startService(intent);
			// preLoad loads the native libraries and sets notifyHandler to myHandler, which
			// startApp's native calls and the loading-view methods need afterwards.
			preLoad(context, myHandler);
			// Matches the action sent by sendExitActionToGame, so the broadcast reaches
			// GameReceiver and ends the activity.
			filter.addAction("exitgame.action");
			gameReceiver = new GameReceiver();
			registerReceiver(gameReceiver, filter);
			startApp(this);
	}
	
	/**
	 * Checks that the downloaded assets.zip in the game directory has the same size as the copy
	 * bundled in the APK; on a mismatch both asset folders are deleted.
	 */
	public void checkResExist(){
		boolean bResExist = true;
		String assetPath = context.getApplicationInfo().dataDir + "/myAssets/";
		String sdcard_assetPath = Api.getGameDir(context) + "/myAssets/";
		String sdcard_assetPath_zip = sdcard_assetPath + "assets.zip";
		File file = new File(sdcard_assetPath_zip);
		long assetCount = getAssetsFileSize(context, "assets.zip");
		Api.Log("assetCountxxx:" + assetCount);
		// A missing zip only shows the warning; nothing is deleted.
		if(!file.exists()){
			bResExist = false;
		}else{
			//检查资源长度，不相同说明有问题
			long curFileSize = file.length();
			Api.Log("curFileSize:" + curFileSize);
			// Example: a bundled size of 10,000,000 and a file of 9,500,000 bytes removes both
			// myAssets folders. If the bundled asset cannot be opened, its size reads 0, so any
			// non-empty file counts as a mismatch.
			if (curFileSize != assetCount) {
				//资源问题进行删除操作
				FileUtil.delFolder(assetPath);
				FileUtil.delFolder(sdcard_assetPath);
				bResExist = false;
			}
		}
		
		// Deleted files remain deleted; the toast is the only feedback.
		if(!bResExist){
			HunterUtil.showToastMsg("遊戲資源異常，請重啟遊戲或檢查優化軟件是否將資源刪除!");
		}
	}
	
	/**
	 * Lets a tap on the main layout reopen the SDK login while a login is in progress.
	 */
	public void setMainViewClickedListen(){
		Api.Log("setMainViewClickedListen");
		if (mainView != null) {
			Api.Log("mainView is Null");
			FrameLayout mainlayout = (FrameLayout) findViewById(R.id.main_layout);
			mainlayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Api.Log("clicked");
					// Needs both a login in progress and this activity in front; otherwise the tap
					// does nothing.
					if (v != null && SDKRelated.getInst().isLogging()) {
						// 仅当游戏界面在最前时才重新打开登录框
						if (MainActivity.getIns().gameActivityIsTheTopActivity(context)) {
							HunterUtil.showToastMsg("點擊可重新打開登陸框");
							SDKRelated.getInst().login(context);
						}
					}
				}

			});

		}
	}
	
	
	/**
	 * Size from the opened stream's available(); returns 0 when the asset cannot be opened.
	 */
	public static long getAssetsFileSize(Context context, String fileName) {
		long fileSize = 0;
		try {
			InputStream is = context.getAssets().open(fileName);
			fileSize = is.available();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileSize;
	}
	/**
	 * Size from the asset's file descriptor, with the time taken logged; openFd fails for
	 * compressed assets, and then 0 is returned.
	 */
	public static long getAssetsSize(Context context, String assetName) {
		long totalSize = 0;
		try {
			AssetFileDescriptor afd = context.getAssets().openFd(assetName);
			Long timeBefore = System.currentTimeMillis();
			totalSize = afd.getLength();
			afd.close();
			Long timeAfter = System.currentTimeMillis();
			Api.Log("Get Assets Size spend:" + (timeAfter - timeBefore));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return totalSize;
	}

	// 判断是用新so还是老so：手机型号,cpu版本,系统版本
	public void ifUsingNewSo() {
		// Sets Api.isUsingNewSo from Configs.conditionSelector. The values "phoneModel",
		// "cpuModel" and "systemV" test one property; any other value containing one of those
		// names tests all three, and a single match is enough. Any other value, an empty or null
		// selector, or any exception gives false.
		try {
			if (Configs.conditionSelector != null
					&& !Configs.conditionSelector.equals("")) {
				// True only when the current model is non-empty and contained in the configured
				// phone models.
				if (Configs.conditionSelector.equals("phoneModel")) {
					String curPhoneModel = PhoneInfo.getCurrentModel();
					if (curPhoneModel == null || curPhoneModel.equals("")
							|| !Configs.getPhoneModel().contains(curPhoneModel)) {
						Api.isUsingNewSo = false;
					} else {
						Api.isUsingNewSo = true;
					}
				} else if (Configs.conditionSelector.equals("cpuModel")) {
					// Same rule as the phone check, using the CPU model held in Configs.
					String curCpuModel = Configs.curCpuModel;

					if (curCpuModel == null || curCpuModel.equals("")
							|| !Configs.getCpuModel().contains(curCpuModel)) {
						Api.isUsingNewSo = false;
					} else {
						Api.isUsingNewSo = true;
					}
				} else if (Configs.conditionSelector.equals("systemV")) {
					// Example: SDK 19 with systemV "21" gives false, while SDK 21 or higher gives
					// true; an empty systemV gives false.
					int cursystemV = Integer.parseInt(PhoneInfo
							.getCurrentSDK());
					String systemV = Configs.getSystemV();
					if (systemV == null || systemV.equals("")) {
						Api.isUsingNewSo = false;
					} else {
						int minSystemV = Integer.parseInt(systemV);
						if (cursystemV < minSystemV) {
							Api.isUsingNewSo = false;
						} else {
							Api.isUsingNewSo = true;
						}
					}
				} else if (Configs.conditionSelector.contains("cpuModel")
						|| Configs.conditionSelector.contains("phoneModel")
						|| Configs.conditionSelector.contains("systemV")) {
					// Combined mode checks CPU, then phone, then system version, and stops at the
					// first match, whatever names the selector holds.
					String curCpuModel = Configs.curCpuModel;
					String curPhoneModel = PhoneInfo.getCurrentModel();

					int cursystemV = Integer.parseInt(PhoneInfo
							.getCurrentSDK());
					String systemV = Configs.getSystemV();

					if (curCpuModel == null || curCpuModel.equals("")
							|| !Configs.getCpuModel().contains(curCpuModel)) {
						if (curPhoneModel == null
								|| curPhoneModel.equals("")
								|| !Configs.getPhoneModel().contains(
										curPhoneModel)) {
							if (systemV == null || systemV.equals("")) {
								Api.isUsingNewSo = false;
							} else {
								int minSystemV = Integer.parseInt(systemV);
								if (cursystemV < minSystemV) {
									Api.isUsingNewSo = false;
								} else {
									Api.isUsingNewSo = true;
								}
							}
						} else {
							Api.isUsingNewSo = true;
						}
					} else {
						Api.isUsingNewSo = true;
					}

				} else {
					Api.isUsingNewSo = false;
				}
			} else {
				Api.isUsingNewSo = false;
			}
			Api.Log("curPhoneModel:" + PhoneInfo.getCurrentModel());
			Api.Log("Configs.getPhoneModel:" + Configs.getPhoneModel());
			Api.Log(" Configs.curCpuModel:" + Configs.curCpuModel);
			Api.Log("Configs.conditionSelector:"
					+ Configs.conditionSelector);
			Api.Log("Configs.getCpuModel:" + Configs.getCpuModel());
		} catch (Exception e) {
			e.printStackTrace();
			Api.isUsingNewSo = false;
		}
	}

	/**
	 * Starts LogService; stopLogService stops it from onDestroy.
	 */
	public void startLogService(Context context) {
		Api.Log("打开日志服务");
		Intent intent = new Intent();
		intent.setClass(context, LogService.class);
		context.startService(intent);
	}

	public void stopLogService(Context context) {
		// normal_exit is true only after exitApplication, so any other teardown leaves
		// LogService.destroy_flag true.
		if (normal_exit == false) {
			LogService.destroy_flag = true;
		} else {
			LogService.destroy_flag = false;
		}
		Intent intent = new Intent();
		intent.setClass(context, LogService.class);
		context.stopService(intent);
	}
	

	
	public void sysoutList(List<Map<String, List<?>>> list) {
	}

	/**
	 * Filled in startGameActivity and registered with gameReceiver there.
	 */
	private IntentFilter filter = new IntentFilter();

	private GameReceiver gameReceiver = null;

	/**
	 * Records device and app details, then reads viewselector.xml from the updated game directory
	 * if present, else from the APK assets, and asks LoadWhichSurface whether OpenGL should be
	 * used.
	 */
	private void whichViewToLoad(Context context) {

		InputStream is = null;
		try {
			usingProductModel = Build.MODEL;// 手机型号
			board = Build.BOARD;
			usingSdkVersion = Build.VERSION.SDK;// 系统版本
			usingCoresNum = String.valueOf(PhoneInfo.getCpuNumCores());// 核心数
			PackageInfo mypackinfo = context
					.getPackageManager()
					.getPackageInfo(
							context.getApplicationContext().getPackageName(), 0);
			usingAppVersion = String.valueOf(mypackinfo.versionCode);// 大版本号
			usingChannelId = Configs.getChannelid();
			usingSubChannel = Configs.getSubChannel();

			String dataDir = context.getApplicationInfo().dataDir;
			// The updated copy lives under the game directory's assets folder, unlike myAssets,
			// which holds the zip.
			String firstLoadingDir = Api.getGameDir(context) + "/assets/";

			String viewSelectorPath = firstLoadingDir + "viewselector.xml";
			File file = new File(viewSelectorPath);
			if (file.exists()) {
				// 如果已更新就从新文件获取viewselector文件
				is = new FileInputStream(file);
			} else {
				is = context.getApplicationContext().getAssets()
						.open("viewselector.xml");
			}

			// Both sources feed the same parser, so an updated file fully replaces the bundled
			// rules.
			LoadWhichSurface xmlParser = new LoadWhichSurface();
			List<Map<String, List<?>>> list = xmlParser.getConditionList(is);
			// 列出所有设置方案
			sysoutList(list);

			Api.Log("usingCoresNum:" + usingCoresNum);
			// A result of 1 means OpenGL; any other value means the non-GL path.
			if (xmlParser.isUserOpenGL(list, usingCoresNum, usingSdkVersion,
					usingProductModel, usingChannelId, usingSubChannel,
					usingAppVersion) == 1) {
				isLoadOpengl = true;
			} else {
				isLoadOpengl = false;
			}
			// 目前统一使用OpenGL view
			isLoadOpengl = true;
		} catch (Exception e) {
			// A failure to read or parse still leaves OpenGL selected.
			e.printStackTrace();
			isLoadOpengl = true;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the in-game frame; child order fixes what is drawn on top.
	 */
	public void setGameView(Context context) {
		gameView = new FrameLayout(context);
		gameView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		
		// loadGLView must run first so gameGLSurface exists when added.
		loadGLView(context);
			gameView.addView(gameGLSurface);
		
		chatContent = new CustomEditText(context);
		chatContent.setSingleLine(true);
		chatContent.addTextChangedListener(tw);// 用来监听输入框的变化，并得到输入框的内容,赋值给输入变量
		// Added at index 0 so the text field is drawn first, under the GL surface, while it still
		// receives typed text.
		gameView.addView(chatContent, 0);

		// Both overlays start hidden and are added last, so when shown they cover the game
		// surface.
		fullLoadingView = LayoutInflater.from(context).inflate(
				R.layout.fullloading, null);
		fullLoadingView.setVisibility(View.GONE);
		gameView.addView(fullLoadingView);

		normalLoadingView = LayoutInflater.from(context).inflate(
				R.layout.normalloading, null);
		normalLoadingView.setVisibility(View.GONE);
		gameView.addView(normalLoadingView);

	}

	/**
	 * Swaps the pre-game screen for the game view; startGameActivity calls it only after preLoad
	 * has loaded the native libraries.
	 */
	public void startApp(Context context) {
		CrashHandler.getInstance().init(this);
		// 将sdk信息写入进去
		Natives.NativeUpdateSDKInfo(LuaCApi.getSdkInfo(context));

		// mainView is dropped here, so setMainViewClickedListen has no effect after this point.
		FrameLayout mainlayout = (FrameLayout) findViewById(R.id.main_layout);
		mainlayout.removeView(mainView);
		mainView = null;
		String packageName = ((Activity) context).getApplication()
				.getPackageName();
		setPackageName(context, packageName);
		setGameView(context);
		mainlayout.addView(gameView);
		mainlayout.invalidate();
	}

	// OpenGL
	private void loadGLView(Context context) {
		// Connects the GL surface to a new GameRender, which the lifecycle overloads then drive.
		gameGLSurface = new GameGLSurfaceView(context);
		eventGLHandler = new GameRender();
		gameGLSurface.setGameEventHandler(eventGLHandler);
	}

	/**
	 * Both start at -1, so a first message with inputType -1 keeps the field from setGameView, and
	 * a first inputNum of -1 sets no length filter.
	 */
	private int lastinputType = -1;
	private int lastinputNum = -1;

	/**
	 * imm and chatContent are used only on the main thread, inside textHandler.
	 */
	private InputMethodManager imm = null;
	private CustomEditText chatContent = null;

	/**
	 * Creates textHandler to reconfigure the hidden text field when the game asks for input, and
	 * wraps it in an InputHandler. It runs from onStart; onPause and onStop drop both.
	 */
	private void addInputHandler() {
		try {
			getApplicationContext();
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Messages carry what == INPUTSTATE and a Bundle with "OLDMSG", "inputType" and
			// "inputNum".
			textHandler = new Handler() {
				public void handleMessage(Message msg) {

					// Ignores messages that arrive before setGameView has created the view and
					// field.
					if (msg.what == INPUTSTATE && gameView != null
							&& chatContent != null) {
						Bundle data = msg.getData();
						String oldmsg = data.getString("OLDMSG");
						int inputType = data.getInt("inputType");
						// The field is rebuilt only when the requested type changes, so repeated
						// requests of the same kind keep the current field.
						if (lastinputType != inputType) {
							// Clearing before removal fires tw, so the native side gets an empty
							// string. The new field takes unsigned digits with a decimal point.
							if (inputType == 1) {// 纯数字
								chatContent.setText("");
								gameView.removeView(chatContent);
								chatContent = new CustomEditText(
										context);
								chatContent.setSingleLine(true);
								chatContent
										.addTextChangedListener(tw);// 用来监听输入框的变化，并得到输入框的内容,赋值给输入变量
								// 纯数字,可加符号点
								chatContent.setKeyListener(new DigitsKeyListener(
										false, true));
								gameView.addView(chatContent, 0);

							} else if (inputType == -1) {
								chatContent.setText("");
								gameView.removeView(chatContent);
								chatContent = new CustomEditText(
										context);
								chatContent.setSingleLine(true);
								chatContent
										.addTextChangedListener(tw);// 用来监听输入框的变化，并得到输入框的内容,赋值给输入变量
								// 文字
								gameView.addView(chatContent, 0);
							}

							// Updated even for types other than 1 and -1, which leave the field as
							// it is.
							lastinputType = inputType;
						}
						int inputNum = data.getInt("inputNum");
						// -1 means no set length and maps to a 500-character cap; any other value
						// becomes the cap.
						if (lastinputNum != inputNum) {
							if (inputNum == -1) {
								chatContent.setText("");
								chatContent.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
										500) });
							} else {
								chatContent.setText("");
								chatContent
										.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
												inputNum) });
							}
							lastinputNum = inputNum;
						}

						// TextView applies the length filter to setText, so with a cap of 6,
						// "1234567" shows as "123456".
						chatContent.setText(oldmsg);
						chatContent.requestFocus();// 获取焦点

						// The cursor moves to the end only when the text is shorter than inputNum;
						// with inputNum -1 that test always fails.
						if (oldmsg.length() < inputNum) {
							chatContent.setSelection(oldmsg.length());// 输入光标定位在文字最后
						}
						// Shows the soft keyboard for the hidden field.
						imm.showSoftInput(chatContent, 0); // 显示输入框
					}
				}
			};
			// The game reaches textHandler only through this InputHandler.
			handleInput = new InputHandler(textHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dropped on pause and stop; onStart rebuilds both.
	 */
	private void removeInputHandler() {
		handleInput = null;
		textHandler = null;
	}

	/**
	 * Loads the native libraries in this order: lua, s23 only when the new client is used, the GL
	 * or plain utility library, then the game client. Each library is taken from dataDir/mylibs
	 * when a file is there, otherwise from the bundled libraries.
	 */
	public static void loadCLib(Context context) {
		String libspath = context.getApplicationInfo().dataDir + "/mylibs/";
		String luaLibPath = libspath + "liblua.so";
		String utilLibPath = libspath + "libutil.so";
		String utilGlLibPath = libspath + "liboglutil.so";
		String newGameClient = "gameclient2";
		String mySkia23LibPath = libspath + "libs23.so";
		String clientLibPath = "";

		// Stays 0 if the SDK value cannot be parsed, which selects gameclient2.
		int sdkNum = 0;
		try {
			sdkNum = Integer.parseInt(PhoneInfo.getCurrentSDK());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Example without the new client: SDK 18 gives gameclient4_3, SDK 17 gives gameclient4_1,
		// SDK 19 or above gives gameclient4_4, and below 14 stays gameclient2.
		if (Api.isUsingNewSo) {
			newGameClient = "gameclient_com";
			Api.Log("newGameClient:" + newGameClient);
		} else {
			if (sdkNum >= Build.VERSION_CODES.KITKAT) {
				newGameClient = "gameclient4_4";
			} else if (sdkNum >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				newGameClient = "gameclient4_3";
			} else if (sdkNum >= Build.VERSION_CODES.JELLY_BEAN) {
				newGameClient = "gameclient4_1";
			} else if (sdkNum >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				newGameClient = "gameclient4";
			}
			Api.Log("oldGameClient:" + newGameClient);

			// In OpenGL mode "gameclient" replaces the SDK-based choice.
			if (GameActivity.isLoadOpengl) {
				newGameClient = "gameclient";
			}
		}
		// Example: "gameclient4_4" resolves to mylibs/libgameclient4_4.so.
		clientLibPath = libspath + "lib" + newGameClient + ".so";

		File file = new File(luaLibPath);
		if (file.exists()) {
			System.load(luaLibPath);
		} else {
			System.loadLibrary("lua");
		}

		if (Api.isUsingNewSo) {
			file = new File(mySkia23LibPath);
			if (file.exists()) {
				System.load(mySkia23LibPath);
			} else {
				System.loadLibrary("s23");
			}
		}

		if (GameActivity.isLoadOpengl) {
			file = new File(utilGlLibPath);
			if (file.exists()) {
				System.load(utilGlLibPath);
			} else {
				System.loadLibrary("oglutil");
			}
		} else {
			file = new File(utilLibPath);
			if (file.exists()) {
				System.load(utilLibPath);
			} else {
				System.loadLibrary("util");
			}
		}

		file = new File(clientLibPath);
		if (file.exists()) {
			System.load(clientLibPath);
		} else {
			System.loadLibrary(newGameClient);
		}
		Api.Log("loadCLib : (" + sdkNum + ")" + newGameClient);
	}

	public void preLoad(Context context, final Handler handler) {
		Cocos2dxHelper.init(context);
		whichViewToLoad(context);
		// 如果使用opengl，则不调用此函数选择库
		if (GameActivity.isLoadOpengl == false) {
			ifUsingNewSo();
		}

		// loadCLib reads isLoadOpengl and Api.isUsingNewSo, so both decisions above must run
		// first.
		loadCLib(context);
		// After this call the loading-view methods can post to the UI thread.
		setHandler(handler);
	}

	/**
	 * Stops both render handlers; the Activity's own finish() follows in exitApplication.
	 */
	public void finish(Context context) {
		if (eventHandler != null) {
			eventHandler.finish();
		}
		if (eventGLHandler != null) {
			eventGLHandler.finish();
		}
	}

	/**
	 * Each lifecycle overload forwards to whichever handler exists; only the GL one is created
	 * here.
	 */
	public void onRestart(Context context) {
		System.out.println("merge onRestart ");
		if (eventHandler != null) {
			eventHandler.onRestart();
		}
		if (eventGLHandler != null) {
			eventGLHandler.onRestart();
		}
	}

	public void onResume(Context context) {
		System.out.println("merge onResume ");
		if (eventHandler != null) {
			eventHandler.onResume();
		}
		if (eventGLHandler != null) {
			eventGLHandler.onResume();
		}
	}

	/**
	 * The input handler is rebuilt on every start.
	 */
	public void onStart(Context context) {
		System.out.println("merge onStart ");
		if (eventHandler != null) {
			eventHandler.onStart();
		}
		if (eventGLHandler != null) {
			eventGLHandler.onStart();
		}
		// Must follow the handler calls so input messages find a fresh textHandler.
		addInputHandler();
	}

	public void onPause(Context context) {
		System.out.println("merge onPause ");
		if (eventHandler != null) {
			eventHandler.onPause();
		}
		if (eventGLHandler != null) {
			eventGLHandler.onPause();
			Api.Log("onPause.NativeOnClientPaused();ngTime = ");
		}
		// After this, input requests have no handler until onStart runs again.
		removeInputHandler();
	}
	
	/**
	 * Receives the exit broadcast registered in startGameActivity.
	 */
	class GameReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Any other action is ignored.
			if (action.equals("exitgame.action")) {
				exitApplication(context);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key is always consumed and handed to SDKOper's quit handling; other keys go to
		// the default handler.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			SDKOper.getInst().onKeyQuit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Each lifecycle callback runs the game overload, then the SDK hook, then the superclass
	 * method.
	 */
	@Override
	protected void onStart() {
		Api.Log("GameActivity:onStart");
		onStart(context);
		SDKRelated.getInst().GameActivOnStart(context);
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Api.Log("GameActivity:onRestart");
		onRestart(context);
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Api.Log("GameActivity:onResume");
		onResume(context);
		SDKRelated.getInst().GameActivOnResume(context);
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Api.Log("GameActivity:onNewIntent");
		SDKRelated.getInst().GameActivOnNewIntent(context, intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		Api.Log("GameActivity:onPause");
		onPause(context);
		SDKRelated.getInst().GameActivOnPause(context);
		super.onPause();
	}

	@Override
	protected void onStop() {
		Api.Log("GameActivity:onStop");
		onStop(context);
		SDKRelated.getInst().GameActivOnStop(context);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Api.Log("GameActivity:onDestroy");
		onDestroy(context);
		SDKRelated.getInst().GameActivOnDestroy(context);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Api.Log("GameActivity:onActivityResult");
		SDKRelated.getInst().GameActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Recomputes resolution info after a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MainActivity.getIns().setResolutionInfo(context);
	}

	public void onStop(Context context) {
		System.out.println("merge onStop ");
		if (eventHandler != null) {
			eventHandler.onStop();
		}
		if (eventGLHandler != null) {
			eventGLHandler.onStop();
		}
		removeInputHandler();
	}

	// 设置sdcard内容的路径，和assets文件的路径
	protected void setPackageName(Context context, String packageName) {
		// Resolves the APK path only for logging; if the package cannot be found, startup is
		// aborted with a RuntimeException.
		PackageManager packageManager = ((Activity) context).getApplication()
				.getPackageManager();
		String apkFilePath;
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			apkFilePath = applicationInfo.sourceDir;
			Log.w("apk path", apkFilePath);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}

		// The game directory is created when missing, so later downloads and the native side have
		// a place to write.
		String gameDataDir = Api.getGameDir(context);
		File file = new File(gameDataDir);
		if (!file.exists()) {
			file.mkdirs();
		}

		// The native side gets the path of the zip that checkResExist checks.
		String firstLoadingPath = gameDataDir + "/myAssets/assets.zip";
		Natives.NativeSetAppInfo(firstLoadingPath, gameDataDir);
	}

	/**
	 * Marks the exit as normal before finishing, so stopLogService sets LogService.destroy_flag to
	 * false.
	 */
	public void exitApplication(Context context) {
		normal_exit = true;
		finish(context);
		finish();
	}

	/**
	 * Broadcasts the exit action through the stored game context, so GameReceiver ends the
	 * activity.
	 */
	public static void sendExitActionToGame() {
		Intent intent = new Intent("exitgame.action");
		Api.gameContx.sendBroadcast(intent);
	}

	// 类型1为全屏加载，类型2为重连提示，其余类型交给Lua界面处理
	public static void showLoadingView(final int loadingType, String msg,
			final String message2) {
		// Resource and network types are drawn here on the UI thread; every other type goes to
		// mHandler and on to LuaCApi.Show.
		if (loadingType == Natives.SHOW_LOADING_RES
				|| loadingType == Natives.SHOW_LOADING_NET) {
			if (loadingType == Natives.SHOW_LOADING_NET) {
				showLoadingView_time = System.currentTimeMillis();
			}
			// A null message gets a default text for its type.
			if (msg == null) {
				if (loadingType == Natives.SHOW_LOADING_RES) {
					msg = "正在加載 ...";
				} else if (loadingType == Natives.SHOW_LOADING_NET) {
					msg = "正在連接  ...";
				} else {
					msg = "...";
				}
			}
			final String messageStr = msg;
			// With no handler set yet, these two types are ignored.
			if (notifyHandler != null) {
				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						// The resource type shows the full-screen overlay; the network type shows
						// the small one. Each hides the other and removes touch listeners so taps
						// do not reach the game while loading.
						if (loadingType == Natives.SHOW_LOADING_RES) {
							if (normalLoadingView.isShown()) {
								normalLoadingView.setVisibility(View.GONE);
							}
							if (messageStr != null) {
								TextView myView1 = (TextView) fullLoadingView
										.findViewById(R.id.textView1);
								myView1.setText(messageStr);
							}
							fullLoadingView.setVisibility(View.VISIBLE);
							if (gameSurface != null) {
								gameSurface.removeOnTouchListener();
							}

							if (gameGLSurface != null) {
								gameGLSurface.removeOnTouchListener();
							}
						} else {
							if (fullLoadingView.isShown()) {
								fullLoadingView.setVisibility(View.GONE);
							}
							if (messageStr != null) {
								TextView myView = (TextView) normalLoadingView
										.findViewById(R.id.textView1);
								myView.setText(messageStr);
							}
							normalLoadingView.setVisibility(View.VISIBLE);
							if (gameSurface != null) {
								gameSurface.removeOnTouchListener();
							}
							if (gameGLSurface != null) {
								gameGLSurface.removeOnTouchListener();
							}
						}
					}
				};
				notifyHandler.post(myRunnable);
				// Tips are shown only on the full-screen overlay's second text line.
				if (message2 != null) {
					final TextView myView2 = (TextView) fullLoadingView
							.findViewById(R.id.textView2);
					

					// Example: "a#b#c" gives three tips, each shown for about 2.5 seconds, so
					// about 7.5 seconds in all.
					final String[] msglist = message2.split("#");
					final int len = msglist.length;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < len; i++) {
								String tips = msglist[i];
								// The loop stops once the full overlay is hidden, so for the
								// network type it ends before showing any tip.
								if (!fullLoadingView.isShown()) {
									break;
								}
								notifyHandler.post(new Runnable() {
									@Override
									public void run() {
										myView2.setText(tips);
									}
								});
								try {
									Thread.sleep(2500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							// The tip line is cleared when the loop ends or breaks.
							notifyHandler.post(new Runnable() {
								@Override
								public void run() {
									myView2.setText("");
								}
							});

						}
					});

					notifyHandler.post(thread::start); // after myRunnable has shown the view the loop checks
				}
			}
		} else {
			// The UI thread gets the type, message and second message through mHandler.
			final String[] sMsg = new String[] { msg, message2 };
			Message message = new Message();
			message.arg1 = loadingType;
			// mHandler acts only on messages carrying it.
			message.arg2 = SHOW_REFER_VIEW;
			message.obj = sMsg;
			mHandler.sendMessage(message);
			Api.Log("view return ");
		}

	}

	/**
	 * Opens the URL through NetworkUtil using the stored game context.
	 */
	public static void showWebView(String url) {
		NetworkUtil.openWebView(url, Api.gameContx);
	}

	/**
	 * Hides both overlays and restores touch input, on the UI thread.
	 */
	public static void closeLoadingView() {
		if (notifyHandler != null) {
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					Api.Log("Java_closeLoadingView ...");
					if (fullLoadingView != null) {
						fullLoadingView.setVisibility(View.GONE);
					}
					if (normalLoadingView != null) {
						normalLoadingView.setVisibility(View.GONE);
					}

					if (gameSurface != null) {
						gameSurface.addOnTouchListener();
					}

					if (gameGLSurface != null) {
						gameGLSurface.addOnTouchListener();
					}
				}
			};
			notifyHandler.post(myRunnable);
		}
	}

	/**
	 * Logs out of the SDK, unregisters both receivers and stops LogService.
	 */
	public void onDestroy(Context context) {
		SDKRelated.getInst().exitLogin(context);

		if (gameReceiver != null) {
			context.unregisterReceiver(gameReceiver);
		}
		
		// The MainActivity receiver is unregistered here along with this activity's own.
		if (MainActivity.getIns().getReceiver() != null) {
			context.unregisterReceiver(MainActivity.getIns().getReceiver());
		}
		
		stopLogService(context);

		if (isLoadOpengl) {
		}
	}

	/**
	 * Called from preLoad with myHandler; the loading-view methods post through it.
	 */
	public static void setHandler(Handler handler) {
		notifyHandler = handler;
	}

	/**
	 * Created with the activity on the main thread; the callback handles no messages, so only
	 * posted Runnables do anything.
	 */
	public Handler myHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	});
	

	/**
	 * Set only by exitApplication and read by stopLogService.
	 */
	private boolean normal_exit = false;

	/**
	 * The what value textHandler responds to.
	 */
	private static final int INPUTSTATE = 1;

	/**
	 * Shared by every text field built here, so the native input string follows whichever field is
	 * current.
	 */
	private TextWatcher tw = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Each edit passes the full text, not just the change, to the native side.
		public void afterTextChanged(Editable s) {
			Natives.NativeSetInputString(s.toString());
		}
	};

	/**
	 * Static, so the static showLoadingView can send to it without an instance.
	 */
	static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// Other messages pass straight to the default handling.
				if (msg.arg2 == SHOW_REFER_VIEW) {
					String[] info = (String[]) msg.obj;
					Api.Log("open view is " + msg.arg1 + " info is " + info[0]
							+ "\n" + info[1]);
					LuaCApi.Show(Api.gameContx, msg.arg1, info[0], info[1]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Device and app details filled by whichViewToLoad and used in its OpenGL decision.
	 */
	private String usingProductModel = "";
	private String usingSdkVersion = "";
	private String usingCoresNum = "";
	private String usingAppVersion = "";
	private String usingChannelId = "";
	private String usingSubChannel = "";
	private String board = "";

	@SuppressWarnings("unused")
	int count = 0;
	
}
