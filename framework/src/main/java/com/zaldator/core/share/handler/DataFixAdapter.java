package com.zaldator.core.share.handler;

/**
 * A data fix: run() brings stored data in line with a change of the program and returns how many
 * rows it changed. It runs after the program has started unless getRange says otherwise; this
 * base fixes nothing.
 */
public class DataFixAdapter implements DataFix {

    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_StartUp;
    }

    public int run() {
        return 0;
    }
}
