package com.transsion.palmsdk;

/**
 * Scopes an app passes to PalmAuthParam.Builder.setScopes; INFO_BASIC is always requested first.
 */
public class Scope {

    public static final String INFO_BASIC = "info.basic";
}
