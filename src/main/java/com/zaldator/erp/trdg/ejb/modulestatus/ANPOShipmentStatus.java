/*
 * Passes both manualUpdate and getRelatedTranList straight to POShipmentStatus, but always
 * replaces statusOption with "an" and ignores the caller's value. In the parent this makes the
 * checks use the ant table and accept only the shipedStatus field.
 */
package com.zaldator.erp.trdg.ejb.modulestatus;

import com.zaldator.core.share.entity.SqlEntity;

import java.util.List;

public class ANPOShipmentStatus extends POShipmentStatus {
	
	@Override
	public boolean manualUpdate(long beId, String tranType, long tranId,
			String fieldName, String statusName, String refModules, String statusOption) {
		return super.manualUpdate(beId, tranType, tranId, fieldName, statusName, refModules, "an");
	}
	
	@Override
	public List<Long> getRelatedTranList(
			SqlEntity oldEntity, SqlEntity newEntity, String tranType,
			String refModuleName, String refFieldName, String refStatusName, String statusOption) {
		return super.getRelatedTranList(oldEntity, newEntity, tranType, refModuleName, refFieldName, refStatusName, "an");
	}
	
}
