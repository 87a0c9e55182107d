/*
 * Passes both manualUpdate and getRelatedTranList to POShipmentStatus, always replacing
 * statusOption with "pi". In the parent this makes the checks use the apt table and accept only
 * the invShipedStatus field.
 */
package com.zaldator.erp.trdg.ejb.modulestatus;

import com.zaldator.core.share.entity.SqlEntity;

import java.util.List;

public class PIPOShipmentStatus extends POShipmentStatus {

	@Override
	public boolean manualUpdate(long beId, String tranType, long tranId,
			String fieldName, String statusName, String refModules, String statusOption) {
		return super.manualUpdate(beId, tranType, tranId, fieldName, statusName, refModules, "pi");
	}

	@Override
	public List<Long> getRelatedTranList(SqlEntity oldEntity,
			SqlEntity newEntity, String tranType, String refModuleName, String refFieldName,
			String refStatusName, String statusOption) {
		return super.getRelatedTranList(oldEntity, newEntity, tranType, refModuleName, refFieldName, refStatusName, "pi");
	}

}
