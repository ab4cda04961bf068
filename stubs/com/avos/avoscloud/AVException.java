/*
 * Stand-in for the LeanCloud SDK (com.avos.avoscloud): an error with the cloud's numeric code
 * (127 invalid phone number, 214 phone number taken, 210 wrong password, 211 no such user,
 * 213 no user with that phone, 603 wrong SMS code, 100 data unreachable).
 */
package com.avos.avoscloud;

public class AVException extends Exception {
    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
