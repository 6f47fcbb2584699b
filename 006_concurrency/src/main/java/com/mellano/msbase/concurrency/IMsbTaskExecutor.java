package com.mellano.msbase.concurrency;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * MSBaseTaskExecutor users must use this interface
 */
public interface IMsbTaskExecutor<T> {

    /**
     * Accepts a input data of a particular type (T), apply on functionLest and return a list of R type
     * @param functionList
     * @param context
     * @param <R>
     * @return List<R> which is returnList
     */
    <R> List<R> functionExecutor(List<Function<T,R>> functionList, T context);

    /**
     * Accepts a list of consumer function and its input data, join CompletableFuture and execute with respect to the task
     * @param consumerList which is the list of consumer function
     * @param context which is input data
     */
    void consumerExecutor(List<Consumer<T>> consumerList, T context);

    /**
     * Accepts a list of consumer function and its input data, execute with respect to the task(won't wait the finish)
     * @param consumerList which is the list of consumer function
     * @param context which is input data
     */
    void consumerExecutorNoWait(List<Consumer<T>> consumerList, T context);

    /**
     * private method
     */
    private void getTest() {

    }
}
