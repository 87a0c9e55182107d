package com.zaldator.erp.sho.share;

/**
 * Gives the key string for a record.
 */
@FunctionalInterface
@Deprecated
public interface SqlSeek {
  String getString(int rec);
}
