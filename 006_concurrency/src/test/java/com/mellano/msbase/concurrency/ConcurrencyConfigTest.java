/*
 * Boots ConcurrencyConfig and RetryConfig plus one extra RetryProvider bean in an
 * ApplicationContextRunner. It checks the task executor's function and consumer runs, a named
 * retry provider reading its properties, and the pool growing on rejection and then shrinking back
 * under the fixed and the sliding shrink modes. The pool tests fill a one-thread pool with tasks
 * that block on a latch and count the rejections. They then release the latch and poll until the
 * core and max sizes return to 1. Each run call builds a fresh context, so the resize, restart and
 * shrink counters start at zero in every test.
 */
package com.mellano.msbase.concurrency;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mellano.msbase.concurrency.config.ConcurrencyConfig;
import com.mellano.msbase.concurrency.config.RetryConfig;
import com.mellano.msbase.concurrency.impl.ThreadPoolWrapper;
import com.mellano.msbase.concurrency.retry.RetryProvider;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The task runner, the resizing and shrinking pool and the named retries, through the part's
 * configurations.
 */
class ConcurrencyConfigTest {

	/**
	 * Supplies the RetryProvider named p1, which the retries.providers.p1.* properties in
	 * namedRetryProviderReadsItsSettings configure.
	 */
	@Configuration
	static class Retries {
		@Bean
		RetryProvider p1Retries() {
			return new RetryProvider("p1");
		}
	}

	private final ApplicationContextRunner runner = new ApplicationContextRunner()
			.withUserConfiguration(ConcurrencyConfig.class, RetryConfig.class, Retries.class);

	/** One pool thread; a rejected task grows the pool by 1 up to 3 threads. */
	private static final String[] SMALL_POOL = {"concurrency.core-pool-size=1", "concurrency.max-pool-size=1",
			"concurrency.queue-capacity=1", "concurrency.resize-enabled=true", "concurrency.resize-quota=1",
			"concurrency.threshold-pool-size=3", "concurrency.shrink.interval-time-sec=1"};

	@Test
	@SuppressWarnings("unchecked")
	void functionExecutorGivesTheNonNullResultsInOrderAndConsumerExecutorRethrows() {
		runner.run(context -> {
			IMsbTaskExecutor<String> executor = context.getBean(IMsbTaskExecutor.class);
			List<Function<String, String>> functions = List.of(s -> "a" + s, s -> null, s -> "c" + s);
			// The function that returns null is dropped, so three functions yield two results,
			// kept in list order: "a" + "7" and then "c" + "7".
			assertThat(executor.<String>functionExecutor(functions, "7")).containsExactly("a7", "c7");

			List<Consumer<String>> consumers = List.of(s -> { }, s -> { throw new IllegalStateException(s); });
			// The exception thrown inside the second consumer reaches the caller unwrapped, with
			// the same type and message.
			assertThatThrownBy(() -> executor.consumerExecutor(consumers, "boom"))
					.isInstanceOf(IllegalStateException.class).hasMessage("boom");
		});
	}

	@Test
	void namedRetryProviderReadsItsSettings() {
		runner.withPropertyValues("retries.providers.p1.max-attempts=3", "retries.providers.p1.backoff-period=200")
				.run(context -> {
					RetryProvider provider = context.getBean(RetryProvider.class);
					assertThat(provider.getConf().getMaxAttempts()).isEqualTo(3);
					// Giving only backoff-period is expected to produce a fixed backoff.
					assertThat(provider.getConf().isFixedBackoff()).isTrue();
				});
	}

	@Test
	void rejectedTasksGrowThePoolUpToTheThresholdAndTheFixedScheduleShrinksItBack() {
		runner.withPropertyValues(SMALL_POOL).withPropertyValues("concurrency.shrink.initial-delay-time-sec=5",
				"concurrency.shrink.mode=fixed").run(context -> {
			ThreadPoolWrapper wrapper = context.getBean(ThreadPoolWrapper.class);
			CountDownLatch release = new CountDownLatch(1);
			// three rejections reach the caller: two grow the pool to 2 then 3, the third is past the threshold
			assertThat(submit(context.getBean("msbThreadPool", Executor.class), release, 7)).isEqualTo(3);
			// Trace: task 1 takes the thread and task 2 the queue slot. Task 3 is rejected and
			// grows the pool to 2, and task 4 takes the new thread. Task 5 is rejected and grows
			// the pool to 3, and task 6 fills it. Task 7 is rejected with nothing left to grow, so
			// there are 3 rejections but only 2 resizes.
			assertThat(wrapper.getResizeCount()).isEqualTo(2);
			ThreadPoolTaskExecutor pool = wrapper.getThreadPoolTaskExecutor();
			assertThat(pool.getThreadPoolExecutor().getCorePoolSize()).isEqualTo(3);
			// In fixed mode a rejection does not restart the shrink schedule; compare the sliding
			// test, where one rejection counts one restart.
			assertThat(wrapper.getRestartCount()).isZero();
			release.countDown();

			// After the 5-second initial delay, with a 1-second interval, two shrink steps take
			// the pool from 3 back to 1 within the 15 seconds that awaitSizes waits.
			awaitSizes(pool, 1, 1);
			assertThat(wrapper.getShrinkCount()).isEqualTo(2);
		});
	}

	@Test
	void slidingModeRestartsTheShrinkScheduleOnEachRejection() {
		runner.withPropertyValues(SMALL_POOL).withPropertyValues("concurrency.shrink.initial-delay-time-sec=1",
				"concurrency.shrink.mode=sliding").run(context -> {
			ThreadPoolWrapper wrapper = context.getBean(ThreadPoolWrapper.class);
			CountDownLatch release = new CountDownLatch(1);
			// Three tasks: one takes the thread, one the queue slot and the third is rejected.
			// That gives a single resize to 2 and, in sliding mode, one restart of the shrink
			// schedule.
			assertThat(submit(context.getBean("msbThreadPool", Executor.class), release, 3)).isEqualTo(1);

			assertThat(wrapper.getRestartCount()).isEqualTo(1);
			assertThat(wrapper.getResizeCount()).isEqualTo(1);
			release.countDown();
			awaitSizes(wrapper.getThreadPoolTaskExecutor(), 1, 1);
		});
	}

	/** @return how many of the tasks were rejected */
	private static int submit(Executor executor, CountDownLatch release, int tasks) {
		int rejected = 0;
		for (int i = 0; i < tasks; i++) {
			try {
				executor.execute(() -> {
					try {
						// Each task blocks until release is counted down or 20 seconds pass, which
						// keeps the threads and the queue slot occupied while the caller counts
						// rejections.
						release.await(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				});
			} catch (RejectedExecutionException e) {
				rejected++;
			}
		}
		return rejected;
	}

	private static void awaitSizes(ThreadPoolTaskExecutor pool, int core, int max) throws InterruptedException {
		// Polls every 200 ms for up to 15 seconds, because shrinking happens on a schedule. If the
		// deadline passes, the assertions after the loop report the sizes that were actually
		// reached.
		long end = System.currentTimeMillis() + 15_000;
		while ((pool.getThreadPoolExecutor().getCorePoolSize() != core || pool.getThreadPoolExecutor().getMaximumPoolSize() != max) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertThat(pool.getThreadPoolExecutor().getCorePoolSize()).isEqualTo(core);
		assertThat(pool.getThreadPoolExecutor().getMaximumPoolSize()).isEqualTo(max);
	}
}
