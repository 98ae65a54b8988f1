/*
 * Holds process-wide settings in static fields: server-sent addresses and identifiers, plus device
 * readings such as CPU, memory, storage and screen size. Other code fills them through the static
 * setters and reads them back through the getters. Every setter except two only assigns, so a
 * value is whatever was last written, null included, with no checks. setUpdateURL and setLogURL
 * also push the value into Api's static service fields or into CrashConfig, so those values must
 * go through the setters for both sides to stay in step. Nothing is synchronized, and the public
 * fields can also be written directly, bypassing the setters.
 */
package com.prirotor.hunter.update;

import com.prirotor.hunter.crash.CrashConfig;

/**
 *
 * @description 服务器下发参数集合
 *
 */
public class Configs {
	// 产品区分
	private static int sdkid = 0;
	// sdk版本区分
	private static String releaseVersion = "";
	// 渠道编号的标识
	private static String channelid = "";

	// sdk判断合作方渠道的信息
	private static String gameid = "";
	/**
	 * Most text fields start as empty strings, so a getter called before any setter returns an
	 * empty string rather than null; sdk_subChannel and luntanurl are the exceptions.
	 */
	private static String cpid = "";
	/**
	 * Public and without an initializer, so it reads null until setSdk_subChannel runs or code
	 * writes it directly; it is a separate field from subChannel, which has its own setter pair.
	 */
	public static String sdk_subChannel;
	/**
	 * Starts at -1, while the other int fields start at 0, so a read before setIsToNetAPN returns
	 * -1.
	 */
	private static int isToNetAPN = -1;

	/**
	 * Separate from gameid and cpid above: each setter writes only its own field, so the two sets
	 * of ids can hold different values.
	 */
	private static String sdkGameid = "";
	private static String sdkCPid = "";
	// 更新地址
	private static String updateURL = "";
	/**
	 * Only stored; unlike updateURL it is never copied into Api.
	 */
	private static String updateURL2 = "";
	// 日志地址
	private static String logURL = "";

	/**
	 * Also starts at -1 until setCheckcmapn stores a value.
	 */
	private static int checkcmapn = -1;

	// 账号服务
	private static String accountchannel = "";

	// 支付宝服务
	private static String alipayUrl = "";

	private static String alipayResultUrl = "";

	private static String cardPayUrl = "";

	/**
	 * Written only by setSubChannel; setSdk_subChannel writes the other, public field.
	 */
	private static String subChannel = "";
	
	/**
	 * From here on most fields are public, so code elsewhere may assign them directly; the
	 * matching getters then return the directly written value, since they only read the field.
	 */
	public static int maxCpuFreq = 0;
	public static int cpuNumCores = 0;
	public static String operatorsName = "";
	public static String currentNetwork = "";
	public static long memoryInfo = 0;

	/**
	 * DecompressingFile treats 1 as patch mode: before unzipping it deletes the files a zip will
	 * replace, and afterwards it checks that every entry exists. Any other value skips both steps.
	 */
	public static int checkPatch = 0 ;
	
	
	public static int mVersionCode = 0;
	
	public static String userActionUrl = "";
	
	public static String brPayUrl = "";
	
	public static String sdkChannelId="";
	
	public static String notifyurl="";
	
	public static String noticeUrl="";
	
	/**
	 * Stored only; unlike updateURL, neither this nor updateURL3 is copied into Api by its setter.
	 */
	public static String updateUrlIp="";
	public static String updateURL3="";
	
	
	/**
	 * Storage sizes are held as strings, while memTotal and curCpuFreq below are longs, so callers
	 * format or parse them themselves.
	 */
	public static String sdcardAvail="";
	public static String sdcardTotal="";
	public static String romAvail="";
	public static String romTotal="";
	
	public static long memTotal=0;
	public static long curCpuFreq=0;
	
	/**
	 * The proxy domain and the three proxy addresses are private, so they are reachable only
	 * through their setter and getter pairs.
	 */
	private static String qqProxyDomain = "";
	private static String qqProxyDxIp = "";
	private static String qqProxyYdIp = "";
	private static String qqProxyLtIp = "";
	
	

