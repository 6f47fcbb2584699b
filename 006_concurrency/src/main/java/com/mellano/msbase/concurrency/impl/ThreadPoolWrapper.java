/*
 * Builds a Spring ThreadPoolTaskExecutor from ConcurrencyConfigurationProperties and, when
 * resizing is enabled, grows it on rejection and shrinks it back on a schedule. A rejected task
 * makes the handler wait briefly for queue space and raise core and max sizes by the resize quota
 * up to a threshold; a single-thread scheduler lowers them step by step toward the configured
 * sizes. Grow, shrink and destroy lock the same wrapper, so sizes and counters change under one
 * monitor.
 */
package com.mellano.msbase.concurrency.impl;

import com.mellano.msbase.concurrency.config.ConcurrencyConfigurationProperties;
import com.mellano.msbase.concurrency.config.Constants;
import com.mellano.msbase.concurrency.config.ShrinkConfiguration;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * This class wrap the ThreadPool and support shrinkage
 */
public class ThreadPoolWrapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadPoolWrapper.class);

    private ScheduledExecutorService shrinkExecutor;

    private ThreadPoolTaskExecutor threadPoolTaskExecutor;

    /**
     * Set only once runShrinking has scheduled the shrink task.
     */
    private boolean shrinkEnabled = false;

    /**
     * Counters for shrink steps, grow steps and sliding restarts, kept for the getters below.
     */
    private int shrinkCount = 0;
    
    private int resizeCount = 0;
    
    private int restartCount = 0;

    /**
     * Sizes last set by a grow or shrink step; 0 until the first one runs.
     */
    private int maxPoolSize = 0;
    private int corePoolSize = 0;

    @Autowired
    ConcurrencyConfigurationProperties conf;

    @PostConstruct
    public void init() {
        threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        threadPoolTaskExecutor.setCorePoolSize(conf.getCorePoolSize());
        threadPoolTaskExecutor.setMaxPoolSize(conf.getMaxPoolSize());
        threadPoolTaskExecutor.setQueueCapacity(conf.getQueueCapacity());
        threadPoolTaskExecutor.setAllowCoreThreadTimeOut(conf.getAllowCoreThreadTimeOut());
        threadPoolTaskExecutor.setKeepAliveSeconds(conf.getKeepAliveSeconds());
        threadPoolTaskExecutor.setThreadGroupName("MSBThreadsPool");
        // Must precede initialize, where ThreadPoolTaskExecutor passes its rejection handler to
        // the pool it creates.
        configureCallbackForResizing(conf);
        getThreadPoolTaskExecutor().initialize();
        runShrinking(conf);
    }

    /**
     * Synchronized, so it cannot interleave with a grow or shrink step.
     */
    @PreDestroy
    public synchronized void destroy() {
        if (threadPoolTaskExecutor != null) {
            threadPoolTaskExecutor.shutdown();
        }
        if (shrinkExecutor != null) {
            shrinkExecutor.shutdownNow();
        }
    }

    /**
     * The exception reaches whoever submitted the task, such as CompletableFuture.runAsync in
     * MsbTaskExecutor.
     */
    private static void rejectIfNotQueued(boolean queued) {
        if (!queued) {
            throw new RejectedExecutionException("Task rejected, thread pool queue is full");
        }
    }

    private void configureCallbackForResizing(ConcurrencyConfigurationProperties conf) {
        if (conf.getResizeEnabled()) {
            getThreadPoolTaskExecutor().setRejectedExecutionHandler(new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(final Runnable r, final ThreadPoolExecutor tpe) {
                    LOGGER.debug("Thread pool executor rejected Execution");
                    // A stopping or stopped pool returns here without queuing the task or
                    // throwing.
                    if (null == r
                            || null == tpe
                            || tpe.isShutdown()
                            || tpe.isTerminated()
                            || tpe.isTerminating()) {
                        return;
                    }
                    System.out.println("rejectedExecution");
                    try {
                        // Waits up to 1 s for queue space. If offer returns false, the task is
                        // rejected to the caller after the resize step below.
                        boolean result = tpe.getQueue().offer(r, 1, TimeUnit.SECONDS);
                        LOGGER.debug("Thread pool executor getQueue().offer {}", result);
                        synchronized (ThreadPoolWrapper.this) {
                            // Based on the pool's live sizes: core 5, max 10 and quota 2 give 7
                            // and 12.
                            int newCorePoolSize = tpe.getCorePoolSize() + conf.getResizeQuota();
                            int newMaxPoolSize = tpe.getMaximumPoolSize() + conf.getResizeQuota();
                            // Runs on every rejection, even when the threshold blocks growth, so
                            // in sliding mode any rejection postpones the next shrink.
                            shrinkRestart(conf);
                            // E.g. core 8, quota 2, threshold 9: 10 exceeds 9, so sizes stay and
                            // only the queue result decides.
                            if(newCorePoolSize > conf.getThresholdPoolSize()) {
                                rejectIfNotQueued(result);
                                return;
                            }
                            resizeCount = getResizeCount() + 1;
                            maxPoolSize = newMaxPoolSize;
                            corePoolSize = newCorePoolSize;
                            // Max is raised before core so core never exceeds max, which
                            // ThreadPoolExecutor refuses.
                            tpe.setMaximumPoolSize(newMaxPoolSize);
                            tpe.setCorePoolSize(newCorePoolSize);
                            LOGGER.debug("Thread pool executor resizing pool: CorePoolSize:{} MaximumPoolSize:{}", newCorePoolSize, newMaxPoolSize);
                        }
                        // Even after growing, a task that could not be queued is rejected.
                        rejectIfNotQueued(result);
                    } catch (InterruptedException e) {
                        LOGGER.error("InterruptedException", e);
                        Thread.currentThread().interrupt();
                    }
                }
            });
        }
    }

    private void runShrinking(ConcurrencyConfigurationProperties conf) {
        shrinkEnabled = false;
        if(conf.getResizeEnabled()) {
            // Only the rejection handler raises sizes, so shrinking is scheduled only with
            // resizing on.
            if(conf.getShrink().isEnabled()) {
                if (shrinkExecutor == null) {
                    shrinkExecutor = Executors.newSingleThreadScheduledExecutor();
                }
                shrinkScheduled(conf);
                shrinkEnabled = true;
            }
        }
    }

    private void shrinkScheduled(ConcurrencyConfigurationProperties conf) {
        Runnable periodicTask = () -> performShrinkLogic(getThreadPoolTaskExecutor(), conf);
        ShrinkConfiguration resizeConf = conf.getShrink();
        // A run that throws would cancel later fixed-rate runs, which is why performShrinkLogic
        // catches every exception.
        shrinkExecutor.scheduleAtFixedRate(
                periodicTask,
                resizeConf.getInitialDelayTimeSec(),
                resizeConf.getIntervalTimeSec(),
                TimeUnit.SECONDS
        );
        LOGGER.info("shrinkExecutor scheduled");
    }

    private void shrinkRestart(ConcurrencyConfigurationProperties conf) {
        ShrinkConfiguration resizeConf = conf.getShrink();
        if (conf.getShrink().isEnabled() && resizeConf.getMode().equals(Constants.SLIDING_WINDOW_MODE)) {
            // A scheduler already stopped, as after destroy, is not brought back.
            if (!shrinkExecutor.isShutdown() && !shrinkExecutor.isTerminated()) {
                //reset interval by restarting (sliding) only if not stopped yet...
                shrinkExecutor.shutdown();
                // By default shutdown cancels the old periodic task, and the new one waits a full
                // initial delay: with 120 s delays and a rejection at 100 s, the next shrink comes
                // at 220 s, not 120 s.
                shrinkExecutor = Executors.newSingleThreadScheduledExecutor();
                shrinkScheduled(conf);
                restartCount = getRestartCount() + 1;
                LOGGER.info("shrinkExecutor restarted");
            }
        }
    }

    /**
     * Each run lowers core first, then max, by the reduce size, never below the configured sizes.
     * Example: configured 5 and 10, grown to 7 and 12, reduce 1: runs give 6 and 11, then 5 and
     * 10, then stay.
     */
    private synchronized void performShrinkLogic(ThreadPoolTaskExecutor tpe, ConcurrencyConfigurationProperties conf) {
        try {
            // Absolute value keeps a negative setting from growing the pool.
            int reduce = Math.abs(conf.getShrink().getReduceSize());
            int newCorePoolSize = corePoolSize - reduce;
            int newMaxPoolSize = maxPoolSize - reduce;
            // Core uses >=, so landing exactly on the configured size counts as a shrink step; max
            // uses >, reaching its configured value via the else branch.
            if (newCorePoolSize >= conf.getCorePoolSize()) {
                LOGGER.info("Core pool size was reduced from {} to {}", corePoolSize, newCorePoolSize);
                tpe.setCorePoolSize(newCorePoolSize);
                corePoolSize = newCorePoolSize;
                shrinkCount++;
            } else {
                // Also taken before any growth, when the field is 0, which sets the configured
                // size.
                tpe.setCorePoolSize(conf.getCorePoolSize());
                corePoolSize = conf.getCorePoolSize();
            }
            if (newMaxPoolSize > conf.getMaxPoolSize()) {
                LOGGER.info("Max pool size was reduced from {} to {}", maxPoolSize, newMaxPoolSize);
                tpe.setMaxPoolSize(newMaxPoolSize);
                maxPoolSize = newMaxPoolSize;
            } else {
                tpe.setMaxPoolSize(conf.getMaxPoolSize());
                maxPoolSize = conf.getMaxPoolSize();

            }

        } catch (Exception ex) {
            // Swallowed so the scheduled task keeps running.
            LOGGER.error("performShrinkLogic failed", ex);
        }
    }

    public boolean isShrinkEnabled() {
        return shrinkEnabled;
    }

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public int getCorePoolSize() {
		return corePoolSize;
	}

	public int getShrinkCount() {
        return shrinkCount;
    }
	
	public int getResizeCount() {
		return resizeCount;
	}

	public int getRestartCount() {
		return restartCount;
	}

	public ThreadPoolTaskExecutor getThreadPoolTaskExecutor() {
		return threadPoolTaskExecutor;
	}
	

}
