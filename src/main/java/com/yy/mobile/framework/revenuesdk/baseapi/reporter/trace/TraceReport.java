/*
 * One shared TraceReport keeps open traces in a ConcurrentHashMap by key, so threads may put and
 * get at once; callers store a trace, fetch it later by the same key and hand it to doReport.
 */
package com.yy.mobile.framework.revenuesdk.baseapi.reporter.trace;

import com.yy.mobile.framework.revenuesdk.baseapi.log.RLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceReport {

    private static final String TAG = "TraceReport";
    private static final TraceReport INSTANCE = new TraceReport();
    private final Map<String, TraceInfo> cache = new ConcurrentHashMap<>();

    public static TraceReport getInstance() {
        return INSTANCE;
    }

    public void putCacheInfo(String key, TraceInfo traceInfo) {
        cache.put(key, traceInfo);
    }

    public TraceInfo getCacheInfo(String key) {
        return cache.get(key);
    }

    /**
     * Reporting only logs result, return code and completion time under the tag TraceReport; the
     * trace stays in the cache.
     */
    public void doReport(TraceInfo traceInfo) {
        RLog.info(TAG, "doReport result = %s, returncode = %s, completetime = %d",
                traceInfo.result, traceInfo.returncode, traceInfo.completetime);
    }
}
