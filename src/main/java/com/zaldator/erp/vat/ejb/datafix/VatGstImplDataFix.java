/*
 * Gives every business entity that uses VAT three default tax codes and default tax settings,
 * within a five-minute time limit. For each befile row with useVat set, codes named DEF_NA_,
 * DEF_SUP_ and DEF_PUR_ plus the beId are looked up through an index on taxcode.code, updated if
 * found and created if not. The befile's betaxsetting is then replaced with one open-ended row.
 * Afterwards updateModuleTaxSetting gives series and ven records that have no tax setting rows a
 * setting that uses the supply or purchase code. The count field totals saved entities across all
 * methods, and the run field turns false when the deadline passes, making run() return -1.
 */
package com.zaldator.erp.vat.ejb.datafix;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.logging.CawLog;

import java.util.HashMap;
import java.util.Map;

public class VatGstImplDataFix extends DataFixAdapter {

    /**
     * Incremented once for every entity saved by run(), updateTaxCode, createTaxCode or
     * updateModuleTaxSetting.
     */
    private int count;
    /**
     * Deadline in epoch milliseconds, set at the start of run() and checked inside both row loops.
     */
    private long end;
    /**
     * Set true at the start of run(); updateModuleTaxSetting sets it false when it stops at the
     * deadline, which makes run() return -1 instead of the count.
     */
    private boolean run;

    public VatGstImplDataFix() {
        count = 0;
        end = 0;
        run = false;
    }

