package com.zaldator.core.share.data;

public interface ITableAppend {

    void action();
}