	/**
	 * The s- and b-prefixed values are all strings, including those named like flags, so callers
	 * compare text rather than booleans; all of them start empty.
	 */
	private static String sServerPlatform = "";
	private static String sPatchEnvironment = "";
	private static String sPatchUrllink = "";
	private static String sTestVersion = "";
	private static String sCdnUrl = "";
	private static String sLoginAddress = "";
	private static String sPatchDownEnvironment = "";
	private static String sExtVulue = "";
	private static String sUseHttpsSdkid = "";
	private static String bDebugState = "";
	private static String bCheckMem = "";
	private static String bAntiDebug = "";
	private static String bIsSelectedInServer = "";
	
	public static String pushurl="";
	public static String puship="";
	public static String cpuModel="";
	public static String phoneModel="";
	public static String conditionSelector="";
	public static String curCpuModel="";
	public static String systemV="";
	
	/**
	 * Screen size is kept as two ints starting at 0; the setters assign without the class prefix
	 * because their parameter names differ in case from the fields.
	 */
	private static int ResolutionW = 0;
	private static int ResolutionH = 0;
	
	/**
	 * Public companions of alipayUrl and noticeUrl; setting one never changes the other.
	 */
	public static String alipayUrl_IP = "";
	public static String noticeUrl_IP = "";
	
	public static String getsServerPlatform() {
		return sServerPlatform;
	}

	/**
	 * Like most setters here, this is a plain assignment: null or empty input is stored as is, and
	 * a later call overwrites the earlier value.
	 */
	public static void setsServerPlatform(String sServerPlatform) {
		Configs.sServerPlatform = sServerPlatform;
	}
	
	public static String getbIsSelectedInServer() {
		return bIsSelectedInServer;
	}

	public static void setbIsSelectedInServer(String bIsSelectedInServer) {
		Configs.bIsSelectedInServer = bIsSelectedInServer;
	}

	public static String getbDebugState() {
		return bDebugState;
	}

	public static void setbDebugState(String bDebugState) {
		Configs.bDebugState = bDebugState;
	}

	public static String getbCheckMem() {
		return bCheckMem;
	}

	public static void setbCheckMem(String bCheckMem) {
		Configs.bCheckMem = bCheckMem;
	}

	public static String getbAntiDebug() {
		return bAntiDebug;
	}

	public static void setbAntiDebug(String bAntiDebug) {
		Configs.bAntiDebug = bAntiDebug;
	}

	public static String getsUseHttpsSdkid() {
		return sUseHttpsSdkid;
	}

	public static void setsUseHttpsSdkid(String sUseHttpsSdkid) {
		Configs.sUseHttpsSdkid = sUseHttpsSdkid;
	}

	public static String getsExtVulue() {
		return sExtVulue;
	}

	public static void setsExtVulue(String sExtVulue) {
		Configs.sExtVulue = sExtVulue;
	}

	public static String getsPatchDownEnvironment() {
		return sPatchDownEnvironment;
	}

	public static void setsPatchDownEnvironment(String sPatchDownEnvironment) {
		Configs.sPatchDownEnvironment = sPatchDownEnvironment;
	}

	public static String getsCdnUrl() {
		return sCdnUrl;
	}

	public static void setsCdnUrl(String sCdnUrl) {
		Configs.sCdnUrl = sCdnUrl;
	}

	public static String getsLoginAddress() {
		return sLoginAddress;
	}

	public static void setsLoginAddress(String sLoginAddress) {
		Configs.sLoginAddress = sLoginAddress;
	}

	public static String getsPatchUrllink() {
		return sPatchUrllink;
	}

	public static void setsPatchUrllink(String sPatchUrllink) {
		Configs.sPatchUrllink = sPatchUrllink;
	}

	public static String getsTestVersion() {
		return sTestVersion;
	}

	public static void setsTestVersion(String sTestVersion) {
		Configs.sTestVersion = sTestVersion;
	}

	public static String getsPatchEnvironment() {
		return sPatchEnvironment;
	}

	public static void setsPatchEnvironment(String sPatchEnvironment) {
		Configs.sPatchEnvironment = sPatchEnvironment;
	}

