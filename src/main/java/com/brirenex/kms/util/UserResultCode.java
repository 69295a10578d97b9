/*
 * Lists account-related int result codes numbered 0 to 25 with no gaps or repeats. Init, login,
 * logout, platform and page, real-name, account-switch, shop and binding codes each take a
 * consecutive run, so the order of declaration follows the numbers.
 */
package com.brirenex.kms.util;

public class UserResultCode {
    /**
     * These two values match the same-named init codes in OtherResultCode.
     */
    public static final int ACTION_RET_INIT_SUCCESS = 0;  //初始化成功
    public static final int ACTION_RET_INIT_FAIL = 1;     //初始化失败

    public static final int ACTION_RET_LOGIN_SUCCESS = 2;  //登录成功
    public static final int ACTION_RET_LOGIN_TIMEOUT = 3;  //登录超时
    public static final int ACTION_RET_LOGIN_NO_NEED = 4;  //无需登录
    public static final int ACTION_RET_LOGIN_FAIL = 5;     //登录失败
    public static final int ACTION_RET_LOGIN_CANCEL = 6;   //取消登录

    public static final int ACTION_RET_LOGOUT_SUCCESS = 7; //注销登录成功
    public static final int ACTION_RET_LOGOUT_FAIL = 8;   //注销登录失败

    public static final int ACTION_RET_PLATFORM_ENTER = 9;
    public static final int ACTION_RET_PLATFORM_BACK = 10;
    public static final int ACTION_RET_PAUSE_PAGE = 11;       //暂停游戏页面
    public static final int ACTION_RET_EXIT_PAGE = 12;        //退出游戏页面

    public static final int ACTION_RET_ANTIADDICTIONQUERY = 13; //防沉迷查询
    public static final int ACTION_RET_REALNAMEREGISTER = 14; //实名注册

    public static final int ACTION_RET_ACCOUNTSWITCH_SUCCESS = 15;   //切换账号成功
    public static final int ACTION_RET_ACCOUNTSWITCH_FAIL = 16;     //切换账号失败

    public static final int ACTION_RET_OPENSHOP = 17; //开启商店

    /**
     * Placed after the shop code instead of beside the other real-name code, which keeps the
     * numbering consecutive.
     */
    public static final int ACTION_RET_REALNAME_REGISTER_RESULT = 18; //实名注册请求，返回认证结果;


    public static final int ACTION_RET_BIND_SUCCESS = 19;                 //绑定成功
    public static final int ACTION_RET_BIND_FAIL = 20;                  //绑定失败

    public static final int ACTION_RET_UNBIND_SUCCESS = 21;               //解绑成功
    public static final int ACTION_RET_UNBIND_FAIL = 22;                //解绑失败

    /**
     * Unlike the bind and unbind pairs, failure takes the lower number here: 23 is failure and 24
     * is success.
     */
    public static final int ACTION_RET_GET_BIND_INFO_FAIL = 23;         //获取绑定信息失败
    public static final int ACTION_RET_GET_BIND_INFO_SUCCESS = 24;        //获取绑定信息成功

    /**
     * Only a success code exists for header info, and 25 is the highest value in the class.
     */
    public static final int ACTION_RET_GET_HEADERS_INFO_SUCCESS = 25;        //获取头部信息成功
}
