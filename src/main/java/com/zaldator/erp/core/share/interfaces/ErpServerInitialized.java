package com.zaldator.erp.core.share.interfaces;

/**
 * Both hooks are empty by default, so an implementation overrides only the phase it needs.
 */
public interface ErpServerInitialized {

    /**
     * Called when the ErpServer context is initialized
     */
    default void contextInitialized() {
    }

    /**
     * Called after the system is initialized
     */
    default void afterInitialized() {
    }

}