	/**
	 * 服务器下发论坛url
	 */
	private static String luntanurl;
	
	/**
	 * luntanurl has no initializer, so both getter pairs return null until one of the two setters
	 * has run.
	 */
	public static void setLuntanurl(String url){
		luntanurl=url;
	}
	public static String getLuntanurl(){
		return luntanurl;
	}
	
	/**
	 * Device readings such as CPU frequency, core count, network and memory go through these
	 * accessors, but the backing fields are public too, so a direct write skips the setter.
	 */
	public static int getMaxCpuFreq() {
		return maxCpuFreq;
	}

	public static void setMaxCpuFreq(int maxCpuFreq) {
		Configs.maxCpuFreq = maxCpuFreq;
	}

	public static int getCpuNumCores() {
		return cpuNumCores;
	}

	public static void setCpuNumCores(int cpuNumCores) {
		Configs.cpuNumCores = cpuNumCores;
	}

	public static String getOperatorsName() {
		return operatorsName;
	}

	public static void setOperatorsName(String operatorsName) {
		Configs.operatorsName = operatorsName;
	}

	public static String getCurrentNetwork() {
		return currentNetwork;
	}

	public static void setCurrentNetwork(String currentNetwork) {
		Configs.currentNetwork = currentNetwork;
	}

	public static long getMemoryInfo() {
		return memoryInfo;
	}

	public static void setMemoryInfo(long memoryInfo) {
		Configs.memoryInfo = memoryInfo;
	}
	
	public static int getmVersionCode() {
		return mVersionCode;
	}

	public static void setmVersionCode(int mVersionCode) {
		Configs.mVersionCode = mVersionCode;
	}
	
	public static String getQqProxyDomain() {
		return qqProxyDomain;
	}

	public static void setQqProxyDomain(String qqProxyDomain) {
		Configs.qqProxyDomain = qqProxyDomain;
	}
	
	public static String getQqProxyDxIp() {
		return qqProxyDxIp;
	}

	public static void setQqProxyDxIp(String qqProxyDxIp) {
		Configs.qqProxyDxIp = qqProxyDxIp;
	}
	
	public static String getQqProxyYdIp() {
		return qqProxyYdIp;
	}

	public static void setQqProxyYdIp(String qqProxyYdIp) {
		Configs.qqProxyYdIp = qqProxyYdIp;
	}
	
	public static String getQqProxyLtIp() {
		return qqProxyLtIp;
	}

	public static void setQqProxyLtIp(String qqProxyLtIp) {
		Configs.qqProxyLtIp = qqProxyLtIp;
	}

	public static long getMemTotal() {
		return memTotal;
	}

	public static void setMemTotal(long memTotal) {
		Configs.memTotal = memTotal;
	}

	public static long getCurCpuFreq() {
		return curCpuFreq;
	}

	public static void setCurCpuFreq(long curCpuFreq) {
		Configs.curCpuFreq = curCpuFreq;
	}

	public static String getSdcardAvail() {
		return sdcardAvail;
	}

	public static void setSdcardAvail(String sdcardAvail) {
		Configs.sdcardAvail = sdcardAvail;
	}

	public static String getSdcardTotal() {
		return sdcardTotal;
	}

	public static void setSdcardTotal(String sdcardTotal) {
		Configs.sdcardTotal = sdcardTotal;
	}

	public static String getRomAvail() {
		return romAvail;
	}

	public static void setRomAvail(String romAvail) {
		Configs.romAvail = romAvail;
	}

	public static String getRomTotal() {
		return romTotal;
	}

	public static void setRomTotal(String romTotal) {
		Configs.romTotal = romTotal;
	}
	
	public static int getResolutionW() {
		return ResolutionW;
	}

	public static void setResolutionW(int resolutionW) {
		ResolutionW = resolutionW;
	}

	public static int getResolutionH() {
		return ResolutionH;
	}

	public static void setResolutionH(int resolutionH) {
		ResolutionH = resolutionH;
	}
	
	public static String getSystemV() {
		return systemV;
	}

