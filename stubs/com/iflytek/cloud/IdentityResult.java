// Stand-in for the speech SDK's identity result; only named by the handler aw.
package com.iflytek.cloud;

public class IdentityResult {
}
