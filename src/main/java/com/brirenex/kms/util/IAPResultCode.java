/*
 * Defines payment result codes as int constants numbered 0 to 8 with no gaps or repeats, so each
 * value is unique within this class.
 */
package com.brirenex.kms.util;

public class IAPResultCode {
    public static final int PAYRESULT_SUCCESS = 0;
    public static final int PAYRESULT_FAIL = 1;
    public static final int PAYRESULT_CANCEL = 2;
    public static final int PAYRESULT_TIMEOUT = 3;

    /**
     * Numbering continues from the timeout code instead of restarting, which keeps all nine codes
     * distinct.
     */
    public static final int PAYRESULT_PRODUCTIONINFO_INCOMPLETE = 4;
    public static final int PAYRESULT_INIT_SUCCESS = 5;
    public static final int PAYRESULT_INIT_FAIL = 6;
    public static final int PAYRESULT_NOW_PAYING = 7;
    public static final int PAYRESULT_RECHARGE_SUCCESS = 8;
}
