/*
 * Stand-in for the Alipay billing SDK: it answers unpaid. No cashier, no payment: it reads the signed order
 * string the app server made and answers resultStatus 6001 (the user left the cashier), or 4000 for an order
 * without a trade number or amount. Only a test may set paidForTests to get 9000 (paid).
 */
package com.alipay.sdk.app;

public class PayTask {
    /** Set only by tests; the app never sets it. */
    public static boolean paidForTests;

    /** @return resultStatus={..};result={..};memo={..} */
    public String pay(String orderInfo) {
        if (orderInfo == null || !orderInfo.contains("out_trade_no=") || !orderInfo.contains("total_fee=")) {
            return "resultStatus={4000};result={};memo={订单参数错误}";
        }
        if (paidForTests) {
            return "resultStatus={9000};result={" + orderInfo + "&success=\"true\"};memo={}";
        }
        return "resultStatus={6001};result={};memo={用户中途取消}";
    }
}
