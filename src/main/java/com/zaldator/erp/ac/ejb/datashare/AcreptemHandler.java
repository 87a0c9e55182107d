package com.zaldator.erp.ac.ejb.datashare;

import com.zaldator.core.ejb.bean.datashare.DsBaseHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.datashare.DataShareDto;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.share.datashare.AcreptemShareDto;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.List;
import java.util.Map;

/**
 * Data-share handler for accounting report templates; on restore it remaps the COA set and account
 * natures to local ids and rewrites nature references in UDF formulas.
 */
public class AcreptemHandler extends DsBaseHandler {
    protected SqlTableCurdEAO sqlTableEao;

    public Class<?> getDtoClass() {
        return AcreptemShareDto.class;
    }

    private void initSqlTableEJB() {
        try {
            sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
        } catch (Exception ex) {
            CawLog.logException(ex);
        }
    }

    @Override
    public void fillupDto(DsBaseDto dto, DataShareDto dsDto) {
        super.fillupDto(dto, dsDto);
        // no keys, nothing more to do
        if (dto.getKeys().isEmpty()) {
            return;
        }
        // check if dto is Acc Reporting Template
        if (!(dto instanceof AcreptemShareDto)) {
            return;
        }
    }

    @Override
    public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
        DsBaseDto dto = super.restoreDsDto(beId, entryObj);
        handlerDepends(dto);
        return dto;
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList,
                                       Map<String, Map<Long, Long>> depMapping) {

        // Only AcreptemShareDto installs require BE global settings; any other dto goes straight
        // to the base install.
        if (dsDto == null || !(dsDto instanceof AcreptemShareDto)) {
            return super.install(beId, dsDto, insList, depMapping);
        }
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile == null || beFile.size() == 0) {
            return DataShareUtil.msgConfNotSet(insList);
        }
        initSqlTableEJB();
        return super.install(beId, dsDto, insList, depMapping);
    }

    private void handlerDepends(DsBaseDto dto) {
        if (dto.getKeys() == null || dto.getKeys().isEmpty()) {
            return;
        }
        for (DsExportDto exDto : dto.getKeys().values()) {
            long id = exDto.getKey().getId();
            SqlEntity entity = dto.getEntitys().get(id);
            SqlTable acmainreptem = entity.getMainData();
            SqlTable acreptemt = entity.getData("acreptemt");
            SqlTable acreptemudf = entity.getData("acreptemudf");

            // remove() strips these depends so the generic install does not map them again; only
            // the first COA set entry is used.
            List<StLookupDto> coaSetDtos = exDto.getDepends().remove("coaSet");
            List<StLookupDto> natureDtos = exDto.getDepends().remove("npAccNature");

            if (coaSetDtos == null) {
                // With no exported COA set the template is unbound (coaSetId 0) and its natures
                // are left untouched.
                entity.getMainData().setValue(1, "coaSetId", 0l);
                continue;
            }
            if (natureDtos == null) {
                // Without nature lookups, nature rows cannot be mapped, so they are all dropped.
                acreptemt.clear();
                continue;
            }
            SqlTable coaSetTable = CawDs.getResult("select id from coaset " +
                    "where code = '" + coaSetDtos.get(0).getCode().replace("\\", "\\\\").replace("'", "''") + "'"
            );

            // A COA set code that does not exist locally leaves the template unbound.
            if (coaSetTable == null || coaSetTable.size() == 0) {
                entity.getMainData().setValue(1, "coaSetId", 0l);
                continue;
            }

            acmainreptem.setValue(1, "coaSetId", coaSetTable.getValue(1, "id"));
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < natureDtos.size(); i++) {
                // Each nature is one SELECT joined by union all; the result maps the exported
                // nature id (accNatureId) to the local row id within this COA set.
                if (i > 0) {
                    buf.append(" union all ");
                }
                buf.append("select id, " + natureDtos.get(i).getId() + " as accNatureId ");
                buf.append("from accnatureconfigt ");
                buf.append("where code = '" + natureDtos.get(i).getCode().replace("\\", "\\\\").replace("'", "''") + "'");
                buf.append(" and hId = " + coaSetTable.getLong(1, "id"));
            }
            SqlTable natureTable = CawDs.getResult(buf.toString());
            if (natureTable == null || natureTable.size() == 0) {
                acreptemt.clear();
                continue;
            }
            for (int i = 1; i <= acreptemt.size(); i++) {
                int k = MacSqlTableLib.seek(natureTable, new String[]{"accNatureId"}, acreptemt, i);
                // 0 or less means the exported nature has no local match; this row is zeroed and
                // the remaining rows are still mapped.
                if (k <= 0) {
                    acreptemt.setValue(i, "accNatureId", 0l);
                    continue;
                }
                acreptemt.setValue(i, "accNatureId", natureTable.getValue(k, "id"));
                for (int j = 1; j <= acreptemudf.size(); j++) {
                    String formula = acreptemudf.getValueStr(j, "formula");
                    // The brackets are regex-escaped since replaceAll takes a pattern; e.g.
                    // exported nature 12 mapped to local 40 turns "[accNature12]" into
                    // "[accNature40]" in every UDF formula.
                    String orgNat = "\\[accNature" + natureTable.getValue(k, "accNatureId") + "\\]";
                    String newNat = "\\[accNature\u0001" + natureTable.getValue(k, "id") + "\\]";
                    acreptemudf.setValue(j, "formula", formula.replaceAll(orgNat, newNat));
                }
            }
            // Rewritten references carry a marker so later natures do not match them again.
            for (int j = 1; j <= acreptemudf.size(); j++) {
                String formula = acreptemudf.getValueStr(j, "formula");
                acreptemudf.setValue(j, "formula", formula.replace("[accNature\u0001", "[accNature"));
            }
        }
    }
}
