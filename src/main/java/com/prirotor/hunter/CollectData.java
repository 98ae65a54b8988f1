package com.prirotor.hunter;

/**
 * Hooks for role events. Both receive the official user name of the account.
 */
public interface CollectData {
	/**
	 * 在角色创建的时候调用
	 * @param user_official_id 官方用户名
	 */
	public void roleCreateCollection(String user_official_id);

	/**
	 * 在角色登陆进入游戏时候调用
	 * @param user_official_id 官方用户名
	 */
	public void roleEnterGameCollection(String user_official_id);
}
