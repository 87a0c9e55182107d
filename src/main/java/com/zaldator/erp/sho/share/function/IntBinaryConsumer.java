package com.zaldator.erp.sho.share.function;

/**
 * <p>Title: IntBinaryConsumer</p>
 */
@FunctionalInterface
public interface IntBinaryConsumer {
    /**
     * apply to int values
     */
    void accept(int t, int u);
}
