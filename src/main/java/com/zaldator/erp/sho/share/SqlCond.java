/*
 * Is a predicate on a record number, for callers that filter table rows.
 */
package com.zaldator.erp.sho.share;

@FunctionalInterface
public interface SqlCond {
  boolean condition(int rec);
}
