/*
 * Stand-in for the LeanCloud SDK (com.avos.avoscloud), which no Maven repository serves:
 * the callback AVUser calls on the main thread, with null on success or the error.
 */
package com.avos.avoscloud;

public interface AVMobilePhoneVerifyCallback {
    void done(AVException e);
}
