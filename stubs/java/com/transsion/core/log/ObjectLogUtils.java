// Stand-in for the maker's logging library: a small replacement that writes through android.util.Log.
package com.transsion.core.log;

import android.util.Log;

public class ObjectLogUtils {

    public final String globalTag;
    public final boolean logHead;

    public ObjectLogUtils(Builder builder) {
        this.globalTag = builder.globalTag;
        this.logHead = builder.logHead;
    }

    public void d(String msg) {
        Log.d(globalTag, format(msg));
    }

    public void e(String msg) {
        Log.e(globalTag, format(msg));
    }

    /**
     * With the head switch on, the message is led by the caller's class and method.
     */
    public String format(String msg) {
        if (!logHead) {
            return String.valueOf(msg);
        }
        StackTraceElement[] trace = new Throwable().getStackTrace();
        StackTraceElement caller = trace.length > 2 ? trace[2] : trace[trace.length - 1];
        return caller.getClassName() + "." + caller.getMethodName() + ": " + msg;
    }

    public static class Builder {
        public String globalTag = "";
        public boolean logHead;

        public Builder setGlobalTag(String tag) {
            this.globalTag = tag;
            return this;
        }

        public Builder setLogHeadSwitch(boolean logHead) {
            this.logHead = logHead;
            return this;
        }

        /**
         * Borders are not drawn by this replacement, so the switch has no effect.
         */
        public Builder setBorderSwitch(boolean border) {
            return this;
        }

        public ObjectLogUtils create() {
            return new ObjectLogUtils(this);
        }
    }
}
