package com.zaldator.erp.sho.share.function;

/**
 * Consumer that accepts three arguments.
 */
@FunctionalInterface
public interface TernaryConsumer<F, S, U> {
   
    /**
     * Receives three values of possibly different types and returns nothing.
     */
    void accept(F f, S s, U u);
   
}
