/*
 * Validates bank-rule records arriving through data sharing before they are installed, and
 * otherwise relies on the base module handler. For each incoming entity, install sets beId on the
 * main row, then checks every acbankrulet row's source field reference against the data dictionary
 * and, only if all pass, its target field reference. An entity with any bad reference gets one
 * error message naming each bad row and is held back from the base install. The remaining entries
 * go to the base installer, and the local errors are merged over its results.
 */
package com.zaldator.erp.ac.ejb.dataobject;

import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AcBankRuleObjectHandler extends ModuleObjectHandler {

	@Override
	public String getName() {
		return "acBankRule";
	}

	@Override
	public String getMenuCode() {
		return "acBankRule";
	}

	@Override
	public String getModuleName() {
		return "acBankRule";
	}

	@Override
	public String getMess() {
		return "ce01_ac.bankRule";
	}

	@Override
	public List<String> getInfoMessList() {
		return null;
	}

	@Override
	public boolean isUseBe() {
		// Uses the same business-entity separation test that install applies when setting beId.
		return MacUtil.isBESeparate(getModuleName());
	}

	@Override
	protected boolean skipCodeMappingLookupCol(DdTable ddt, DdColumn dc) {
		return super.skipCodeMappingLookupCol(ddt, dc);
	}

	@Override
	public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
		super.fillupDto(dto, dsDto);
		if (dto.getKeys().isEmpty()) {
			return;
		}
	}

	@Override
	public Map<String, Map<String, Set<String>>> checkCodeMapping(long beId, DataObjectBaseDto importDto, DataShareObjectDto dsDto) {
		return super.checkCodeMapping(beId, importDto, dsDto);
	}

	@Override
	public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList,
			Map<String, Map<Long, Long>> depMapping, Object detail) {

		Map<Long, CheckMsg> result = new HashMap<>();
		for (Long key : dsDto.getEntitys().keySet()) {
			SqlEntity entity = dsDto.getEntitys().get(key);

			// With separation on, the record is tied to the target business entity; otherwise it
			// is stored with beId 0.
			if (MacUtil.isBESeparate(getModuleName())) {
				entity.getMainData().setValue(1, "beId", beId);
			} else {
				entity.getMainData().setValue(1, "beId", 0);
			}

			//check that the source fields exist
			SqlTable acbankrulet = entity.getData("acbankrulet");
			// One message gathers a locator for every bad row, so all failing rows are reported
			// together instead of only the first.
			CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
			msg.setInfo_desc(CawGlobal.getMess("ch01_ac.fieldNotExists").replace("%field%",CawGlobal.getMess("ce01_ac.bankTranField")));
			for (int i:acbankrulet) {
				String srcField = acbankrulet.getValueStr(i,"srcField");
				String srcTableName = "";
				String srcFieldName = "";
				// A reference has the form "table.field"; for example "t.name_code" gives table
				// "t" and column "name", because every "_code" in the field part is removed.
				// Without a dot both names stay empty and the dictionary lookup below decides the
				// outcome.
				String[] tableField = srcField.split("\\.");
				if (tableField!=null && tableField.length>=2){
					srcTableName = tableField[0];
					srcFieldName = tableField[1].replace("_code","");
				}
				// Debit and credit references are accepted without a dictionary lookup.
				if (MacUtil.isIn(srcFieldName,"debit","credit"))
					continue;
				DdTable ddt = CawGlobal.getDDTable(srcTableName);
				// Either an unknown table or an unknown column flags the row, with the locator
				// pointing at that row's srcField cell.
				if (ddt == null || ddt.getColumn().get(srcFieldName)==null){
					MsgLocator locator = new MsgLocator();
					locator.setTableName("acbankrulet");
					locator.setColName("srcField");
					locator.setRow(i);
					msg.getLocators().add(locator);
				}
			}
			if (msg.getLocators().size()>0) {
				result.put(key,msg);
				// Skips the target check, so each failed entity carries exactly one message.
				continue;
			}

			//check that the target fields exist
			msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
			msg.setInfo_desc(CawGlobal.getMess("ch01_ac.fieldNotExists").replace("%field%",CawGlobal.getMess("ce01_ac.jlField")));
			for (int i:acbankrulet) {
				String tarField = acbankrulet.getValueStr(i,"tarField");
				String tarTableName = "";
				String tarFieldName = "";
				String[] tableField = tarField.split("\\.");
				if (tableField!=null && tableField.length>=2){
					tarTableName = tableField[0];
					tarFieldName = tableField[1].replace("_code","");
				}
				if (MacUtil.isIn(tarFieldName,"debit","credit"))
					continue;
				DdTable ddt = CawGlobal.getDDTable(tarTableName);
				if (ddt == null || ddt.getColumn().get(tarFieldName)==null){
					MsgLocator locator = new MsgLocator();
					locator.setTableName("acbankrulet");
					locator.setColName("tarField");
					locator.setRow(i);
					msg.getLocators().add(locator);
				}
			}
			if (msg.getLocators().size()>0) {
				result.put(key, msg);
			}
		}

		// Only records that passed these checks go to the base install. Local results are put last,
		// so they replace any base message for the same key.
		List<DsInstallDto> newList = new ArrayList<>();
		for (DsInstallDto dto : insList) {
			// Entries whose id matches a failed entity key are removed, so the base install never
			// sees them.
			if (! result.containsKey(dto.getId())) {
				newList.add(dto);
			}
		}
		Map<Long, CheckMsg> msgs = super.install(beId, dsDto, newList, depMapping, detail);
		msgs.putAll(result);
		return msgs;
	}
	
}
