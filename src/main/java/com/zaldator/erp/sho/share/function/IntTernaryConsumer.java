package com.zaldator.erp.sho.share.function;

/**
 * <p>Title: IntTernaryConsumer</p>
 */
@FunctionalInterface
public interface IntTernaryConsumer {
    /**
     * apply to int values
     */
    void accept(int t, int u, int i);
}
