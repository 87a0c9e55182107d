/*
 * Read-only accessors for a long id and code, description, message-code and pattern strings.
 */
package com.zaldator.erp.core.share.entity;

public interface TreeOutputInfo {

    long getId();

    String getCode();

    String getDesc();

    String getMessCode();

    String getPattern();

}
