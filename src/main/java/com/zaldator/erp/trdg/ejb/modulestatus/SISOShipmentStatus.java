/*
 * Passes both manualUpdate and getRelatedTranList to SOShipmentStatus unchanged, except that the
 * final statusOption argument is always replaced with "siso". Whatever option the caller passes is
 * therefore discarded, and the parent's "siso" handling is used.
 */
package com.zaldator.erp.trdg.ejb.modulestatus;

import com.zaldator.core.share.entity.SqlEntity;

import java.util.List;

public class SISOShipmentStatus extends SOShipmentStatus {
	
	@Override
	public boolean manualUpdate(long beId, String tranType, long tranId,
			String fieldName, String statusName, String refModules, String statusOption) {
		return super.manualUpdate(beId, tranType, tranId, fieldName, statusName, refModules, "siso");
	}
	
	@Override
	public List<Long> getRelatedTranList(
			SqlEntity oldEntity, SqlEntity newEntity, String tranType,
			String refModuleName, String refFieldName, String refStatusName, String statusOption) {
		return super.getRelatedTranList(oldEntity, newEntity, tranType, refModuleName, refFieldName, refStatusName, "siso");
	}
	
}
