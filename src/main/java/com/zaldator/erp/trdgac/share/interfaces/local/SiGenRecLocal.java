/*
 * Declares local calls that generate, delete or load RR by beId and docId, each returning an
 * untyped Object.
 */
package com.zaldator.erp.trdgac.share.interfaces.local;

public interface SiGenRecLocal {

  Object genRR(long beId, long docId, String filterSql, boolean forceUpdate);

  Object deleteRR(long beId, long docId);

  Object loadRR(long beId, long docId, long userId, String sql);
}
