package com.zaldator.core.share.data.group;

public enum GroupType {
    AVG, COUNT, SUM;
}
