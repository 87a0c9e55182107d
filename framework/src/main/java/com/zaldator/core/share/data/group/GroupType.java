package com.zaldator.core.share.data.group;

/**
 * How SqlTableLib.group folds a group's values into one.
 */
public enum GroupType {
    AVG, COUNT, SUM;
}
