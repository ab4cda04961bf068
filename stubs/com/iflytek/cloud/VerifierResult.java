// Stand-in for the speech SDK's voiceprint verification result; only named by the handler ay.
package com.iflytek.cloud;

public class VerifierResult {
}
