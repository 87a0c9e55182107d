package com.zaldator.core.share.data;

/**
 * Deletes the rows of a table that meet a condition.
 */
public interface ITableDelete {

    void action();
}
