/*
 * Prepares the VAT caches and option lists when the ERP server context starts. The footer types
 * and VAT variables held in their config caches are appended as options to the patterns
 * vatFormulaFooterType and vatVariable, which are then stored in patternCache. Each business
 * entity, a dept row with beDept = 1, gets its own map of formulas. That map starts as a copy of
 * the defaults and is then overlaid with the enabled flag, formula text, group and priority saved
 * in vatformula. initVatDefLabelMess adds the default VAT label message, with one column per
 * configured language, when the code has no mymess row yet.
 */
package com.zaldator.erp.vat.ejb.eao.bean;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.general.MessLocal;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.interfaces.ErpServerInitialized;
import com.zaldator.erp.vat.share.meta.vatConfig.VatFType;
import com.zaldator.erp.vat.share.meta.vatConfig.VatFormula;
import com.zaldator.erp.vat.share.meta.vatConfig.VatVar;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import net.sf.ehcache.Ehcache;

public class VatInitialized implements ErpServerInitialized {

    private final String vatDefLabelMessCode = "ce01_vat.vatDefLabel";

    /**
     * initCache has to run before loadBeDefFormula, which stores maps in the per-business-entity
     * formula cache that initCache creates.
     */
    public void contextInitialized() {
        initCache();
        loadVatFooterType();
        loadVatVar();
        loadBeDefFormula();
    }

    private void initCache() {

        // The cache is created only when it is absent, so an existing cache and its entries are
        // kept.
        if (!CawCache.isCacheExist("vat_vatConfigBeFormula")) {
            CawCache.addSelfPopulatingCache("vat_vatConfigBeFormula", 1000L, 0L, false,
                    new CawCacheEntryFactory());
        }
    }

    private void loadVatFooterType() {

        if (CawCache.isCacheExist("vat_vatConfigFType")) {
            Ehcache cache = CawCache.getCache("vat_vatConfigFType");

            if (cache != null) {

                OptionsPattern pattern = (OptionsPattern) CawGlobal.getPattern("vatFormulaFooterType");

                if (pattern != null) {

                    // Entries with an empty code are skipped. Each remaining entry adds an option
                    // labelled with its message code and valued by its code, after the items the
                    // pattern already holds.
                    for (Object obKey : cache.getKeys()) {
                        VatFType fType = (VatFType) CawCache.getObject("vat_vatConfigFType", obKey.toString());

                        if (!StringLib.isEmpty(fType.getCode())) {
                            OptionItem opt = new OptionItem();
                            opt.setLabel(fType.getMessCode());
                            opt.setValue(fType.getCode());
                            pattern.getItems().add(opt);
                        }
                    }

                    // The pattern with its added options is stored again under its own name.
                    CawCache.putObject("patternCache", "vatFormulaFooterType", pattern);
                }
            }
        }
    }

    private void loadVatVar() {

        if (CawCache.isCacheExist("vat_vatConfigVar")) {

            Ehcache cache = CawCache.getCache("vat_vatConfigVar");

            if (cache != null) {

                OptionsPattern pattern = (OptionsPattern) CawGlobal.getPattern("vatVariable");

                if (pattern != null) {

                    for (Object obKey : cache.getKeys()) {
                        VatVar tempVar = (VatVar) CawCache.getObject("vat_vatConfigVar", obKey.toString());

                        if (!StringLib.isEmpty(tempVar.getCode())) {
                            OptionItem opt = new OptionItem();
                            opt.setLabel(tempVar.getMessCode());
                            // The option value here is the variable's value; the code is only used
                            // to skip empty entries.
                            opt.setValue(tempVar.getValue());
                            pattern.getItems().add(opt);
                        }
                    }

                    CawCache.putObject("patternCache", "vatVariable", pattern);
                }
            }
        }
    }

