/*
 * Groups two independent sets of int result codes, share results numbered 0 to 3 and action
 * results numbered 0 to 8, which reuse the same small numbers.
 */
package com.brirenex.kms.util;

public class OtherResultCode {
    public static final int SHARERESULT_SUCCESS = 0;
    public static final int SHARERESULT_FAIL = 1;
    public static final int SHARERESULT_CANCEL = 2;
    public static final int SHARERESULT_TIMEOUT = 3;

    /**
     * Numbering restarts at zero here, so these values overlap the share codes above; a code only
     * has meaning together with the group it came from.
     */
    public static final int ACTION_RET_INIT_SUCCESS = 0;  //初始化成功
    public static final int ACTION_RET_INIT_FAIL = 1;     //初始化失败

    public static final int ACTION_RET_HAS_UNREAD_MSG = 2;

    public static final int ACTION_RET_SETUSERINFO_SUCCESSFUL = 3;    //设置用户信息成功
    public static final int ACTION_RET_SETUSERINFO_FAILED = 4;      //设置用户信息失败
    public static final int ACTION_RET_SETUSERINFO_EXCEPTION = 5;  //设置用户信息异常

    public static final int ACTION_RET_OPENSERVICE_SUCCESSFUL = 6;    //调用客服服务成功
    public static final int ACTION_RET_OPENSERVICE_FAILED = 7;        //调用客服服务失败
    public static final int ACTION_RET_OPENSERVICE_EXCEPTION = 8;    //调用客服服务异常
}
