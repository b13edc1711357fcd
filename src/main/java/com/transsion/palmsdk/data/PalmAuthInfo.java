package com.transsion.palmsdk.data;

import java.io.Serializable;

/**
 * What a sign-in hands back: an auth code (PalmAuthCodeInfo) or a token pair (PalmTokenInfo).
 */
public class PalmAuthInfo implements Serializable {
}
