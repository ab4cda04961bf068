/*
 * Stand-in for the LeanCloud SDK (com.avos.avoscloud): the callback AVUser.logInInBackground
 * calls on the main thread with the logged-in user, or null and the error.
 */
package com.avos.avoscloud;

public interface LogInCallback {
    void done(AVUser user, AVException e);
}
