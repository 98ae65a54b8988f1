package com.prirotor.hunter;

/**
 * 权限动态申请
 */

public interface PermissionInterface {

    //返回需要申请的权限
    String[] getPermissions();


    //返回权限申请的请求码
    int getPermissionsRequestCode();

    //成功回调
    void requestPermissionsSuccess();


    //失败回调
    void requestPermissionsFail();
}
