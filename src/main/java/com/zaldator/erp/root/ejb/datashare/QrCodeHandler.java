/*
 * Data-share handler for QrCodeShareDto that refuses installation when any shared QR code entry
 * names a module not registered in CawGlobal. install() checks every entity first; if one fails,
 * it returns the per-entity messages without calling the base install. Otherwise the base class
 * does the work. fillupDto and restoreDsDto add nothing beyond the base behaviour.
 */
package com.zaldator.erp.root.ejb.datashare;

import com.zaldator.core.ejb.bean.datashare.DsBaseHandler;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.datashare.DataShareDto;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.root.share.datashare.QrCodeShareDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QrCodeHandler extends DsBaseHandler {

	@Override
	public Class<?> getDtoClass() {
		return QrCodeShareDto.class;
	}

	@Override
	public void fillupDto(DsBaseDto dto, DataShareDto dsDto) {
		super.fillupDto(dto, dsDto);
		if (dto.getKeys().isEmpty()) {
			return;
		}
		if (!(dto instanceof QrCodeShareDto)) {
			return;
		}
	}

	@Override
	public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
		return super.restoreDsDto(beId, entryObj);
	}

	@Override
	public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList,
									   Map<String, Map<Long, Long>> depMapping) {
		Map<Long, CheckMsg> result = new HashMap<>();
		// A null or differently typed dto skips the check and goes straight to the base install.
		if(dsDto != null && dsDto instanceof QrCodeShareDto) {
			// Entity keys are read as Long through a raw cast. Each entity's mainqrcode table is
			// read at row 1, column code.
			for (Long l : (Set<Long>) (Set) dsDto.getEntitys().keySet()) {
				long key = l;
				SqlEntity entity = dsDto.getEntitys().get(key);
				SqlTable mainqrcode = entity.getData("mainqrcode");
				// A null module lookup marks the entry; the message is stored under the same
				// entity key so callers can match it back.
				if(CawGlobal.getModule(mainqrcode.getValueStr(1, "code")) == null) {
					CheckMsg msg = new CheckMsg();
					msg.setInfo_desc("Module is not exists!");
					result.put(key, msg);
				}
			}
		}
		// Any failed entry stops the whole install, so entries that passed are not installed
		// either.
		if(result.size() > 0) {
			return result;
		}
		return super.install(beId, dsDto, insList, depMapping);
	}
}
