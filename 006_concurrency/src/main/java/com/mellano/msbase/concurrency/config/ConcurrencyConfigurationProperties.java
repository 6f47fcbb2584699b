/*
 * Holds the thread-pool settings as mutable fields with defaults, read and written only through
 * plain getters and setters. Nothing here checks the values or how they relate, so a maxPoolSize
 * below corePoolSize, or a zero resizeQuota, passes through unchanged to whatever builds the pool.
 * The nested shrink settings object is created up front, so getShrink returns a non-null value
 * unless setShrink is given null.
 */
package com.mellano.msbase.concurrency.config;

/**
 * Settings of the msb thread pool, bound from "concurrency.*" by ConcurrencyConfig. The defaults
 * build a valid pool: one core thread, unbounded max size, queue and resize threshold.
 */
public class ConcurrencyConfigurationProperties {

    private int corePoolSize = 1;
    /**
     * Integer.MAX_VALUE here and in the next field leaves that limit effectively unbounded.
     */
    private int maxPoolSize = Integer.MAX_VALUE;
    private int queueCapacity = Integer.MAX_VALUE;
    private boolean allowCoreThreadTimeOut = false;
    private int keepAliveSeconds = 60;
    /**
     * When true, a rejected task grows core and max sizes by resizeQuota, up to thresholdPoolSize.
     */
    private boolean resizeEnabled = false;
    /**
     * The step added to both the core and max sizes on each rejection while resizeEnabled is true.
     * With threshold 3 and quota 1, a pool of 1 grows to 2 and then to 3, and a third rejection
     * finds no room left, as the concurrency test checks.
     */
    private int resizeQuota = 1;
    private int thresholdPoolSize = Integer.MAX_VALUE;
    /**
     * The tests set concurrency.shrink.interval-time-sec, initial-delay-time-sec and mode, and
     * those values land in this object, so replacing it with null would leave them nowhere to go.
     */
    private ShrinkConfiguration shrink = new ShrinkConfiguration();

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public void setQueueCapacity(int queueCapacity) {
        this.queueCapacity = queueCapacity;
    }

    public boolean getAllowCoreThreadTimeOut() {
        return allowCoreThreadTimeOut;
    }

    public void setAllowCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
        this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
    }

    public int getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    public void setKeepAliveSeconds(int keepAliveSeconds) {
        this.keepAliveSeconds = keepAliveSeconds;
    }

    public boolean getResizeEnabled() {
        return resizeEnabled;
    }

    public void setResizeEnabled(boolean resizeEnabled) {
        this.resizeEnabled = resizeEnabled;
    }

    public int getResizeQuota() {
        return resizeQuota;
    }

    public void setResizeQuota(int resizeQuota) {
        this.resizeQuota = resizeQuota;
    }

    public int getThresholdPoolSize() {
        return thresholdPoolSize;
    }

    public void setThresholdPoolSize(int thresholdPoolSize) {
        this.thresholdPoolSize = thresholdPoolSize;
    }

    public ShrinkConfiguration getShrink() {
        return shrink;
    }

    public void setShrink(ShrinkConfiguration shrink) {
        this.shrink = shrink;
    }
}
