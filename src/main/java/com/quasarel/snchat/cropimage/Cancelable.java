/*
 * Contract for a pending result that callers can wait on, fetch, or ask to cancel.
 */
package com.quasarel.snchat.cropimage;

import java.util.concurrent.ExecutionException;

public interface Cancelable <T> {
    public void await() throws InterruptedException;
    public T get() throws InterruptedException, ExecutionException;
    public boolean requestCancel();
}
