package com.zaldator.core.share.data;

/**
 * Appends rows of one table to another.
 */
public interface ITableAppend {

    void action();
}
