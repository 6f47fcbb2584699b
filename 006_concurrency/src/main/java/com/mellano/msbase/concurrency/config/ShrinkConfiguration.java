/*
 * Settings for shrinking a grown thread pool back: whether it runs, how many threads each step
 * removes, the schedule in seconds, and whether the schedule is fixed or restarted after each
 * rejection.
 */
package com.mellano.msbase.concurrency.config;

public class ShrinkConfiguration {

    private boolean enabled = true;
    /**
     * Used as an absolute value, so a negative size still shrinks.
     */
    private int reduceSize = 1;
    /**
     * With the defaults the first shrink comes 120 s after start, then every 120 s.
     */
    private long intervalTimeSec = 120;
    private long initialDelayTimeSec = 120;
    private String mode = Constants.FIXED_WINDOW_MODE;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public int getReduceSize() {
        return reduceSize;
    }

    public void setReduceSize(int reduceSize) {
        this.reduceSize = reduceSize;
    }

    public long getIntervalTimeSec() {
        return intervalTimeSec;
    }

    public void setIntervalTimeSec(long intervalTimeSec) {
        this.intervalTimeSec = intervalTimeSec;
    }

    public long getInitialDelayTimeSec() {
        return initialDelayTimeSec;
    }

    public void setInitialDelayTimeSec(long initialDelayTimeSec) {
        this.initialDelayTimeSec = initialDelayTimeSec;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
