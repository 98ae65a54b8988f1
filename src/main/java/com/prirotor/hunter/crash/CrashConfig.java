/*
 * Holds crash-report settings in static fields; setting the submit URL also overwrites the log
 * directory with the same string.
 */
package com.prirotor.hunter.crash;

/**
 * 保存崩溃日志相关的设置
 */
public class CrashConfig {


	/**
	* 崩溃日志提交地址
	*/
	private static String crashSubmitUrl;
	private static String logDir="";

    public static String getLogDir() {
        return logDir;
    }

    public static void setLogDir(String logDir) {
        CrashConfig.logDir = logDir;
    }

    public static String getCrashSubmitUrl() {
		return crashSubmitUrl;
	}

	public static void setCrashSubmitUrl(String crashSubmitUrl) {
		CrashConfig.crashSubmitUrl = crashSubmitUrl;
        logDir = crashSubmitUrl ;
	}


}