	public static void setSystemV(String systemV) {
		Configs.systemV = systemV;
	}
	
	public static String getCurCpuModel() {
		return curCpuModel;
	}

	public static void setCurCpuModel(String curCpuModel) {
		Configs.curCpuModel = curCpuModel;
	}
	
	public static String getCpuModel() {
		return cpuModel;
	}

	public static void setCpuModel(String cpuModel) {
		Configs.cpuModel = cpuModel;
	}
	
	public static String getPhoneModel() {
		return phoneModel;
	}

	public static void setPhoneModel(String phoneModel) {
		Configs.phoneModel = phoneModel;
	}
	
	public static String getConditionSelector() {
		return conditionSelector;
	}

	public static void setConditionSelector(String conditionSelector) {
		Configs.conditionSelector = conditionSelector;
	}
	
	public static String getPushurl() {
		return pushurl;
	}

	public static void setPushurl(String pushurl) {
		Configs.pushurl = pushurl;
	}
	
	public static String getPuship() {
		return puship;
	}

	public static void setPuship(String puship) {
		Configs.puship = puship;
	}
	
	public static String getUpdateURL3() {
		return updateURL3;
	}

	public static void setUpdateURL3(String updateURL3) {
		Configs.updateURL3 = updateURL3;
	}
	
	public static String getUpdateUrlIp() {
		return updateUrlIp;
	}

	public static void setUpdateUrlIp(String updateUrlIp) {
		Configs.updateUrlIp = updateUrlIp;
	}
	
	public static String getAlipayUrl_IP() {
		return alipayUrl_IP;
	}

	public static void setAlipayUrl_IP(String alipayUrl_IP) {
		Configs.alipayUrl_IP = alipayUrl_IP;
	}
	
	public static String getNoticeUrl_IP() {
		return noticeUrl_IP;
	}

	public static void setNoticeUrl_IP(String noticeUrl_IP) {
		Configs.noticeUrl_IP = noticeUrl_IP;
	}
	
	public static String getNoticeUrl() {
		return noticeUrl;
	}

	public static void setNoticeUrl(String noticeUrl) {
		Configs.noticeUrl = noticeUrl;
	}
	
	public static String getNotifyurl() {
		return notifyurl;
	}

	public static void setNotifyurl(String notifyurl) {
		Configs.notifyurl = notifyurl;
	}
	
	public static String getSdkChannelId() {
		return sdkChannelId;
	}

	public static void setSdkChannelId(String sdkChannelId) {
		Configs.sdkChannelId = sdkChannelId;
	}
	
	public static String getUserActionUrl() {
		return userActionUrl;
	}

	public static void setUserActionUrl(String userActionUrl) {
		Configs.userActionUrl = userActionUrl;
	}

	public static int getSdkid() {
		return sdkid;
	}

	public static void setSdkid(int sdkid) {
		Configs.sdkid = sdkid;
	}

	public static String getReleaseVersion() {
		return releaseVersion;
	}

	public static void setReleaseVersion(String releaseVersion) {
		Configs.releaseVersion = releaseVersion;
	}
	public static String getChannelid() {
		return channelid;
	}

	public static void setChannelid(String channelid) {
		Configs.channelid = channelid;
	}
	public static String getGameid() {
		return gameid;
	}

	public static void setGameid(String gameid) {
		Configs.gameid = gameid;
	}
	public static String getCpid() {
		return cpid;
	}

	public static void setCpid(String cpid) {
		Configs.cpid = cpid;
	}
	public static int getIsToNetAPN() {
		return isToNetAPN;
	}

	public static void setIsToNetAPN(int isToNetAPN) {
		Configs.isToNetAPN = isToNetAPN;
	}
	
	public static String getSdkGameid() {
		return sdkGameid;
	}

	public static void setSdkGameid(String sdkGameid) {
		Configs.sdkGameid = sdkGameid;
	}
	public static String getSdkCPid() {
		return sdkCPid;
	}

	public static void setSdkCPid(String sdkCPid) {
		Configs.sdkCPid = sdkCPid;
	}

	public static String getUpdateURL() {
		return updateURL;
	}

