/*
 * Holds the current player's server id, role name, role and account ids and level in one shared
 * object. Game code fills it through the setters, and the crash handler reads it when building its
 * behaviour record.
 */
package com.prirotor.hunter.game;

public class GameUserInfo {
	//游戏服务器ID
	private String serverId = "-1";
    //游戏角色名称
	private String username;
	//游戏渠道角色ID
	private String userId;
	//游戏渠道用户ID
	private String userAccount;
	//游戏角色等级
	private String userLevel;
	
	
	
	private static GameUserInfo gameUserInfo = null;
	private GameUserInfo(){
		
	}
	public static GameUserInfo getIns() {
		// Creates the shared instance only when none exists yet, and every later call returns that
		// same object.
		if (gameUserInfo == null) {
			synchronized (GameUserInfo.class) {
				gameUserInfo = new GameUserInfo();
			}
		}
		return gameUserInfo;
	}
	
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}
	public void setUserLevel(String userLevel) {
		this.userLevel = userLevel;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getServerId() {
		return serverId;
	}
	public String getUsername() {
		return username;
	}
	public String getUserAccount() {
		return userAccount;
	}
	public String getUserLevel() {
		return userLevel;
	}
	
	public String getUserId() {
		return userId;
	}

}
