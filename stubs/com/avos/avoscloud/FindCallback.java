/*
 * Stand-in for the LeanCloud SDK (com.avos.avoscloud): the callback AVQuery.findInBackground
 * calls on the main thread with the rows found, or null and the error.
 */
package com.avos.avoscloud;

import java.util.List;

public interface FindCallback<T extends AVObject> {
    void done(List<T> list, AVException e);
}