	/**
	 * Besides storing the value, copies it into Api.UPDATE_SERVICE so code reading either one sees
	 * the same address; updateURL is private, so this setter is the only writer that keeps the two
	 * aligned.
	 */
	public static void setUpdateURL(String updateURL) {
		Configs.updateURL = updateURL;
		Api.UPDATE_SERVICE = updateURL;
	}
	
	public static String getUpdateURL2() {
		return updateURL2;
	}

	/**
	 * Stores only; unlike setUpdateURL it leaves Api untouched.
	 */
	public static void setUpdateURL2(String updateURL2) {
		Configs.updateURL2 = updateURL2;
		
	}
	
	public static String getLogURL() {
		return logURL;
	}

	/**
	 * logtype selects the target. LOGTYPE_JAVA stores the URL and copies it into Api.LOG_SERVICE,
	 * LOGTYPE_NATIVE hands it to CrashConfig without touching logURL, and any other value is
	 * ignored. For example, setLogURL(u, 1) leaves getLogURL returning the earlier Java log URL.
	 */
	public static void setLogURL(String url,int logtype) {
		if(logtype==LOGTYPE_JAVA)
		{
			logURL = url;
			Api.LOG_SERVICE=url;
		}else if(logtype==LOGTYPE_NATIVE)
		{
			CrashConfig.setCrashSubmitUrl(url);
		}
	}
	/**
	 * The two constants are declared below their first use, which Java allows because they are
	 * only referenced inside a method body.
	 */
	public static final int LOGTYPE_JAVA=0;
	public static final int LOGTYPE_NATIVE=1;
	public static int getCheckcmapn() {
		return checkcmapn;
	}

	//检查移动卡
	public static void setCheckcmapn(int checkcmapn) {
		Configs.checkcmapn = checkcmapn;
	}
	/**
	 * A second setter and getter pair on the same luntanurl field as setLuntanurl and
	 * getLuntanurl, so a write through either pair is seen by both getters.
	 */
	public static void setLuntanURL(String url)
	{
		luntanurl=url;
	}
	public static String getLuntanURL()
	{
		return luntanurl;
	}

	public static void setAccountchannel(String accountchannel) {
		Configs.accountchannel = accountchannel;
	}

	public static String getAccountchannel() {
		return accountchannel;
	}

	public static void setAlipayUrl(String value) {
		alipayUrl = value;
	}

	public static String getAlipayUrl() {
		return alipayUrl;
	}

	public static void setAlipayResultUrl(String value) {
		alipayResultUrl = value;
	}

	public static String getAlipayResultUrl() {
		return alipayResultUrl;
	}

	public static void setCardPayUrl(String value) {
		cardPayUrl = value;
	}

	public static String getCardPayUrl() {
		return cardPayUrl;
	}
	public static void setSubChannel(String value){
		subChannel = value;
	}
	
	public static String getSubChannel(){
		return subChannel;
	}

	public static void setBrPayUrl(String value) {
		brPayUrl = value;
	}

	
	public static String getBrPayUrl() {
		return brPayUrl;
	}

	/**
	 * Keeps its own login address and mode in separate static fields, independent of sLoginAddress
	 * in the outer class; both start empty.
	 */
	public static class UCExtraConfig{
		private static String loginUrl="";
		private static String loginMode="";
		
		public static void setLoginUrl(String url){
			loginUrl=url;
		}
		
		public static String getLoginUrl(){
			return loginUrl;
		}
		
		public static void setLoginMode(String mode){
			loginMode=mode;
		}
		
		public static String getLoginMode(){
			return loginMode;
		}
	}

	public static void setCheckPatch(int checkPatch) {
		Configs.checkPatch = checkPatch;
	}

	public static int getCheckPatch() {
		return checkPatch;
	}

	public static String getSdk_subChannel() {
		return sdk_subChannel;
	}

	/**
	 * Writes the public sdk_subChannel field, not subChannel, which is written by setSubChannel.
	 */
	public static void setSdk_subChannel(String sdk_subChannel) {
		Configs.sdk_subChannel = sdk_subChannel;
	}

}
