/*
 * Holds either a successful value or an error, so that failures can travel through a reactive
 * stream as ordinary elements. The isError flag picks the side, and each accessor throws
 * IllegalStateException when called on the wrong side.
 */
package com.mellano.msbase.persistence.couchbase.flux;

import java.util.function.Function;

import org.reactivestreams.Publisher;
import org.springframework.lang.Nullable;

import reactor.core.publisher.Mono;

public class ValueOrError<T, E> {

  private final boolean isError;
  private final T result;
  private final E error;

  private ValueOrError(boolean isError, T result, E error) {
    this.result = result;
    this.error = error;
    this.isError = isError;
  }

  public static <T, E> ValueOrError<T, E> error(E error) {
    return new ValueOrError<>(true, null, error);
  }

  /**
   * A null value is allowed and still counts as success, so a null result does not mean failure.
   */
  public static <T, E> ValueOrError<T, E> value(@Nullable T value) {
    return new ValueOrError<>(false, value, null);
  }

  public boolean isError() {
    return isError;
  }

  @Nullable
  public T getValue() {
    if (isError) {
      throw new IllegalStateException("No value - this instance failed");
    } else {
      return result;
    }
  }

  public E getError() {
    if (!isError) {
      throw new IllegalStateException("No error - this instance succeeded");
    } else {
      return error;
    }
  }

  public static <K, T> Function<? super K, ? extends Publisher<ValueOrError<T, Throwable>>> handleFailingMono(
      Function<? super K, ? extends Mono<? extends T>> mapper) {
    // A failing Mono becomes a single error element instead of terminating the outer stream. An
    // empty Mono still emits nothing, because neither map nor onErrorResume runs for it.
    return input -> {
      Mono<ValueOrError<T, Throwable>> x =
          mapper
              .apply(input)
              .map(ValueOrError::<T, Throwable>value);
      return x.onErrorResume(error -> Mono.just(ValueOrError.<T, Throwable>error(error)));
    };
  }
}
