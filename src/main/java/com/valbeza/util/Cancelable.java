package com.valbeza.util;

/**
 * Work that can be told to stop early.
 */
public interface Cancelable {

    public void setCancel(boolean cancel);

    /**
     * Long work checks this between steps so it can stop early.
     */
    public boolean isCanceled();
}