    private void loadBeDefFormula() {

        if (CawCache.isCacheExist("vat_vatConfigDefFormula")) {

            Ehcache cache = CawCache.getCache("vat_vatConfigDefFormula");

            if (cache != null) {

                // A LinkedHashMap keeps the defaults in the order of the cache's keys, and each
                // business entity's map copies that order.
                Map<String, VatFormula> defFormulaList = new LinkedHashMap();

                List<String> keys = cache.getKeys();

                for (String key : keys) {
                    VatFormula formula = (VatFormula) CawCache.getObject("vat_vatConfigDefFormula", key);

                    // Keys whose cached formula is null are left out.
                    if (formula != null) {

                        defFormulaList.put(key, formula);
                    }
                }

                SqlTable beTable = CawDs.getSqlResult("select * from dept where id !=0 and beDept = 1;");

                if (beTable != null && beTable.size() > 0) {

                    for (int i = 1; i <= beTable.size(); i++) {

                        long beId = beTable.getLong(i, "id");

                        Map<String, VatFormula> beFormulas = new LinkedHashMap();

                        // Each business entity gets its own map, but the VatFormula objects in it
                        // start out shared with the defaults. That is why saved values are applied
                        // to a copy below.
                        beFormulas.putAll(defFormulaList);

                        CawCache.putObject("vat_vatConfigBeFormula", beId, beFormulas);
                    }

                    SqlTable formulaTable = CawDs.getSqlResult("select * from vatformula where id !=0;");

                    if (formulaTable != null) {

                        for (int i = 1; i <= formulaTable.size(); i++) {

                            // Rows whose beId has no map, because it is not a business-entity
                            // dept, are skipped.
                            long beId = formulaTable.getLong(i, "beId");

                            Map<String, VatFormula> tempFormulas = (Map) CawCache.getObject("vat_vatConfigBeFormula", beId);

                            if (tempFormulas != null) {
                                String fType = formulaTable.getString(i, "footerType");
                                String sField = formulaTable.getString(i, "fieldChanged");
                                String eField = formulaTable.getString(i, "fieldRecal");
                                boolean enabled = formulaTable.getBoolean(i, "enabled");
                                String strFormula = formulaTable.getString(i, "formula");
                                int group = formulaTable.getInteger(i, "vatGroup");
                                int priority = formulaTable.getInteger(i, "vatPriority");

                                // The key joins footer type, changed field and recalculated field
                                // with ~^~. For example, type T, field qty and field amt give
                                // "T~^~qty~^~amt". A saved row whose key is not among the defaults
                                // is ignored.
                                String key = fType + "~^~" + sField + "~^~" + eField;

                                if (tempFormulas.containsKey(key)) {
                                    // The copy is changed so the default formula and the maps of
                                    // other business entities keep their own values.
                                    VatFormula vatFormula = tempFormulas.get(key).copy();
                                    vatFormula.setEnabled(enabled);
                                    vatFormula.setStrFormula(strFormula);
                                    vatFormula.setGroup(group);
                                    vatFormula.setPriority(priority);
                                    tempFormulas.put(key, vatFormula);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void initVatDefLabelMess() {

        // When no user or a uid of 0 is set, the system user is set for the insert and cleared
        // again at the end.
        boolean emptyUser = (CawContext.getUser() == null || CawContext.getUser().getUid() == 0L);

        if (emptyUser) {
            CawContext.setUser(CawGlobal.getSysUser());
        }

        StringBuilder sb = new StringBuilder();
        // The message row is inserted only when none with this code exists.
        sb.append("select 1 from mymess where code = 'ce01_vat.vatDefLabel';");

        SqlTable result = CawDs.getResult(sb.toString());

        if (result == null || result.size() == 0) {
            sb = new StringBuilder();
            // The language columns and the values below come from two loops over the same
            // collection, so each value lands in its language's column.
            sb.append("insert into mymess (`code`,`createDate`,`createUid`,`lastModifyDate`,`lastModifyUid`");
            for (MyMessLang lang : MessLib.getMessInfo().getLangs().values()) {
                sb.append(",`" + lang.getKey() + "`");
            }

            sb.append(") values (");
            // The create and modify columns both get the current time and the uid of the current
            // user.
            sb.append("'ce01_vat.vatDefLabel','" + DateFormatLib.date2Str(DateLib.getCurTime(), "yyyy-MM-dd HH:mm:ss") + "'," + CawContext.getUser().getUid());
            sb.append(",'" + DateFormatLib.date2Str(DateLib.getCurTime(), "yyyy-MM-dd HH:mm:ss") + "'," + CawContext.getUser().getUid());

            // The three system languages get fixed labels, and every other language gets empty
            // text.
            for (MyMessLang lang : MessLib.getMessInfo().getLangs().values()) {
                if (lang.getKey().equals(MessLib.sys_en)) {
                    sb.append(",'VAT'");
                } else if (lang.getKey().equals(MessLib.sys_cn)) {
                    sb.append(",N'增值税'");
                } else if (lang.getKey().equals(MessLib.sys_tw)) {
                    sb.append(",N'增值稅'");
                } else {
                    sb.append(",''");
                }
            }

            sb.append(")");

            // An insert failure is only printed; the lookup and renewal below still run.
            try {
                CawDs.runUpdate(sb.toString());
            } catch (SQLException e) {
                e.printStackTrace();
            }

            MessLocal messEJB = null;
            try {
                // The message bean is looked up by name and then asked to renew the new code.
                messEJB = JNDILocator.getInstance().lookupEJB("MessEJB", MessLocal.class);
            } catch (NamingException e) {
                CawLog.logException(e);
            }
            messEJB.renewalMess("ce01_vat.vatDefLabel");
        }
        // Clears the user only when this method set it, so a caller's user is left in place.
        if (emptyUser) {
            CawContext.clearUser();
        }
    }
}