    @Override
    public int run() {
        this.run = true;
        // 300000 ms is five minutes from the moment run() starts.
        this.end = System.currentTimeMillis() + 300000;
        // Remembers whether a user had to be supplied, so that only a user set here is cleared
        // again; createTaxCode reads the current user's uid for createUid and lastModifyUid.
        boolean emptyUser = CawContext.getUser() == null || CawContext.getUser().getUid() == 0;
        if (emptyUser) {
            CawContext.setUser(CawGlobal.getSysUser());
        }

        StringBuilder sb = new StringBuilder();
        sb.append("select id, beId, useVat, defVatPer, requireTaxCode from befile where id != 0;");
        SqlTable befile = CawDs.getResult(sb.toString());

        SqlEntityEAOLocal entityEao = null;
        try {
            entityEao = JNDILocator.getInstance().lookupEJB(SqlEntityEAO.class, SqlEntityEAOLocal.class);
        } catch (Exception e) {
            // A lookup failure is only logged, and entityEao stays null.
            CawLog.error(e);
        }

        sb = new StringBuilder();
        sb.append("select * from taxcode where id != 0;");
        SqlTable taxcode = CawDs.getResult(sb.toString());

        // Index keyed on each taxcode row's code, so seek(code) returns the matching taxcode row
        // number.
        TableStaticIndexAdapter taxCodeIndex = new TableStaticIndexAdapter(taxcode) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "code");
            }
        };
        // The index is built here, before any seek call in the loop below.
        taxCodeIndex.action();

        // All three ids are reset to 0 at the top of each VAT-using befile row, so an id from an
        // earlier entity is never reused.
        long idNa = 0, idSupply = 0, idPurchase = 0;
        String codeNa, codeSupply, codePurchase;
        // Keys join a prefix and the beId, for example idNa_7, idSupply_7 and idPurchase_7 for
        // beId 7; updateModuleTaxSetting reads them back by prefix.
        Map<String, Long> beTaxCodeMap = new HashMap<>();

        for (int row : befile) {
            // When the deadline passes, the user set above is cleared and -1 is returned; entities
            // already saved stay saved.
            if (System.currentTimeMillis() > end) {
                run = false;
                if (emptyUser) {
                    CawContext.clearUser();
                }
                return -1;
            }
            if (befile.getBoolean(row, "useVat")) {
                double defVatPer = befile.getDouble(row, "defVatPer");
                // For beId 7 the three codes are DEF_NA_7, DEF_SUP_7 and DEF_PUR_7.
                codeNa = "DEF_NA_" + befile.getLong(row, "beId");
                codeSupply = "DEF_SUP_" + befile.getLong(row, "beId");
                codePurchase = "DEF_PUR_" + befile.getLong(row, "beId");
                idNa = 0;
                idSupply = 0;
                idPurchase = 0;

                int seekRowNa = taxCodeIndex.seek(codeNa);
                // A seek result above 0 is treated as a found row, whose id is then passed to
                // updateTaxCode.
                if (seekRowNa > 0) {
                    idNa = updateTaxCode(befile.getLong(row, "beId"), taxcode.getLong(seekRowNa, "id"), defVatPer, "na", entityEao);
                } else {
                    idNa = createTaxCode(befile.getLong(row, "beId"), defVatPer, codeNa, "na", entityEao);
                }
                beTaxCodeMap.put("idNa_" + befile.getLong(row, "beId"), idNa);

                int seekRowSupply = taxCodeIndex.seek(codeSupply);
                if (seekRowSupply > 0) {
                    idSupply = updateTaxCode(befile.getLong(row, "beId"), taxcode.getLong(seekRowSupply, "id"), defVatPer, "supply", entityEao);
                } else {
                    idSupply = createTaxCode(befile.getLong(row, "beId"), defVatPer, codeSupply, "supply", entityEao);
                }
                beTaxCodeMap.put("idSupply_" + befile.getLong(row, "beId"), idSupply);

                int seekRowPurchase = taxCodeIndex.seek(codePurchase);
                if (seekRowPurchase > 0) {
                    idPurchase = updateTaxCode(befile.getLong(row, "beId"), taxcode.getLong(seekRowPurchase, "id"), defVatPer, "purchase", entityEao);
                } else {
                    idPurchase = createTaxCode(befile.getLong(row, "beId"), defVatPer, codePurchase, "purchase", entityEao);
                }
                beTaxCodeMap.put("idPurchase_" + befile.getLong(row, "beId"), idPurchase);

                // The befile entity is rewritten only when the NA code got a nonzero id from
                // saveEntity.
                if (idNa != 0) {
                    SeReadParam readParam = new SeReadParam("beFile");
                    readParam.setEntityId(befile.getLong(row, "id"));
                    SqlEntity entity = entityEao.loadEntity(readParam);
                    // A null i18nField is replaced with an empty JSON object, but only if the
                    // field exists in the main data.
                    if (entity.getMainData().isFieldExist("i18nField")
                            && entity.getMainData().getString(1, "i18nField") == null) {
                        entity.getMainData().setString(1, "i18nField", new JSONObject().toJSONString());
                    }
                    SqlTable betaxsetting = entity.getData("betaxsetting");
                    // Clearing and then adding one row replaces every existing betaxsetting row
                    // with a single row valid from 1980-01-01 to 9999-12-31.
                    betaxsetting.clear();
                    betaxsetting.addRow();
                    betaxsetting.setObject(1, "effDate", DateLib.createDate("1980-01-01", "00:00:00"));
                    betaxsetting.setObject(1, "expDate", DateLib.createDate("9999-12-31", "00:00:00"));
                    // requireTaxCode is read from the current row of befile.
                    if (befile.isFieldExist("requireTaxCode") && befile.getBoolean(row, "requireTaxCode")) {
                        // Both the supply and purchase tax code ids point to the NA code, not to
                        // the supply and purchase codes made above.
                        betaxsetting.setLong(1, "supTaxCodeId", idNa);
                        betaxsetting.setLong(1, "purTaxCodeId", idNa);
                    }
                    betaxsetting.setDouble(1, "supTaxRate", defVatPer);
                    betaxsetting.setDouble(1, "purTaxRate", defVatPer);
                    SeSaveParam saveParam = new SeSaveParam("beFile");
                    saveParam.setMenuCode("beFile");
                    saveParam.setSqlEntity(entity);
                    entityEao.saveEntity(saveParam);
                    count++;
                }
            }
        }

        // Series records get the supply code and have their taxNeed flag set; ven records get the
        // purchase code and have vatReg set.
        updateModuleTaxSetting("series", "series", "seriestaxsetting", "idSupply_", "taxNeed", befile, beTaxCodeMap, entityEao);

        updateModuleTaxSetting("ven", "ven", "ventaxsetting", "idPurchase_", "vatReg", befile, beTaxCodeMap, entityEao);

        if (emptyUser) {
            CawContext.clearUser();
        }

        // run is false here only if updateModuleTaxSetting stopped at the deadline.
        if (!run) return -1;
        return count;
    }

    /**
     * Loads the tax code by id, sets its vatType, and replaces all of its taxcodet rows with one
     * open-ended row at defVatPer. Code and description are left unchanged. Returns the id
     * reported by saveEntity.
     */
    private long updateTaxCode(long beId, long taxCodeId, double defVatPer, String vatType, SqlEntityEAOLocal entityEao) {
        SeReadParam readParam = new SeReadParam("taxCode");
        readParam.setEntityId(taxCodeId);
        SqlEntity entity = entityEao.loadEntity(readParam);

        entity.getMainData().setString(1, "vatType", vatType);

        SqlTable taxcodet = entity.getData("taxcodet");
        taxcodet.clear();
        taxcodet.addRow();
        taxcodet.setObject(1, "effDate", DateLib.createDate("1980-01-01", "00:00:00"));
        taxcodet.setObject(1, "expDate", DateLib.createDate("9999-12-31", "00:00:00"));
        taxcodet.setDouble(1, "taxRate", defVatPer);

        SeSaveParam saveParam = new SeSaveParam("taxCode");
        saveParam.setMenuCode("taxCode");
        saveParam.setSqlEntity(entity);
        count++;
        return entityEao.saveEntity(saveParam);
    }

    /**
     * Builds a new taxCode entity whose code and description are both defCode, with taxType na and
     * status Y. Its creation and modification fields use the current time and the current user's
     * uid, so a user must already be set, which run() ensures. It adds one open-ended taxcodet row
     * at defVatPer and returns the id from saveEntity.
     */
    private long createTaxCode(long beId, double defVatPer, String defCode, String vatType, SqlEntityEAOLocal entityEao) {
        /* create new tax code */
        SeCreateParam param = new SeCreateParam("taxCode");
        param.setMenuCode("taxCode");
        SqlEntity entity = entityEao.newEntity(param);
        entity.getMainData().addRow();
        entity.getMainData().setString(1, "code", defCode);
        entity.getMainData().setString(1, "desc", defCode);
        entity.getMainData().setString(1, "vatType", vatType);
        entity.getMainData().setString(1, "taxType", "na");
        entity.getMainData().setString(1, "status", "Y");
        entity.getMainData().setValue(1, "createDate", DateLib.getCurTime());
        entity.getMainData().setValue(1, "createUid", CawContext.getUser().getUid());
        entity.getMainData().setValue(1, "lastModifyDate", DateLib.getCurTime());
        entity.getMainData().setValue(1, "lastModifyUid", CawContext.getUser().getUid());
        entity.getMainData().setValue(1, "statusModifyDate", DateLib.getCurTime());
        entity.getMainData().setString(1, "i18nField", new JSONObject().toJSONString());

        SqlTable taxcodet = entity.getData("taxcodet");
        taxcodet.addRow();
        taxcodet.setObject(1, "effDate", DateLib.createDate("1980-01-01", "00:00:00"));
        taxcodet.setObject(1, "expDate", DateLib.createDate("9999-12-31", "00:00:00"));
        taxcodet.setDouble(1, "taxRate", defVatPer);

        SeSaveParam saveParam = new SeSaveParam("taxCode");
        saveParam.setMenuCode("taxCode");
        saveParam.setSqlEntity(entity);
        count++;
        return entityEao.saveEntity(saveParam);
    }

    /**
     * Gives each record of mainTableName that has no rows in taxSettingName a tax setting, using
     * the ids in beTaxCodeMap under mapKeyPrefix. When the module is separated by business entity,
     * each record gets one row for its own beId. Otherwise each record gets one row for every
     * VAT-using business entity, tagged with vatBeId. In both cases the taxReqFieldName flag is
     * set true.
     */
    private void updateModuleTaxSetting(String moduleName, String mainTableName, String taxSettingName,
                                        String mapKeyPrefix, String taxReqFieldName, SqlTable befile, Map<String, Long> beTaxCodeMap,
                                        SqlEntityEAOLocal entityEao) {
        if (VatUtil.isBESeparate(moduleName)) {
            for (int row : befile) {
                // In this branch the deadline is checked once per befile row; setting run to false
                // makes run() return -1.
                if (System.currentTimeMillis() > end) {
                    run = false;
                    return;
                }
                if (befile.getBoolean(row, "useVat")) {
                    double defVatPer = befile.getDouble(row, "defVatPer");
                    // 0 when no code was saved for this beId under the given prefix, and such rows
                    // are skipped.
                    long idFound = beTaxCodeMap.getOrDefault(mapKeyPrefix + befile.getLong(row, "beId"), 0L);
                    if (idFound != 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("select a.id from " + mainTableName + " a");
                        sb.append(" where a.id != 0 and a.beId = " + befile.getLong(row, "beId"));
                        // The NOT EXISTS join on hId limits the work to records with no tax
                        // setting rows, so records handled in an earlier run are not loaded again.
                        sb.append(" and not exists(select 1 from " + taxSettingName + " b where a.id = b.hId)");
                        sb.append(";");

                        SqlTable foundRec = CawDs.getResult(sb.toString());
                        if (foundRec == null || foundRec.size() <= 0) {
                            continue;
                        }

                        for (int foundRow : foundRec) {
                            SeReadParam readParam = new SeReadParam(moduleName);
                            readParam.setEntityId(foundRec.getLong(foundRow, "id"));
                            SqlEntity entity = entityEao.loadEntity(readParam);
                            entity.getMainData().setBoolean(1, taxReqFieldName, true);

                            SqlTable taxsetting = entity.getData(taxSettingName);
                            taxsetting.clear();
                            taxsetting.addRow();
                            taxsetting.setObject(1, "effDate", DateLib.createDate("1980-01-01", "00:00:00"));
                            taxsetting.setObject(1, "expDate", DateLib.createDate("9999-12-31", "00:00:00"));
                            // The tax code id is filled only when this befile row requires a tax
                            // code; the rate is always set.
                            if (befile.isFieldExist("requireTaxCode") && befile.getBoolean(row, "requireTaxCode")) {
                                taxsetting.setLong(1, "taxCodeId", idFound);
                            }
                            taxsetting.setDouble(1, "taxRate", defVatPer);
                            // condFormula, where the column exists, gets an "and" formula with no
                            // criteria.
                            if (taxsetting.isFieldExist("condFormula")) {
                                taxsetting.setString(1, "condFormula", "{\"mode\":\"and\",\"criterias\":[]}");
                            }

                            SeSaveParam saveParam = new SeSaveParam(moduleName);
                            saveParam.setMenuCode(moduleName);
                            saveParam.setSqlEntity(entity);
                            entityEao.saveEntity(saveParam);
                            count++;
                        }
                    }
                }
            }
        } else {
            // Without per-entity separation the query is not filtered by beId, so all records of
            // the module lacking tax settings are selected once.
            StringBuilder sb = new StringBuilder();
            sb.append("select a.id from " + mainTableName + " a");
            sb.append(" where a.id != 0");
            sb.append(" and not exists(select 1 from " + taxSettingName + " b where a.id = b.hId)");
            sb.append(";");

            SqlTable foundRec = CawDs.getResult(sb.toString());
            if (foundRec == null || foundRec.size() <= 0) {
                return;
            }

            for (int recRow : foundRec) {
                // Here the deadline is checked once per selected record, not per befile row.
                if (System.currentTimeMillis() > end) {
                    run = false;
                    return;
                }
                SeReadParam readParam = new SeReadParam(moduleName);
                readParam.setEntityId(foundRec.getLong(recRow, "id"));
                SqlEntity entity = entityEao.loadEntity(readParam);
                entity.getMainData().setBoolean(1, taxReqFieldName, true);

                SqlTable taxsetting = entity.getData(taxSettingName);
                taxsetting.clear();

                int rec;
                // One row is added for each befile row that uses VAT and has a mapped code; for
                // example, three such entities give each record three rows with different vatBeId
                // values.
                for (int befRow : befile) {
                    if (befile.getBoolean(befRow, "useVat")) {
                        double defVatPer = befile.getDouble(befRow, "defVatPer");
                        long idFound = beTaxCodeMap.getOrDefault(mapKeyPrefix + befile.getLong(befRow, "beId"), 0L);
                        if (idFound != 0) {
                            rec = taxsetting.addRow();
                            taxsetting.setLong(rec, "vatBeId", befile.getLong(befRow, "beId"));
                            taxsetting.setObject(rec, "effDate", DateLib.createDate("1980-01-01", "00:00:00"));
                            taxsetting.setObject(rec, "expDate", DateLib.createDate("9999-12-31", "00:00:00"));
                            if (befile.isFieldExist("requireTaxCode") && befile.getBoolean(befRow, "requireTaxCode")) {
                                taxsetting.setLong(rec, "taxCodeId", idFound);
                            }
                            taxsetting.setDouble(rec, "taxRate", defVatPer);
                            if (taxsetting.isFieldExist("condFormula")) {
                                taxsetting.setString(rec, "condFormula", "{\"mode\":\"and\",\"criterias\":[]}");
                            }
                        }
                    }
                }

                // The record is saved with its flag set true even when no befile row qualified and
                // the setting table stays empty.
                SeSaveParam saveParam = new SeSaveParam(moduleName);
                saveParam.setMenuCode(moduleName);
                saveParam.setSqlEntity(entity);
                entityEao.saveEntity(saveParam);
                count++;
            }
        }
    }
}
