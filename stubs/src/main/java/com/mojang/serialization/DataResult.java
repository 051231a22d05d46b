// Stand-in for DataFixerUpper's DataResult: a value, or an error message with an optional partial value.
// Holds only what Railways Untold and the codecs here call.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final Optional<R> result;
    private final Optional<PartialResult<R>> error;

    private DataResult(Optional<R> result, Optional<PartialResult<R>> error) {
        this.result = result;
        this.error = error;
    }

    /**
     * Results here carry no Lifecycle, while each of DataFixerUpper's results tracks one.
     */
    public static <R> DataResult<R> success(R result) { return new DataResult<>(Optional.of(result), Optional.empty()); }

    /**
     * The message supplier is called at once here, while DataFixerUpper's DataResult keeps the
     * supplier and calls it only when the message is read.
     */
    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(Optional.empty(), Optional.of(new PartialResult<>(message.get(), Optional.empty())));
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(Optional.empty(), Optional.of(new PartialResult<>(message.get(), Optional.ofNullable(partial))));
    }

    public Optional<R> result() { return result; }

    public Optional<PartialResult<R>> error() { return error; }

    public boolean isSuccess() { return result.isPresent(); }

    public boolean isError() { return error.isPresent(); }

    /** The value, or the partial value after handing the error message to onError. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (result.isPresent()) return result;
        onError.accept(error.get().message());
        return error.get().partialResult();
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (result.isPresent()) return success(function.apply(result.get()));
        PartialResult<R> e = error.get();
        return new DataResult<>(Optional.empty(), Optional.of(new PartialResult<>(e.message(), e.partialResult().map(function))));
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        if (result.isPresent()) return (DataResult<T>) function.apply(result.get());
        PartialResult<R> e = error.get();
        if (e.partialResult().isEmpty()) return new DataResult<>(Optional.empty(), Optional.of(new PartialResult<>(e.message(), Optional.empty())));
        DataResult<T> next = function.apply(e.partialResult().get());
        String message = next.error.map(n -> e.message() + "; " + n.message()).orElse(e.message());
        Optional<T> partial = next.result.isPresent() ? next.result : next.error.flatMap(PartialResult::partialResult);
        return new DataResult<>(Optional.empty(), Optional.of(new PartialResult<>(message, partial)));
    }

    @Override
    public String toString() {
        return result.map(r -> "DataResult.Success[" + r + "]").orElseGet(() -> "DataResult.Error['" + error.get().message() + "']");
    }

    public record PartialResult<R>(String message, Optional<R> partialResult) {}
}
