/*
 * Stand-in for the WeChat pay SDK: it answers unpaid. Given the app server's prepay id it returns the errCode
 * the WeChat app would send back: -2 (the user cancelled), or -1 without a prepay id. Only a test may set
 * paidForTests to get 0 (paid).
 */
package com.tencent.mm.opensdk;

public class WXPay {
    /** Set only by tests; the app never sets it. */
    public static boolean paidForTests;

    public static int pay(String prepayId) {
        if (prepayId == null || prepayId.isEmpty()) {
            return -1;
        }
        return paidForTests ? 0 : -2;
    }
}
