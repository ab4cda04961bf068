/*
 * Holds user-key constants; the one defined identifies a visitor.
 */
package com.belnevia.Exercise.common;

public class UserKey {

    // 游客id
    public static final String VISITOR = "visitor";
}
