package com.zaldator.core.share.data;

public interface ITableDelete {

    void action();
}
