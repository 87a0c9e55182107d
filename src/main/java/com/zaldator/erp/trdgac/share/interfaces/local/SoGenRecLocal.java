/*
 * Declares the same genRR, deleteRR and loadRR trio as SiGenRecLocal, all returning Object.
 */
package com.zaldator.erp.trdgac.share.interfaces.local;

public interface SoGenRecLocal {

  Object genRR(long beId, long docId, String filterSql, boolean forceUpdate);

  Object deleteRR(long beId, long docId);

  Object loadRR(long beId, long docId, long userId, String sql);

}
