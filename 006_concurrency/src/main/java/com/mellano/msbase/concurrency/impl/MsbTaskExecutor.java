package com.mellano.msbase.concurrency.impl;

import com.mellano.msbase.concurrency.IMsbTaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class is in charge of APIs on how to use the thread pool.
 */
public class MsbTaskExecutor<T> implements IMsbTaskExecutor<T> {

    /**
     * Use Msb Thread Pool
     */
    @Inject
    @Qualifier("msbThreadPool")
    private Executor msbThreadPool;

    /**
     * Accepts a list of consumer function and its input data, join CompletableFuture and execute with respect to the task
     * @param consumerList which is the list of consumer function
     * @param context which is input data
     */
    @Override
    public void consumerExecutor(List<Consumer<T>> consumerList, T context) {
        // Every task is submitted before any join, so the tasks run in parallel. An empty list
        // returns at once.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (Consumer<T> consumer : consumerList) {
            futures.add(CompletableFuture.runAsync(() -> consumer.accept(context), msbThreadPool));
        }
        try {
            // Joins in list order, so the first failing task in the list decides the exception.
            // The other tasks are not cancelled.
            futures.forEach(CompletableFuture::join);
        } catch (CompletionException | CancellationException e) {
            // Unwraps the exception so callers see the task's own RuntimeException rather than
            // CompletionException.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (RuntimeException) e.getCause();
        }
    }

    /**
     * Accepts a list of consumer function and its input data, execute with respect to the task(won't wait the finish)
     * @param consumerList
     * @param context
     */
    @Override
    public void consumerExecutorNoWait(List<Consumer<T>> consumerList, T context) {
        // The futures are dropped, so a task's exception never reaches the caller.
        for (Consumer<T> consumer : consumerList) {
            CompletableFuture.runAsync(() -> consumer.accept(context), msbThreadPool);
        }
    }

    /**
     * Accepts a input data of a particular type (T), apply on functionLest and return a list of R type
     * @param functionList
     * @param context
     * @param <R>
     * @return List<R> which is returnList
     */
    @Override
    public <R> List<R> functionExecutor(List<Function<T, R>> functionList, T context) {
        List<CompletableFuture<R>> futures = new ArrayList<>();
        for (Function<T, R> function : functionList) {
            futures.add(CompletableFuture.supplyAsync(() -> function.apply(context), msbThreadPool));
        }
        try {
            // Results keep the order of functionList, but null results are dropped. Element i need
            // not come from function i.
            return futures.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList());
        } catch (CompletionException | CancellationException e) {
            throw (RuntimeException) e.getCause();
        }
    }

}
