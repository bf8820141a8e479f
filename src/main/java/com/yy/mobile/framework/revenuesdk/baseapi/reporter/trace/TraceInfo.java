/*
 * completetime, result and returncode are package-private so TraceReport reads them directly,
 * while apptime is private and read through its getter.
 */
package com.yy.mobile.framework.revenuesdk.baseapi.reporter.trace;

/**
 * The trace of one visit to the pay page: opened at its app time, finished with a result.
 */
public class TraceInfo {
    private long apptime;
    long completetime;
    String result;
    /**
     * The return code is kept as text, so a numeric code is converted by the caller.
     */
    String returncode;

    public long getApptime() {
        return apptime;
    }

    public void setApptime(long apptime) {
        this.apptime = apptime;
    }

    public void setCompletetime(long completetime) {
        this.completetime = completetime;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setReturncode(String returncode) {
        this.returncode = returncode;
    }
}
