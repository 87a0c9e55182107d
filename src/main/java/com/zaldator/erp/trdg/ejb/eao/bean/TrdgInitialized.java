/*
 * Seeds and configures the trading module at server start. It prunes navigation menus according to
 * feature flags and registers caches. It inserts default availability types, quantity types with
 * their availability source rules, QC sampling plans and lot attribute labels, then re-attaches
 * report formats for inventory editors. contextInitialized runs these steps in a fixed order, and
 * afterInitialized later reloads trading caches and views through TradingCacheLib. Each seeding
 * step first queries for its rows and inserts only what is missing, so a restart leaves existing
 * data alone. SQLExceptions from saves are logged through CawLog and do not stop the remaining
 * steps.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawConfig;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.ErpServerInitialized;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacMenuUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.checker.AvailConfCheckerUtil;
import com.zaldator.erp.trdg.ejb.checker.TrdgUdfEditorChecker;
import com.zaldator.erp.trdg.ejb.cluster.TradingCacheLib;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.meta.origin.PriceDescOrigin;
import com.zaldator.erp.trdg.share.meta.originsetting.ModuleOrigin;
import com.zaldator.erp.trdg.share.meta.originsetting.OriginOption;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Ehcache;

/**
 * Hooks into the ERP server lifecycle through ErpServerInitialized. It holds no fields, so every
 * step works only on the database, the caches and the global menu tree.
 */
public class TrdgInitialized implements ErpServerInitialized {

    @Override
    public void contextInitialized() {
        // Menus are pruned first, from flags alone, before any cache or table work takes place.
        initFlag();
        initCache();
        // createAvailType must run before createQcAvailType, because the QC step looks up the
        // ETA_PO, VSN, ETD_SO and CSN quantity types that createAvailType inserts on an empty
        // database.
        createAvailType();
        // The QC plan and QC types are seeded only when flag p or q is on. These are the same
        // flags whose absence makes initFlag remove the QC menus.
        if (SFUtil.isFlagEnable("p") || SFUtil.isFlagEnable("q")) {
            createQcPlan();
            createQcAvailType();
        }
        // Label seeding and report format restore depend on none of the steps above except the
        // registered caches and database access.
        initLotnoAttrLabel();
        restoreTrdgUdfEditorReportFormat();
    }

    @Override
    public void afterInitialized() {
        // The cache and view reloads sit in this separate hook, apart from the seeding done in
        // contextInitialized, and they read the rows seeded there.
        initTradeConfig();
    }

    /**
     * Registers each named self-populating cache only when no cache of that name exists, all with
     * the same arguments, so a repeat call neither replaces nor empties a cache. It then completes
     * the options held in the price and description origin caches with defaults from the
     * trdg_pricedescOrigin cache.
     */
    private void initCache() {
        // Every block below follows the same check-then-add pattern. A new cache name needs its
        // own block, or it will not be registered at all.
        if (!CawCache.isCacheExist("trdg_tradingSetting")) {
            CawCache.addSelfPopulatingCache("trdg_tradingSetting", 1000, 0, false,
                    new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_viewSetting")) {
            CawCache.addSelfPopulatingCache("erp_viewSetting", 1000, 0, false,
                    new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("trdg_lotnoFormat")) {
            CawCache.addSelfPopulatingCache("trdg_lotnoFormat", 1000, 0, false,
                    new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("trdg_lotnoConf")) {
            CawCache.addSelfPopulatingCache("trdg_lotnoConf", 1000, 0, false,
                    new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("trdg_mainLotnoConf")) {
            CawCache.addSelfPopulatingCache("trdg_mainLotnoConf", 1000, 0, false,
                    new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("trdg_lotnoLookupAttr")) {
            CawCache.addSelfPopulatingCache("trdg_lotnoLookupAttr", 1000, 0, false,
                    new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("trdg_stkConf")) {
            CawCache.addSelfPopulatingCache("trdg_stkConf", 1000, 0, false,
                    new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_availType")) {
            CawCache.addSelfPopulatingCache("erp_availType", 1000, 0, false,
                    new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_qtyType")) {
            CawCache.addSelfPopulatingCache("erp_qtyType", 1000, 0, false,
                    new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_availConf")) {
            CawCache.addSelfPopulatingCache("erp_availConf", 1000, 0, false,
                    new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_availSource")) {
            CawCache.addSelfPopulatingCache("erp_availSource", 1000, 0, false,
                    new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_availView")) {
            CawCache.addSelfPopulatingCache("erp_availView", 1000, 0, false,
                    new CawCacheEntryFactory());
        }

        // Both origin caches share one loop. The cache name decides below whether the price or the
        // description class and method are copied.
        String[] originName = new String[]{"trdg_priceOrigin", "trdg_descOrigin"};

        for (String name : originName) {
            // A cache that is not registered yields null and is skipped. Neither origin cache is
            // among those created above, so this loop acts only if they were registered elsewhere.
            Ehcache cache = CawCache.getCache(name);
            if (cache != null) {
                List keys = cache.getKeys();
                for (Object key : keys) {
                    // Each key's value is read as a ModuleOrigin, and each of its options is
                    // completed below.
                    ModuleOrigin origin = (ModuleOrigin) CawCache.getObject(name, (Serializable) key);

                    for (OriginOption option : origin.getOptions().values()) {
                        // The option's origin code is the key into trdg_pricedescOrigin. When no
                        // entry exists, object is null and all three defaults below are skipped,
                        // leaving the option as it was loaded.
                        PriceDescOrigin object = (PriceDescOrigin) CawCache.getObject("trdg_pricedescOrigin", option.getOrigin());
                        // If origin exist , set option
                        if (StringLib.isEmpty(option.getLabel())
                                && object != null) {
                            // Only blank fields are filled, so a label, class or method already
                            // present on the option takes precedence over the default.
                            option.setLabel(object.getMess());
                        }
                        // when ejbclass is not load, use original class.
                        if (StringLib.isEmpty(option.getEjbClass())
                                && object != null) {
                            // For the price origin cache the price class is copied, and for the
                            // description origin cache the description class. The method below
                            // follows the same choice.
                            option.setEjbClass(name == "trdg_priceOrigin" ? object.getPriceClass() : object.getDescClass());
                        }
                        // when ejbMethod is not load, use original method.
                        if (StringLib.isEmpty(option.getEjbMethod())
                                && object != null) {
                            option.setEjbMethod(name == "trdg_priceOrigin" ? object.getPriceMethod() : object.getDescMethod());
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads trading caches and views in a fixed sequence. Flow source and trading setting come
     * first, then the reference view, stock, availability and lot number configuration.
     * loadOriginSetting runs after those reloads and before the lot lookup attributes and the
     * lookup view are refreshed.
     */
    private void initTradeConfig() {
        TradingCacheLib.reInitFlowSource(0);
        TradingCacheLib.reInitTradingSetting(0);

        TradingCacheLib.updateRefView();
        // Stock, availability and lot configuration reloads all take the same 0 argument as the
        // flow source and trading setting reloads above.
        TradingCacheLib.reInitStockConf(0);
        TradingCacheLib.reInitAvailConf(0);
        TradingCacheLib.reInitLotnoConf(0);
        TradeUtil.loadOriginSetting();
        TradingCacheLib.reInitLotnoLookupAttr(0);
        TradingCacheLib.updateLookupView();

        // Ensures the stockmovement row with id 0 exists before the availability stock view is
        // rebuilt.
        initTrdgData();
        // When the caw.ap.skip.sycnDB config converts to true, the availability stock view is not
        // rebuilt. Every other step in this method still runs.
        if (!ConvertLib.toBoolean(CawConfig.getConfig("caw.ap.skip.sycnDB"))) {
            AvailConfCheckerUtil.upAvailstockView();
        }

        // Origin patterns are processed twice, once with true and once with false, and only then
        // are pattern decimals updated.
        TradingCacheLib.processOriginPattern(true);
        TradingCacheLib.processOriginPattern(false);

        TradingCacheLib.updatePatternDecimal();
    }

    /**
     * Create available type and system use qty type, and availsourceconf.
     */
    private void createAvailType() {
        // One SqlTableCurdEAO and one empty mymess table are handed on to prepareAvailSource. That
        // method collects the quantity types' message rows in the table and saves them in one
        // batch.
        SqlTableCurdEAO stEAO = new SqlTableCurdEAO();
        SqlTable myMess = stEAO.getEmptyTable("mymess");

        // Seeds the AVAIL availability type only when no availtype row with that code exists. An
        // existing row, whatever its other fields, blocks the insert.
        SqlTable availType = CawDs.getSqlResult("select * from availtype where code in ('AVAIL')");
        if (availType == null || availType.size() == 0) {
            // Maps the type code to the message key whose translations fill desc and i18nField.
            // The mymess code is derived as ce01_trdg.availType_ plus the type code, for example
            // ce01_trdg.availType_AVAIL.
            Map<String, String> availMap = new HashMap<>();
            availMap.put("AVAIL", "ce01_core.avail");

            for (String key : availMap.keySet()) {
                String code = "ce01_trdg.availType_" + key;
                String en = CawGlobal.getMess("en", availMap.get(key));
                String zh_TW = CawGlobal.getMess("zh-TW", availMap.get(key));
                String zh_CN = CawGlobal.getMess("zh-CN", availMap.get(key));
                // i18nField is a JSON string built by concatenation. With English X, Simplified Y
                // and Traditional Z it becomes {"desc_en": "X", "desc_zh-CN": "Y", "desc_zh-TW":
                // "Z"}.
                String i18nField = "{" + "\"desc_en\": \"" + en
                        + "\", \"desc_zh-CN\": \"" + zh_CN
                        + "\", \"desc_zh-TW\": \"" + zh_TW + "\"}";

                // The query result is reused as a one-row insert buffer. Clearing it before addRow
                // means each save writes only the current type, and the returned row index
                // addresses every setValue.
                availType.clear();
                int i = availType.addRow();
                availType.setValue(i, "code", key);
                availType.setValue(i, "desc", en);
                availType.setValue(i, "i18nField", i18nField);
                availType.setValue(i, "sysUse", 1);

                // Only these four fields are written. Any other availtype column is left to the
                // database or the EAO.
                List<String> availTypeFields = ListLib.newList();
                availTypeFields.add("code");
                availTypeFields.add("desc");
                availTypeFields.add("i18nField");
                availTypeFields.add("sysUse");

                StUpdateParam param = new StUpdateParam();
                param.setTableName("availtype");
                param.setData(availType);
                param.setFields(availTypeFields);
                // id stays 0 when save throws, and the message row below is then skipped.
                Long id = 0L;
                try {
                    id = stEAO.save(param);
                } catch (SQLException e) {
                    CawLog.logException(e);
                }
                if (id != 0L) {
                    myMess.addRow();
                    // Rows are 1-based, so after addRow the new row sits at index size().
                    myMess.setValue(myMess.size(), "code", code);
                    myMess.setValue(myMess.size(), "en", en);
                    myMess.setValue(myMess.size(), "zh-TW", zh_TW);
                    myMess.setValue(myMess.size(), "zh-CN", zh_CN);
                }
            }
        }

        // Three statements run in one call and come back as three tables, in order. The first
        // holds the existing standard quantity types. The second is an empty availsourceconf
        // table, since 1=2 matches nothing, which only supplies the column layout. The third holds
        // the highest iRev among the quantity types.
        StringBuilder sb = new StringBuilder();
        sb.append("select * from qtytype where code in ('ETA_PO', 'VSN', 'ETD_SO', 'CSN', 'STK')");
        sb.append(";");
        sb.append("select * from availsourceconf where 1=2");
        sb.append(";");
        sb.append("select max(iRev) iRev from qtytype where id != 0");

        List<SqlTable> results = CawDs.getSqlResults(sb.toString());
        // A null list or any result count other than three skips quantity type seeding entirely.
        if (results != null && results.size() == 3) {
            SqlTable qtyType = results.get(0);
            SqlTable availSourceConf = results.get(1);

            int iRev = 0;
            SqlTable rev = results.get(2);
            // iRev stays 0 unless the max query returns exactly one row. Otherwise that highest
            // revision is stamped on each new type.
            if (rev != null && rev.size() == 1) {
                iRev = ConvertLib.toInteger(rev.getValue(1, "iRev"));
            }

            // Seeding happens only when none of the five codes exist. If even one is present
            // nothing is added, so a partly seeded set is not completed here.
            if (qtyType != null && qtyType.size() == 0) {
                // Each code maps to the message key for its description. HashMap iteration order
                // is not defined, so the order in which types are inserted, and therefore their
                // ids, can differ between runs.
                Map<String, String> qtyMap = new HashMap<>();
                qtyMap.put("ETA_PO", "ce01_trdg.poCom");
                qtyMap.put("VSN", "ce01_trdg.vendorCom");
                qtyMap.put("ETD_SO", "ce01_trdg.soSc");
                qtyMap.put("CSN", "ce01_trdg.customerSc");
                qtyMap.put("STK", "ce01_trdg.qtyPhy");

                // isQc false routes each new type to prepareSourceData, and the empty
                // availsourceconf template collects their rules.
                prepareAvailSource(false, iRev, qtyMap, qtyType, myMess, availSourceConf, stEAO);
            }
        }
    }

    /**
     * Adds QC availability rules for the four base quantity types, then seeds the two QC quantity
     * types with their own rules. All source rows are appended to one availsourceconf template
     * table.
     */
    private void createQcAvailType() {
        SqlTableCurdEAO stEAO = new SqlTableCurdEAO();
        SqlTable myMess = stEAO.getEmptyTable("mymess");
        // An empty table with the availsourceconf columns. Each of the four lookups below may add
        // rows to it.
        SqlTable availSourceConf = CawDs.getSqlResult("select * from availsourceconf where 1=2");

        // ETA_PO
        StringBuilder sb = new StringBuilder();
        sb.append(" select id from qtytype a where a.code in ('ETA_PO')");
        // The not exists filter returns the type's id only while it has no availsourceconf row
        // with module qc, so a rerun does not add QC rules twice. The size check also skips a code
        // that is absent from qtytype.
        sb.append("  and not exists(select 1 from availsourceconf b where a.id = b.qtyTypeId and b.module in  ('qc')) ");
        SqlTable ETA_PO = CawDs.getSqlResult(sb.toString());
        if (ETA_PO != null && ETA_PO.size() == 1) {
            // ETA_PO gets two qc rows, one for the normal flow and one for re-delivery; see
            // prepareQcSourceData.
            prepareQcSourceData(ETA_PO.getLong(1, "id"), "ETA_PO", availSourceConf);
        }

        // VSN
        sb = new StringBuilder();
        sb.append(" select id from qtytype a where a.code in ('VSN')");
        sb.append("  and not exists(select 1 from availsourceconf b where a.id = b.qtyTypeId and b.module in  ('qc')) ");
        SqlTable VSN = CawDs.getSqlResult(sb.toString());
        // VSN gets a single qc rule whose qct lines must come from asi.
        if (VSN != null && VSN.size() == 1) {
            prepareQcSourceData(VSN.getLong(1, "id"), "VSN", availSourceConf);
        }

        // ETD_SO
        sb = new StringBuilder();
        sb.append(" select id from qtytype a where a.code in ('ETD_SO')");
        sb.append("  and not exists(select 1 from availsourceconf b where a.id = b.qtyTypeId and b.module in  ('qc')) ");
        SqlTable ETD_SO = CawDs.getSqlResult(sb.toString());
        if (ETD_SO != null && ETD_SO.size() == 1) {
            // ETD_SO mirrors ETA_PO on the sales side, with a normal and a re-delivery row sourced
            // from oldso.
            prepareQcSourceData(ETD_SO.getLong(1, "id"), "ETD_SO", availSourceConf);
        }

        // CSN
        sb = new StringBuilder();
        sb.append(" select id from qtytype a where a.code in ('CSN')");
        sb.append("  and not exists(select 1 from availsourceconf b where a.id = b.qtyTypeId and b.module in  ('qc')) ");
        SqlTable CSN = CawDs.getSqlResult(sb.toString());
        if (CSN != null && CSN.size() == 1) {
            // CSN gets a single qc rule whose qct lines must come from aso.
            prepareQcSourceData(CSN.getLong(1, "id"), "CSN", availSourceConf);
        }

        // The QC types are seeded only when neither QC_SO&CSN nor QC_PO&VSN exists. The rows
        // queued above for the four base types are written by the save at the end of
        // prepareAvailSource, which only this branch reaches.
        sb = new StringBuilder();
        sb.append("select * from qtytype where code in ('QC_SO&CSN','QC_PO&VSN')");
        sb.append(";");
        sb.append("select max(iRev) iRev from qtytype where id != 0");

        List<SqlTable> results = CawDs.getSqlResults(sb.toString());
        // Two tables are expected: the existing QC types and the highest iRev.
        if (results != null && results.size() == 2) {
            SqlTable qtyType = results.get(0);

            int iRev = 0;
            SqlTable rev = results.get(1);
            if (rev != null && rev.size() == 1) {
                iRev = ConvertLib.toInteger(rev.getValue(1, "iRev"));
            }

            if (qtyType != null && qtyType.size() == 0) {
                Map<String, String> qtyMap = new HashMap<>();
                qtyMap.put("QC_SO&CSN", "ce01_trdg.qcSalesQty");
                qtyMap.put("QC_PO&VSN", "ce01_trdg.qcPurchaseQty");

                // isQc true makes each new QC type get its module rules from prepareQcSourceData.
                prepareAvailSource(true, iRev, qtyMap, qtyType, myMess, availSourceConf, stEAO);
            }
        }

    }

    /**
     * Inserts one qtytype row per map entry, followed by that type's message row and its
     * availsourceconf rows. It then saves the collected messages and source rows in two batches.
     * isQc selects prepareQcSourceData over prepareSourceData for the per-type rules. qtyType is
     * the caller's query result, cleared and reused as a one-row buffer for each save.
     */
    private void prepareAvailSource(boolean isQc, int iRev, Map<String, String> qtyMap,
                                    SqlTable qtyType, SqlTable myMess,
                                    SqlTable availSourceConf, SqlTableCurdEAO stEAO) {

        for (String key : qtyMap.keySet()) {
            // The message code for the new type; for example, STK gives ce01_trdg.qtyType_STK. The
            // three translations all come from the map's message key.
            String code = "ce01_trdg.qtyType_" + key;
            String en = CawGlobal.getMess("en", qtyMap.get(key));
            String zh_TW = CawGlobal.getMess("zh-TW", qtyMap.get(key));
            String zh_CN = CawGlobal.getMess("zh-CN", qtyMap.get(key));

            String i18nField = "{" + "\"desc_en\": \"" + en
                    + "\", \"desc_zh-CN\": \"" + zh_CN
                    + "\", \"desc_zh-TW\": \"" + zh_TW + "\"}";

            // Clearing the table makes each save insert only the current type rather than every
            // row added so far.
            qtyType.clear();
            int i = qtyType.addRow();
            qtyType.setValue(i, "code", key);
            qtyType.setValue(i, "desc", en);
            qtyType.setValue(i, "iRev", iRev);
            qtyType.setValue(i, "i18nField", i18nField);
            qtyType.setValue(i, "sysUse", 1);
            // Every type seeded here is marked as both system use and standard.
            qtyType.setValue(i, "isStandard", 1);
            // Only STK gets depLocType and depLoc set to all. The other types still list both
            // fields below, so whatever the fresh row holds for them is written.
            if (key.equals("STK")) {
                qtyType.setValue(i, "depLocType", "all");
                qtyType.setValue(i, "depLoc", "all");
            }

            List<String> qtyTypeFields = ListLib.newList();
            qtyTypeFields.add("code");
            qtyTypeFields.add("desc");
            qtyTypeFields.add("iRev");
            qtyTypeFields.add("i18nField");
            qtyTypeFields.add("sysUse");
            qtyTypeFields.add("isStandard");
            //深度地點類型和深度地點
            qtyTypeFields.add("depLocType");
            qtyTypeFields.add("depLoc");

            // The field list limits the insert to these eight columns. footerKey is not among them
            // and is set by the update after the save.
            StUpdateParam param = new StUpdateParam();
            param.setTableName("qtytype");
            param.setData(qtyType);
            param.setFields(qtyTypeFields);
            Long id = 0L;
            try {
                id = stEAO.save(param);
                // After the insert, footerKey is set to the new id left-padded with spaces to six
                // characters; for example, id 42 becomes four spaces followed by 42. The source
                // rows use StringLib.padl with the same width, so both tables carry the same key.
                CawDs.getSqlResult("update qtytype set footerKey = lpad(id, 6, ' ') where id = " + id);
            } catch (SQLException e) {
                CawLog.logException(e);
            }
            // Only a saved type gets a message row and source rules, so a failed insert leaves no
            // rules pointing at id 0.
            if (id != 0L) {
                myMess.addRow();
                myMess.setValue(myMess.size(), "code", code);
                myMess.setValue(myMess.size(), "en", en);
                myMess.setValue(myMess.size(), "zh-TW", zh_TW);
                myMess.setValue(myMess.size(), "zh-CN", zh_CN);

                if (isQc) {
                    // Rules are appended to availSourceConf here but are written only by
                    // saveAvailSourceConfTable after the loop.
                    prepareQcSourceData(id, key, availSourceConf);
                } else {
                    prepareSourceData(id, key, availSourceConf);
                }

            }
        }
        // Messages are saved in one batch with no field list, unlike the other saves in this
        // method.
        if (myMess.size() > 0) {
            StUpdateParam param = new StUpdateParam();
            param.setTableName("mymess");
            param.setData(myMess);

            try {
                stEAO.save(param);
            } catch (SQLException e) {
                CawLog.logException(e);
            }
        }

        // Runs whether or not any type was saved, and also writes any rows the caller added to
        // availSourceConf before this call.
        saveAvailSourceConfTable(availSourceConf, stEAO);
    }

    /**
     * Writes the accumulated source rows in one save, limited to the listed columns. A null or
     * empty table does nothing.
     */
    private void saveAvailSourceConfTable(SqlTable availSourceConf,
                                          SqlTableCurdEAO stEAO) {
        if (availSourceConf != null && availSourceConf.size() > 0) {
            List<String> fields = ListLib.newList();
            fields.add("qtyTypeId");
            fields.add("module");
            fields.add("availEffType");
            fields.add("effDate");
            fields.add("expDate");
            fields.add("condFormula");
            fields.add("isSourceTran");
            fields.add("dateTableName");
            fields.add("dateFieldName");
            fields.add("footerTableName");
            fields.add("proFieldName");
            fields.add("unitFieldName");
            fields.add("qtyFieldName");
            fields.add("lotFieldName");
            fields.add("dualQtyFieldName");
            fields.add("dualUnitFieldName");
            fields.add("dDateFieldName");
            fields.add("pproFieldName");
            fields.add("sourceTypeFieldName");
            fields.add("sourceTranFieldName");
            fields.add("sourceLotFieldName");
            fields.add("footerKey");

            StUpdateParam param = new StUpdateParam();
            param.setTableName("availsourceconf");
            param.setData(availSourceConf);
            param.setFields(fields);

            try {
                stEAO.save(param);
            } catch (SQLException e) {
                CawLog.logException(e);
            }
        }
    }

    /**
     * Ensures a mymess label exists for each lot number attribute slot (text, date, number and
     * lookup) for counts 1 through TradeStaticVar.numLotnoAttr. Labels already present are kept
     * untouched. Only the missing ones are inserted, with English defaults and localized forms.
     */
    private void initLotnoAttrLabel() {
        SqlTableCurdEAO stEAO = new SqlTableCurdEAO();
        Map<String, String> attrMap = new HashMap<>();
        StringBuffer sb = new StringBuffer();
        // The IN list starts with an empty string, so it stays valid SQL even when numLotnoAttr is
        // 0 and no codes follow.
        sb.append("select code from mymess where code in(''");
        for (int count = 1; count <= TradeStaticVar.numLotnoAttr; count++) {
            sb.append(",'");
            sb.append("ce01_trdg.lotnoTextAttr" + count + "Label");
            sb.append("'");
            sb.append(",'");
            sb.append("ce01_trdg.lotnoDateAttr" + count + "Label");
            sb.append("'");
            sb.append(",'");
            sb.append("ce01_trdg.lotnoNumAttr" + count + "Label");
            sb.append("'");
            sb.append(",'");
            sb.append("ce01_trdg.lotnoLookupAttr" + count + "Label");
            sb.append("'");

            // The map holds every expected code with its English default; for example, count 2
            // gives ce01_trdg.lotnoDateAttr2Label with Date Attribute 2. With numLotnoAttr 3 the
            // map has 12 entries.
            attrMap.put("ce01_trdg.lotnoTextAttr" + count + "Label", "Text Attribute " + count);
            attrMap.put("ce01_trdg.lotnoDateAttr" + count + "Label", "Date Attribute " + count);
            attrMap.put("ce01_trdg.lotnoNumAttr" + count + "Label", "Number Attribute " + count);
            attrMap.put("ce01_trdg.lotnoLookupAttr" + count + "Label", "Lookup Attribute " + count);
        }
        sb.append(")");

        // Returns only the codes that already exist among those listed.
        SqlTable info = CawDs.getSqlResult(sb.toString());

        if (info != null && info.size() > 0) {
            // Codes found in mymess are removed from the map, so what remains is exactly the set
            // of missing labels.
            for (int i = 1; i <= info.size(); i++) {
                attrMap.remove(info.getString(i, "code"));
            }
        }

        if (!attrMap.isEmpty()) {
            // The empty mymess table from the EAO supplies the columns the new label rows need.
            SqlTable myMess = stEAO.getEmptyTable("mymess");

            for (Map.Entry<String, String> entry: attrMap.entrySet()){
                int i = myMess.addRow();
                myMess.setValue(i, "code", entry.getKey());
                // New labels are stored with sysUse false.
                myMess.setValue(i, "sysUse", false);
                myMess.setValue(i, "en", entry.getValue());
                // Each localized label reuses the English default and swaps only its prefix,
                // keeping the trailing count; for example, Text Attribute 3 keeps the 3 after the
                // translated word.
                myMess.setValue(i, "zh-TW", entry.getValue()
                        .replace("Text Attribute ", "\u6587\u5b57\u5185\u5bb9")
                        .replace("Date Attribute ", "\u65e5\u671f\u5185\u5bb9")
                        .replace("Number Attribute ", "\u6570\u5b57\u5185\u5bb9")
                        .replace("Lookup Attribute ", "\u67e5\u8a62\u5185\u5bb9"));
                myMess.setValue(i, "zh-CN", entry.getValue()
                        .replace("Text Attribute ", "\u6587\u672c\u5c5e\u6027")
                        .replace("Date Attribute ", "\u65e5\u671f\u5c5e\u6027")
                        .replace("Number Attribute ", "\u6570\u5b57\u5c5e\u6027")
                        .replace("Lookup Attribute ", "\u67e5\u8be2\u5c5e\u6027"));
            }
            // All missing labels are written in one save with no field list. A failure is logged
            // and the labels stay missing until the next start.
            StUpdateParam param = new StUpdateParam();
            param.setTableName("mymess");
            param.setData(myMess);

            try {
                stEAO.save(param);
            } catch (SQLException e) {
                CawLog.logException(e);
            }
        }
    }

    /**
     * Inserts a stockmovement row with id 0 and tDate 1900-01-01 only when no row with id 0
     * exists, so repeated starts add nothing.
     */
    private void initTrdgData() {
        StringBuilder sb = new StringBuilder();
        sb.append("insert into stockmovement (id, tDate) select 0, '1900-01-01' from dual where not exists(select 1 from stockmovement where id = 0)");
        sb.append(";");

        CawDs.getSqlResult(sb.toString());
    }

    /**
     * Appends QC availability rules to availSourceConf for one quantity type. Each base code gets
     * a qc rule matching its source module, and ETA_PO and ETD_SO also get an increasing
     * re-delivery rule. The two QC codes get one rule per module, and only the qc rule of each is
     * flagged as the source transaction. Any other code adds nothing, and a null table returns at
     * once.
     */
    private void prepareQcSourceData(Long qtyTypeId, String qtyTypeCode, SqlTable availSourceConf) {
        if (availSourceConf == null) {
            return;
        }
        if (qtyTypeCode.equals("ETA_PO")) {
            int rec = availSourceConf.addRow();
            // The first row decreases availability for qct lines sourced from po. The second, with
            // reShip true, increases it for qct lines marked as re-delivery of po, using the fail
            // quantity fields.
            initQcSourceData(rec, "qc", "po", qtyTypeId, availSourceConf, false);
            // 退貨數量增加
            rec = availSourceConf.addRow();
            initQcSourceData(rec, "qc", "po", qtyTypeId, availSourceConf, true);
        } else if (qtyTypeCode.equals("VSN")) {
            int rec = availSourceConf.addRow();
            initQcSourceData(rec, "qc", "asi", qtyTypeId, availSourceConf, false);
        } else if (qtyTypeCode.equals("ETD_SO")) {
            int rec = availSourceConf.addRow();
            initQcSourceData(rec, "qc", "oldso", qtyTypeId, availSourceConf, false);
            // 重新交貨增加數量
            rec = availSourceConf.addRow();
            initQcSourceData(rec, "qc", "oldso", qtyTypeId, availSourceConf, true);
        } else if (qtyTypeCode.equals("CSN")) {
            int rec = availSourceConf.addRow();
            initQcSourceData(rec, "qc", "aso", qtyTypeId, availSourceConf, false);
        } else if (qtyTypeCode.equals("QC_SO&CSN")) {
            // isSales true makes the qc rule match qct lines sourced from aso or oldso. The dn and
            // siso rules match inventory lines sourced from qc.
            String[] moduleList = new String[]{"qc", "dn", "siso"};
            for (String module : moduleList) {
                int rec = availSourceConf.addRow();
                initQcSourceData(true, rec, module, qtyTypeId, availSourceConf);
                // The qc row alone is flagged as the source transaction for this type.
                if ("qc".equals(module)) {
                    availSourceConf.setValue(rec, "isSourceTran", true);
                }
            }
        } else if (qtyTypeCode.equals("QC_PO&VSN")) {
            // isSales false makes the qc rule match qct lines sourced from asi or po. The an and
            // pi rules match inventory lines sourced from qc.
            String[] moduleList = new String[]{"qc", "an", "pi"};
            for (String module : moduleList) {
                int rec = availSourceConf.addRow();
                initQcSourceData(false, rec, module, qtyTypeId, availSourceConf);

                if ("qc".equals(module)) {
                    availSourceConf.setValue(rec, "isSourceTran", true);
                }
            }
        }
    }

    /**
     * Appends the standard availability rules for one base quantity type. ETA_PO and ETD_SO use
     * order rules, while VSN and CSN use note rules. Each module gets its own row, and the first
     * module of each list is flagged as the source transaction. STK, like any other code, gets no
     * rows.
     */
    private void prepareSourceData(Long qtyTypeId, String qtyTypeCode, SqlTable availSourceConf) {
        if (availSourceConf == null) {
            return;
        }
        if (qtyTypeCode.equals("ETA_PO")) {
            String[] moduleList = new String[]{"po", "asi", "an", "pi", "pret"};
            for (String module : moduleList) {
                int rec = availSourceConf.addRow();
                // reShip is true for an, pi and pret, which gives those rows the re-shipment field
                // mapping and an or-mode re-delivery condition. For example, po becomes an inc row
                // matching pot.completed false, while pret becomes an inc row whose criteria come
                // from setReDeliveryObj with po.
                initOrderSourceData(rec, module, qtyTypeId, availSourceConf,
                        MacUtil.isIn(module, new String[]{"an", "pi", "pret"}));
                if ("po".equals(module)) {
                    availSourceConf.setValue(rec, "isSourceTran", true);
                }
            }
        } else if (qtyTypeCode.equals("VSN")) {
            String[] moduleList = new String[]{"asi", "an", "pi", "pret"};
            for (String module : moduleList) {
                int rec = availSourceConf.addRow();
                // Note rules take their effect and condition from the module alone; this method
                // adds only the source transaction flag.
                initNoteSourceData(rec, module, qtyTypeId, availSourceConf);

                if ("asi".equals(module)) {
                    availSourceConf.setValue(rec, "isSourceTran", true);
                }
            }
        } else if (qtyTypeCode.equals("ETD_SO")) {
            String[] moduleList = new String[]{"oldso", "aso", "dn", "siso", "sret"};
            for (String module : moduleList) {
                int rec = availSourceConf.addRow();

                // The sales side follows the same pattern, with dn, siso and sret as the
                // re-shipment rows. oldso and sret increase availability, while aso, dn and siso
                // decrease it.
                initOrderSourceData(rec, module, qtyTypeId, availSourceConf,
                        MacUtil.isIn(module, new String[]{"dn", "siso", "sret"}));

                if ("oldso".equals(module)) {
                    availSourceConf.setValue(rec, "isSourceTran", true);
                }
            }
        } else if (qtyTypeCode.equals("CSN")) {
            // CSN note rules: aso increases availability and is the source transaction, while dn,
            // siso and sret are re-shipment rows handled by initNoteSourceData.
            String[] moduleList = new String[]{"aso", "dn", "siso", "sret"};
            for (String module : moduleList) {
                int rec = availSourceConf.addRow();
                initNoteSourceData(rec, module, qtyTypeId, availSourceConf);

                if ("aso".equals(module)) {
                    availSourceConf.setValue(rec, "isSourceTran", true);
                }
            }
        }
    }

    /**
     * Fills one rule row for the QC quantity types. The qc module increases availability and every
     * other module decreases it, and both dates get DateLib.getEmptyTime. The default field
     * mapping is applied first, so the qc branch's basic unit and quantity fields overwrite what
     * it set.
     */
    private void initQcSourceData(boolean isSales, int rowIndex, String curModule,
                                  Long qtyTypeId, SqlTable availSourceConf) {
        String availEffType = "dec";
        if (curModule.equals("qc")) {
            availEffType = "inc";
        }

        availSourceConf.setValue(rowIndex, "qtyTypeId", qtyTypeId);
        availSourceConf.setValue(rowIndex, "module", curModule);
        availSourceConf.setValue(rowIndex, "availEffType", availEffType);
        availSourceConf.setValue(rowIndex, "effDate", DateLib.getEmptyTime());
        availSourceConf.setValue(rowIndex, "expDate", DateLib.getEmptyTime());
        // footerKey uses the same six-character left space padding as qtytype.footerKey; for
        // example, id 7 becomes five spaces followed by 7.
        availSourceConf.setValue(rowIndex, "footerKey", StringLib.padl(qtyTypeId + "", 6, ' '));

        TradeUtil.setDefaultFieldMapping(curModule, rowIndex, availSourceConf, false);
        //set cond
        JSONObject condObj = new JSONObject();
        JSONArray criteriasList = new JSONArray();
        condObj.put("mode", "and");

        // Non-qc modules read their own line table, chosen by module: an uses ant, siso uses art,
        // pi uses apt, and anything else, including dn, falls back to dnt. They match lines
        // sourced from qc that affect inventory.
        if (!curModule.equals("qc")) {
            String tableName = "dnt";
            if (curModule.equals("an")) {
                tableName = "ant";
            } else if (curModule.equals("siso")) {
                tableName = "art";
            } else if (curModule.equals("pi")) {
                tableName = "apt";
            }
            JSONObject item = new JSONObject();
            item.put("field", tableName + ".sourceType");
            item.put("operator", "EQUAL");
            item.put("value", "qc");
            criteriasList.add(item);
            JSONObject item2 = new JSONObject();
            item2.put("field", tableName + ".isInventory");
            item2.put("operator", "EQUAL");
            item2.put("value", "true");
            criteriasList.add(item2);

        } else {
            // The qc rule matches qct lines by source type: aso and oldso when isSales is true,
            // asi and po otherwise. isSales true therefore yields one criterion with field
            // qct.sourceType, operator IN and value [aso, oldso].
            JSONArray array = new JSONArray();
            if (isSales) {
                array.add("aso");
                array.add("oldso");
            } else {
                array.add("asi");
                array.add("po");
            }

            JSONObject item = new JSONObject();
            item.put("field", "qct.sourceType");
            item.put("operator", "IN");
            item.put("value", array);
            criteriasList.add(item);
            availSourceConf.setValue(rowIndex, "unitFieldName", "basicUnitId");
            availSourceConf.setValue(rowIndex, "qtyFieldName", "basicQty");
            availSourceConf.setValue(rowIndex, "dualQtyFieldName", "basicDualQty");
        }

        condObj.put("criterias", criteriasList);
        // condFormula stores the condition serialized by fastjson, with a mode key and a criterias
        // array.
        availSourceConf.setValue(rowIndex, "condFormula", condObj.toJSONString());
    }

    /**
     * Fills one QC rule row for a base quantity type; sourceModule is the module the qct lines
     * must reference. reShip flips the effect from dec to inc and applies the re-ship field
     * mapping. It then replaces the quantity fields with the fail quantity columns, in that order
     * so they are not overwritten.
     */
    private void initQcSourceData(int rowIndex, String curModule, String sourceModule,
                                  Long qtyTypeId, SqlTable availSourceConf, boolean reShip) {
        String availEffType = "dec";
        if (reShip) {
            availEffType = "inc";
        }
        availSourceConf.setValue(rowIndex, "qtyTypeId", qtyTypeId);
        availSourceConf.setValue(rowIndex, "module", curModule);
        availSourceConf.setValue(rowIndex, "availEffType", availEffType);
        availSourceConf.setValue(rowIndex, "effDate", DateLib.getEmptyTime());
        availSourceConf.setValue(rowIndex, "expDate", DateLib.getEmptyTime());
        availSourceConf.setValue(rowIndex, "footerKey", StringLib.padl(qtyTypeId + "", 6, ' '));

        // The mapping call must come before the fail quantity overrides below, or it would replace
        // them.
        TradeUtil.setDefaultFieldMapping(curModule, rowIndex, availSourceConf, reShip);
        // 退貨時需不良數量
        if (reShip) {
            availSourceConf.setValue(rowIndex, "unitFieldName", "basicUnitId");
            availSourceConf.setValue(rowIndex, "qtyFieldName", "failQty");
            availSourceConf.setValue(rowIndex, "dualQtyFieldName", "failDualQty");
        }

        JSONObject condObj = new JSONObject();
        JSONArray criteriasList = new JSONArray();
        condObj.put("mode", "and");

        // A normal rule matches qct.sourceType to sourceModule. A re-ship rule instead needs
        // qct.reDeliveryType equal to sourceModule and qct.reDelivery true, joined by and.
        if (!reShip) {
            JSONObject item = new JSONObject();
            item.put("field", "qct.sourceType");
            item.put("operator", "EQUAL");
            item.put("value", sourceModule);
            criteriasList.add(item);
            condObj.put("criterias", criteriasList);
        } else {
            JSONObject item = new JSONObject();
            item.put("field", "qct.reDeliveryType");
            item.put("operator", "EQUAL");
            item.put("value", sourceModule);
            criteriasList.add(item);
            JSONObject item2 = new JSONObject();
            item2.put("field", "qct.reDelivery");
            item2.put("operator", "EQUAL");
            item2.put("value", "true");
            criteriasList.add(item2);
            condObj.put("criterias", criteriasList);
        }

        availSourceConf.setValue(rowIndex, "condFormula", condObj.toJSONString());
    }

    /**
     * Fills one rule row for the note-based VSN and CSN types. asi, aso, sret and pret increase
     * availability, and an, pi, dn and siso decrease it. Any other module gets an empty effect
     * type.
     */
    private void initNoteSourceData(int rowIndex, String module, Long qtyTypeId, SqlTable availSourceConf) {
        String availEffType = "";
        if (MacUtil.isIn(module, new String[]{"asi", "aso", "sret", "pret"})) {
            availEffType = "inc";
        } else if (MacUtil.isIn(module, new String[]{"an", "pi", "dn", "siso"})) {
            availEffType = "dec";
        }
        availSourceConf.setValue(rowIndex, "qtyTypeId", qtyTypeId);
        availSourceConf.setValue(rowIndex, "module", module);
        availSourceConf.setValue(rowIndex, "availEffType", availEffType);
        availSourceConf.setValue(rowIndex, "effDate", DateLib.getEmptyTime());
        availSourceConf.setValue(rowIndex, "expDate", DateLib.getEmptyTime());
        availSourceConf.setValue(rowIndex, "footerKey", StringLib.padl(qtyTypeId + "", 6, ' '));

        TradeUtil.setDefaultFieldMapping(module, rowIndex, availSourceConf, false);
        // The decreasing modules take their source type, transaction and lot from reShipType,
        // asnId and asnLot, overriding the default mapping set just before.
        if (MacUtil.isIn(module, new String[]{"an", "pi", "dn", "siso"})) {
            availSourceConf.setValue(rowIndex, "sourceTypeFieldName", "reShipType");
            availSourceConf.setValue(rowIndex, "sourceTranFieldName", "asnId");
            availSourceConf.setValue(rowIndex, "sourceLotFieldName", "asnLot");
        }

        // The condition depends only on the module, so rows with the same module under different
        // types share the same filter.
        setNoteDefaultCond(module, rowIndex, availSourceConf);
    }

    /**
     * Builds the condition for a note rule. aso matches open lines whose source type is pro, oldso
     * or dn, and asi matches open lines sourced from pro, po or an. sret and pret match lines
     * sourced from aso and asi respectively. dn, siso, an and pi match inventory lines with a
     * nonzero asnId and a zero qcId. Any other module gets no mode and an empty criterias array.
     */
    private void setNoteDefaultCond(String moduleName, int rowIndex, SqlTable availSourceConf) {
        JSONObject condObj = new JSONObject();
        JSONArray criteriasList = new JSONArray();

        if (moduleName.equals("aso")) {
            condObj.put("mode", "and");

            JSONArray array = new JSONArray();
            array.add("pro");
            array.add("oldso");
            array.add("dn");
            JSONObject item = new JSONObject();
            item.put("field", "asot.sourceType");
            item.put("operator", "IN");
            item.put("value", array);
            criteriasList.add(item);

            JSONObject item2 = new JSONObject();
            item2.put("field", "asot.completed");
            item2.put("operator", "EQUAL");
            item2.put("value", "false");
            criteriasList.add(item2);
        } else if (moduleName.equals("asi")) {
            condObj.put("mode", "and");

            JSONArray array = new JSONArray();
            array.add("pro");
            array.add("po");
            array.add("an");
            JSONObject item = new JSONObject();
            item.put("field", "asit.sourceType");
            item.put("operator", "IN");
            item.put("value", array);
            criteriasList.add(item);

            JSONObject item2 = new JSONObject();
            item2.put("field", "asit.completed");
            item2.put("operator", "EQUAL");
            item2.put("value", "false");
            criteriasList.add(item2);
        } else if (moduleName.equals("sret")) {
            condObj.put("mode", "and");

            JSONObject item = new JSONObject();
            item.put("field", "srett.sourceType");
            item.put("operator", "EQUAL");
            item.put("value", "aso");
            criteriasList.add(item);
        } else if (moduleName.equals("pret")) {
            condObj.put("mode", "and");

            JSONObject item = new JSONObject();
            item.put("field", "prett.sourceType");
            item.put("operator", "EQUAL");
            item.put("value", "asi");
            criteriasList.add(item);
        } else if (MacUtil.isIn(moduleName, new String[]{"dn", "siso", "an", "pi"}))
        {
            condObj.put("mode", "and");
            // Table alias by module: siso uses art, an uses ant, pi uses apt, and dn keeps the
            // default dnt.
            String tableName = "dnt";
            if ("siso".equals(moduleName)) {
                tableName = "art";
            } else if ("an".equals(moduleName)) {
                tableName = "ant";
            } else if ("pi".equals(moduleName)) {
                tableName = "apt";
            }

            JSONObject item11 = new JSONObject();
            item11.put("field", tableName + ".isInventory");
            item11.put("operator", "EQUAL");
            item11.put("value", "true");
            criteriasList.add(item11);

            JSONObject item14 = new JSONObject();
            item14.put("field", tableName + ".asnId");
            item14.put("operator", "UNEQUAL");
            item14.put("value", "0");
            criteriasList.add(item14);

            JSONObject item15 = new JSONObject();
            item15.put("field", tableName + ".qcId");
            item15.put("operator", "EQUAL");
            item15.put("value", "0");
            criteriasList.add(item15);
        }

        condObj.put("criterias", criteriasList);
        availSourceConf.setValue(rowIndex, "condFormula", condObj.toJSONString());
    }

    /**
     * Fills one rule row for the order-based ETA_PO and ETD_SO types. po, pret, oldso and sret
     * increase availability, while asi, an, pi, aso, dn and siso decrease it. The caller's reShip
     * flag only selects the field mapping; the condition is chosen by module in
     * setOrderDefaultCond.
     */
    private void initOrderSourceData(int rowIndex, String module, Long qtyTypeId,
                                     SqlTable availSourceConf, boolean reShip) {
        String availEffType = "";
        if (MacUtil.isIn(module, new String[]{"po", "pret", "oldso", "sret"})) {
            availEffType = "inc";
        } else if (MacUtil.isIn(module, new String[]{"asi", "an", "pi", "aso", "dn", "siso"})) {
            availEffType = "dec";
        }
        availSourceConf.setValue(rowIndex, "qtyTypeId", qtyTypeId);
        availSourceConf.setValue(rowIndex, "module", module);
        availSourceConf.setValue(rowIndex, "availEffType", availEffType);
        availSourceConf.setValue(rowIndex, "effDate", DateLib.getEmptyTime());
        availSourceConf.setValue(rowIndex, "expDate", DateLib.getEmptyTime());
        availSourceConf.setValue(rowIndex, "footerKey", StringLib.padl(qtyTypeId + "", 6, ' '));

        TradeUtil.setDefaultFieldMapping(module, rowIndex, availSourceConf, reShip);
        setOrderDefaultCond(module, rowIndex, availSourceConf);
    }

    /**
     * Builds the condition for an order rule. oldso and po match open lines, and aso and asi match
     * lines sourced from oldso and po. The six re-shipment modules use or mode with criteria from
     * TradeUtil.setReDeliveryObj: po for an, pi and pret, and oldso otherwise. For example, sret
     * uses table srett with oldso. Any other module gets an empty condition with no mode.
     */
    private void setOrderDefaultCond(String moduleName, int rowIndex, SqlTable availSourceConf) {
        JSONObject condObj = new JSONObject();
        JSONArray criteriasList = new JSONArray();
        if (moduleName.equals("oldso")) {
            condObj.put("mode", "and");

            JSONObject item = new JSONObject();
            item.put("field", "sot.completed");
            item.put("operator", "EQUAL");
            item.put("value", "false");
            criteriasList.add(item);
        } else if (moduleName.equals("po")) {
            condObj.put("mode", "and");

            JSONObject item = new JSONObject();
            item.put("field", "pot.completed");
            item.put("operator", "EQUAL");
            item.put("value", "false");
            criteriasList.add(item);
        } else if (moduleName.equals("aso")) {
            condObj.put("mode", "and");

            JSONObject item = new JSONObject();
            item.put("field", "asot.sourceType");
            item.put("operator", "EQUAL");
            item.put("value", "oldso");
            criteriasList.add(item);
        } else if (moduleName.equals("asi")) {
            condObj.put("mode", "and");

            JSONObject item = new JSONObject();
            item.put("field", "asit.sourceType");
            item.put("operator", "EQUAL");
            item.put("value", "po");
            criteriasList.add(item);
        } else if (MacUtil.isIn(moduleName, new String[]{"dn", "siso", "sret", "an", "pi", "pret"})) {
            // Or mode here, unlike every other branch, so matching any one of the re-delivery
            // criteria is enough.
            condObj.put("mode", "or");
            String reDeliveryType = "oldso";
            if (MacUtil.isIn(moduleName, new String[]{"an", "pi", "pret"})) {
                reDeliveryType = "po";
            }
            String tableName = "dnt";
            if ("siso".equals(moduleName)) {
                tableName = "art";
            } else if ("sret".equals(moduleName)) {
                tableName = "srett";
            } else if ("an".equals(moduleName)) {
                tableName = "ant";
            } else if ("pi".equals(moduleName)) {
                tableName = "apt";
            } else if ("pret".equals(moduleName)) {
                tableName = "prett";
            }
            TradeUtil.setReDeliveryObj(reDeliveryType, tableName, criteriasList);
        }

        condObj.put("criterias", criteriasList);
        availSourceConf.setValue(rowIndex, "condFormula", condObj.toJSONString());
    }

    /**
     * Seeds seven sampling plans, MIL-105E-S1 through S4 and N1 through N3, each with tight,
     * normal and reduced detail tables. Nothing is inserted if any plan with one of these codes
     * already exists.
     */
    private void createQcPlan() {
        SqlTableCurdEAO stEAO = new SqlTableCurdEAO();
        String[] qcList = new String[]{"S1", "S2", "S3", "S4", "N1", "N2", "N3"};
        String qcCodeStr = "";
        // Builds the quoted IN list, for example 'MIL-105E-S1','MIL-105E-S2' and so on. A comma
        // goes before every code except the first.
        for (String qcCode : qcList) {
            if (!StringLib.isEmpty(qcCodeStr)) {
                qcCodeStr += ",";
            }
            qcCodeStr += "'MIL-105E-" + qcCode + "'";
        }

        SqlTable qcplan = CawDs.getSqlResult("select * from qcplan where code in (" + qcCodeStr + ")");
        if (qcplan == null || qcplan.size() == 0) {
            List<String> qcplanFields = getQcPlanFields();
            List<String> qcdataFields = getQcdataFields();

            // table data
            SqlTable normalqc = createQcTable();
            SqlTable tightqc = createQcTable();
            SqlTable reduceqc = createQcTable();

            for (String qcCode : qcList) {
                // The query result doubles as a one-row insert buffer, cleared before each plan.
                qcplan.clear();
                int i = qcplan.addRow();
                qcplan.setValue(i, "code", "MIL-105E-" + qcCode);
                qcplan.setValue(i, "desc", "MIL-STD-105E-" + qcCode);
                qcplan.setValue(i, "qcMth", "sample");
                qcplan.setValue(i, "samplePlan", "single");
                qcplan.setValue(i, "qcStandard", "mil");
                // N codes are general and S codes are special. qcLevel keeps the whole code for S,
                // for example S3, and drops the leading letter for N, so N2 gives 2.
                qcplan.setValue(i, "qcClass", qcCode.startsWith("N") ? "general" : "special");
                qcplan.setValue(i, "qcLevel", qcCode.startsWith("S") ? qcCode : qcCode.substring(1));
                // Each range runs from 1 to 26, matching the 26 acceptedQty and rejectedQty column
                // pairs in the detail tables.
                qcplan.setValue(i, "normalRangeFrom", 1);
                qcplan.setValue(i, "normalRangeTo", 26);
                qcplan.setValue(i, "tightRangeFrom", 1);
                qcplan.setValue(i, "tightRangeTo", 26);
                qcplan.setValue(i, "reduceRangeFrom", 1);
                qcplan.setValue(i, "reduceRangeTo", 26);
                qcplan.setValue(i, "sysUse", true);
                qcplan.setValue(i, "i18nField", "{}");

                StUpdateParam param = new StUpdateParam();
                param.setTableName("qcplan");
                param.setData(qcplan);
                param.setFields(qcplanFields);

                long id = 0;
                try {
                    id = stEAO.save(param);
                } catch (SQLException e) {
                    CawLog.logException(e);
                }

                // Detail rows are written only for a plan whose save returned an id. A failed save
                // is logged and the loop moves on to the next code.
                if (id != 0) {
                    createQcFooterData(stEAO, qcCode, id, qcdataFields, normalqc, tightqc, reduceqc);
                }
            }
        }
    }

    /**
     * Column list for the plan header save, in the same names the loop sets on each row.
     */
    private List<String> getQcPlanFields() {
        List<String> qcplanFields = ListLib.newList();
        qcplanFields.add("code");
        qcplanFields.add("desc");
        qcplanFields.add("qcMth");
        qcplanFields.add("samplePlan");
        qcplanFields.add("qcStandard");
        qcplanFields.add("qcClass");
        qcplanFields.add("qcLevel");
        qcplanFields.add("normalRangeFrom");
        qcplanFields.add("normalRangeTo");
        qcplanFields.add("tightRangeFrom");
        qcplanFields.add("tightRangeTo");
        qcplanFields.add("reduceRangeFrom");
        qcplanFields.add("reduceRangeTo");
        qcplanFields.add("sysUse");
        qcplanFields.add("i18nField");
        return qcplanFields;
    }

    /**
     * Column list for the detail saves: hId, the size range, sample, sampleSize and 26 accepted
     * and rejected pairs, 57 names in all.
     */
    private List<String> getQcdataFields() {
        List<String> qcdataFields = ListLib.newList();
        qcdataFields.add("hId");
        qcdataFields.add("sizeFrom");
        qcdataFields.add("sizeTo");
        qcdataFields.add("sample");
        qcdataFields.add("sampleSize");
        for (int i = 1; i <= 26; i++) {
            qcdataFields.add("acceptedQty" + i);
            qcdataFields.add("rejectedQty" + i);
        }
        return qcdataFields;
    }

    /**
     * An in-memory table with the same 57 columns as getQcdataFields, typed so detail rows can be
     * filled before saving. hId is Long, sample is String and every other column is Integer.
     */
    private SqlTable createQcTable() {
        SqlTable myTable = new SqlTable();
        myTable.addField(new SqlTableField("hId", Long.class));
        myTable.addField(new SqlTableField("sizeFrom", Integer.class));
        myTable.addField(new SqlTableField("sizeTo", Integer.class));
        myTable.addField(new SqlTableField("sample", String.class));
        myTable.addField(new SqlTableField("sampleSize", Integer.class));
        for (int i = 1; i <= 26; i++) {
            myTable.addField(new SqlTableField("acceptedQty" + i, Integer.class));
            myTable.addField(new SqlTableField("rejectedQty" + i, Integer.class));
        }
        return myTable;
    }

    /**
     * Fills the three detail tables for one plan, one row per size band, and saves them in the
     * order tight, normal, reduced. Each save has its own try, so one failure is logged and the
     * others still run.
     */
    private void createQcFooterData(SqlTableCurdEAO stEAO, String qcCode, long qcId, List<String> qcdataFields,
                                    SqlTable normalqc, SqlTable tightqc, SqlTable reduceqc) {
        normalqc.clear();
        tightqc.clear();
        reduceqc.clear();

        // Fifteen size bands. Index i pairs sizeFrom[i], sizeTo[i] and sample[i]; for S1, index 4
        // is 51 to 90 with letter B. The bands meet without gaps, since each sizeFrom is the
        // previous sizeTo plus one.
        Integer[] sizeFrom = {2, 9, 16, 26, 51, 91, 151, 281, 501, 1201, 3201, 10001, 35001, 150001, 500001};
        Integer[] sizeTo = {8, 15, 25, 50, 90, 150, 280, 500, 1200, 3200, 10000, 35000, 150000, 500000, 9999999};
        String[] sample = new String[]{};

        // Each plan code selects 15 letters, one per band. A code outside the seven leaves sample
        // empty, so no rows are added but the three saves still run.
        switch (qcCode) {
            case "S1":
                sample = new String[]{"A", "A", "A", "A", "B", "B", "B", "B", "C", "C", "C", "C", "D", "D", "D"};
                break;
            case "S2":
                sample = new String[]{"A", "A", "A", "B", "B", "B", "C", "C", "C", "D", "D", "D", "E", "E", "E"};
                break;
            case "S3":
                sample = new String[]{"A", "A", "B", "B", "C", "C", "D", "D", "E", "E", "F", "F", "G", "G", "H"};
                break;
            case "S4":
                sample = new String[]{"A", "A", "B", "C", "D", "D", "E", "E", "F", "G", "G", "H", "J", "J", "K"};
                break;
            case "N1":
                sample = new String[]{"A", "A", "B", "C", "D", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N"};
                break;
            case "N2":
                sample = new String[]{"A", "B", "C", "D", "F", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q"};
                break;
            case "N3":
                sample = new String[]{"B", "C", "D", "E", "G", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R"};
                break;
        }

        // sample, sizeFrom and sizeTo must keep the same length, because the loop indexes all
        // three by position.
        for (int i = 0; i < sample.length; i++) {
            createQcFooterRowData(qcId, sample[i], sizeFrom[i], sizeTo[i], normalqc, tightqc, reduceqc);
        }

        StUpdateParam param1 = new StUpdateParam();
        param1.setTableName("tightqc");
        param1.setData(tightqc);
        param1.setFields(qcdataFields);
        try {
            stEAO.save(param1);
        } catch (SQLException e) {
            CawLog.logException(e);
        }

        StUpdateParam param2 = new StUpdateParam();
        param2.setTableName("normalqc");
        param2.setData(normalqc);
        param2.setFields(qcdataFields);
        try {
            stEAO.save(param2);
        } catch (SQLException e) {
            CawLog.logException(e);
        }

        StUpdateParam param3 = new StUpdateParam();
        param3.setTableName("reduceqc");
        param3.setData(reduceqc);
        param3.setFields(qcdataFields);
        try {
            stEAO.save(param3);
        } catch (SQLException e) {
            CawLog.logException(e);
        }
    }

    /**
     * Appends one row to each detail table for one size band. The letter sets the sample size for
     * each table and 26 accepted counts. Tight and normal rows take each rejected count as
     * accepted plus one, while reduced rows read rejected counts from their own array.
     */
    private void createQcFooterRowData(long qcId, String sample, int sizeFrom, int sizeTo,
                                       SqlTable normalqc, SqlTable tightqc, SqlTable reduceqc) {
        int qc_t = 0, qc_n = 0, qc_r = 0;
        Integer[] qc_t_data = new Integer[]{};
        Integer[] qc_n_data = new Integer[]{};
        Integer[] qc_r_data = new Integer[]{};
        Integer[] qc_r_reject_data = new Integer[]{};
        // An unknown letter leaves every array empty, so the rows get only hId, the size range and
        // sample, with no sampleSize or counts.
        switch (sample) {
            case "A":
                qc_t = 2;
                qc_n = 2;
                qc_r = 2;
                // Worked example for letter A at column 17: tight accepts 1 and rejects 2, normal
                // accepts 1 and rejects 2, and reduced accepts 0 and rejects 2.
                qc_t_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 3, 5, 8, 12, 18, 27};
                qc_n_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 30};
                qc_r_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 5, 7, 10, 14, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 4, 6, 8, 11, 15, 22, 31};
                break;
            case "B":
                qc_t = 3;
                qc_n = 3;
                qc_r = 2;
                qc_t_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 3, 5, 8, 12, 18, 27, 41};
                qc_n_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 30, 44};
                qc_r_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 5, 7, 10, 14, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 4, 5, 6, 8, 11, 15, 22, 31};
                break;
            case "C":
                qc_t = 5;
                qc_n = 5;
                qc_r = 2;
                qc_t_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 3, 5, 8, 12, 18, 27, 41, 41};
                qc_n_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 30, 44, 44};
                qc_r_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 4, 5, 6, 8, 10, 13, 17, 24, 31};
                break;
            case "D":
                qc_t = 8;
                qc_n = 8;
                qc_r = 3;
                qc_t_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 3, 5, 8, 12, 18, 27, 41, 41, 41};
                qc_n_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 30, 44, 44, 44};
                qc_r_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 4, 5, 6, 8, 10, 13, 17, 24, 24, 31};
                break;
            case "E":
                qc_t = 13;
                qc_n = 13;
                qc_r = 5;
                qc_t_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 3, 5, 8, 12, 18, 27, 41, 41, 41, 41};
                qc_n_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 30, 44, 44, 44, 44};
                qc_r_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 21, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 4, 5, 6, 8, 10, 13, 17, 24, 24, 24, 31};
                break;
            case "F":
                qc_t = 20;
                qc_n = 20;
                qc_r = 8;
                qc_t_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 3, 5, 8, 12, 18, 18, 27, 41, 41, 41, 41};
                qc_n_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 21, 30, 44, 44, 44, 44};
                qc_r_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 10, 14, 21, 21, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 4, 5, 6, 8, 10, 13, 13, 17, 24, 24, 24, 31};
                break;
            case "G":
                qc_t = 32;
                qc_n = 32;
                qc_r = 13;
                qc_t_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 3, 5, 8, 12, 18, 18, 18, 27, 41, 41, 41, 41};
                qc_n_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 21, 21, 30, 44, 44, 44, 44};
                qc_r_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 10, 10, 14, 21, 21, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 4, 5, 6, 8, 10, 13, 13, 13, 17, 24, 24, 24, 31};
                break;
            case "H":
                qc_t = 50;
                qc_n = 50;
                qc_r = 20;
                qc_t_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 3, 5, 8, 12, 18, 18, 18, 18, 27, 41, 41, 41, 41};
                qc_n_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 21, 21, 21, 30, 44, 44, 44, 44};
                qc_r_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 10, 10, 10, 14, 21, 21, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 4, 5, 6, 8, 10, 13, 13, 13, 13, 17, 24, 24, 24, 31};
                break;
            case "J":
                qc_t = 80;
                qc_n = 80;
                qc_r = 32;
                qc_t_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 3, 5, 8, 12, 18, 18, 18, 18, 18, 27, 41, 41, 41, 41};
                qc_n_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 21, 21, 21, 21, 30, 44, 44, 44, 44};
                qc_r_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 10, 10, 10, 10, 14, 21, 21, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 4, 5, 6, 8, 10, 13, 13, 13, 13, 13, 17, 24, 24, 24, 31};
                break;
            case "K":
                qc_t = 125;
                qc_n = 125;
                qc_r = 50;
                qc_t_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 3, 5, 8, 12, 18, 18, 18, 18, 18, 18, 27, 41, 41, 41, 41};
                qc_n_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 21, 21, 21, 21, 21, 30, 44, 44, 44, 44};
                qc_r_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 10, 10, 10, 10, 10, 14, 21, 21, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 4, 5, 6, 8, 10, 13, 13, 13, 13, 13, 13, 17, 24, 24, 24, 31};
                break;
            case "L":
                qc_t = 200;
                qc_n = 200;
                qc_r = 80;
                qc_t_data = new Integer[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 3, 5, 8, 12, 18, 18, 18, 18, 18, 18, 18, 27, 41, 41, 41, 41};
                qc_n_data = new Integer[]{0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 21, 21, 21, 21, 21, 21, 30, 44, 44, 44, 44};
                qc_r_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 10, 10, 10, 10, 10, 10, 14, 21, 21, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 1, 1, 1, 1, 2, 2, 3, 4, 5, 6, 8, 10, 13, 13, 13, 13, 13, 13, 13, 17, 24, 24, 24, 31};
                break;
            case "M":
                qc_t = 315;
                qc_n = 315;
                qc_r = 125;
                qc_t_data = new Integer[]{0, 0, 0, 0, 0, 1, 1, 1, 2, 3, 5, 8, 12, 18, 18, 18, 18, 18, 18, 18, 18, 27, 41, 41, 41, 41};
                qc_n_data = new Integer[]{0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 21, 21, 21, 21, 21, 21, 21, 30, 44, 44, 44, 44};
                qc_r_data = new Integer[]{0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 10, 10, 10, 10, 10, 10, 10, 14, 21, 21, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 1, 1, 1, 2, 2, 3, 4, 5, 6, 8, 10, 13, 13, 13, 13, 13, 13, 13, 13, 17, 24, 24, 24, 31};
                break;
            case "N":
                qc_t = 500;
                qc_n = 500;
                qc_r = 200;
                qc_t_data = new Integer[]{0, 0, 0, 0, 1, 1, 1, 2, 3, 5, 8, 12, 18, 18, 18, 18, 18, 18, 18, 18, 18, 27, 41, 41, 41, 41};
                qc_n_data = new Integer[]{0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 21, 21, 21, 21, 21, 21, 21, 21, 30, 44, 44, 44, 44};
                qc_r_data = new Integer[]{0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 10, 10, 10, 10, 10, 10, 10, 10, 14, 21, 21, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 1, 1, 2, 2, 3, 4, 5, 6, 8, 10, 13, 13, 13, 13, 13, 13, 13, 13, 13, 17, 24, 24, 24, 31};
                break;
            case "P":
                qc_t = 800;
                qc_n = 800;
                qc_r = 315;
                qc_t_data = new Integer[]{0, 0, 0, 1, 1, 1, 2, 3, 5, 8, 12, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 27, 41, 41, 41, 41};
                qc_n_data = new Integer[]{0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 30, 44, 44, 44, 44};
                qc_r_data = new Integer[]{0, 0, 0, 0, 0, 1, 1, 2, 3, 5, 7, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 14, 21, 21, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 1, 2, 2, 3, 4, 5, 6, 8, 10, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 17, 24, 24, 24, 31};
                break;
            case "Q":
                qc_t = 1250;
                qc_n = 1250;
                qc_r = 500;
                qc_t_data = new Integer[]{0, 0, 1, 1, 1, 2, 3, 5, 8, 12, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 27, 41, 41, 41, 41};
                qc_n_data = new Integer[]{0, 1, 1, 1, 2, 3, 5, 7, 10, 14, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 30, 44, 44, 44, 44};
                qc_r_data = new Integer[]{0, 0, 1, 0, 1, 1, 2, 3, 5, 7, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 14, 21, 21, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 2, 2, 3, 4, 5, 6, 8, 10, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 17, 24, 24, 24, 31};
                break;
            case "R":
                qc_t = 2000;
                qc_n = 2000;
                qc_r = 800;
                qc_t_data = new Integer[]{0, 0, 1, 1, 2, 3, 5, 8, 12, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 27, 41, 41, 41, 41};
                qc_n_data = new Integer[]{0, 1, 1, 2, 3, 5, 7, 10, 14, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 30, 44, 44, 44, 44};
                qc_r_data = new Integer[]{0, 0, 1, 0, 1, 2, 3, 5, 7, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 14, 21, 21, 21, 30};
                qc_r_reject_data = new Integer[]{1, 1, 2, 3, 4, 5, 6, 8, 10, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 17, 24, 24, 24, 31};
                break;
        }

        // Tight row first, then normal, then reduced. Each call adds exactly one row to each
        // table.
        int tIndex = tightqc.addRow();
        tightqc.setValue(tIndex, "hId", qcId);
        tightqc.setValue(tIndex, "sizeFrom", sizeFrom);
        tightqc.setValue(tIndex, "sizeTo", sizeTo);
        tightqc.setValue(tIndex, "sample", "Single");
        for (int i = 0; i < qc_t_data.length; i++) {
            tightqc.setValue(tIndex, "sampleSize", qc_t);
            // Array element i fills column i+1, so the first element lands in acceptedQty1 and the
            // 26th in acceptedQty26.
            tightqc.setValue(tIndex, "acceptedQty" + (i + 1), qc_t_data[i]);
            // The rejected count is always one above the accepted count here; for example,
            // accepted 3 stores rejected 4.
            tightqc.setValue(tIndex, "rejectedQty" + (i + 1), qc_t_data[i] + 1);
        }

        int nIndex = normalqc.addRow();
        normalqc.setValue(nIndex, "hId", qcId);
        normalqc.setValue(nIndex, "sizeFrom", sizeFrom);
        normalqc.setValue(nIndex, "sizeTo", sizeTo);
        normalqc.setValue(nIndex, "sample", "Single");
        for (int i = 0; i < qc_n_data.length; i++) {
            normalqc.setValue(nIndex, "sampleSize", qc_n);
            normalqc.setValue(nIndex, "acceptedQty" + (i + 1), qc_n_data[i]);
            normalqc.setValue(nIndex, "rejectedQty" + (i + 1), qc_n_data[i] + 1);
        }

        int rIndex = reduceqc.addRow();
        reduceqc.setValue(rIndex, "hId", qcId);
        reduceqc.setValue(rIndex, "sizeFrom", sizeFrom);
        reduceqc.setValue(rIndex, "sizeTo", sizeTo);
        reduceqc.setValue(rIndex, "sample", "Single");
        for (int i = 0; i < qc_r_data.length; i++) {
            reduceqc.setValue(rIndex, "sampleSize", qc_r);
            reduceqc.setValue(rIndex, "acceptedQty" + (i + 1), qc_r_data[i]);
            // Reduced rows take rejectedQty from qc_r_reject_data rather than accepted plus one.
            // For letter A, column 1 accepts 0 and rejects 1, while column 16 accepts 0 and
            // rejects 2.
            reduceqc.setValue(rIndex, "rejectedQty" + (i + 1), qc_r_reject_data[i]);
        }
    }

    /**
     * Removes menu entries for features whose flags are off. Each removal drops the item from
     * menuCache by its code and detaches it from its parent, then evicts sysObject.udfMenu from
     * the sysObject cache. A group is skipped when its parent menu is missing.
     */
    private void initFlag() {
        // flowno
        if (!SFUtil.isFlagEnable("o")) {
            // Flag o off removes both multi-flow menus through MacMenuUtil rather than through the
            // cache steps used below.
            MacMenuUtil.removeMenu("coreMultiFlowRef");
            MacMenuUtil.removeMenu("coreMultiFlow");
        }

        // bom
        if (!(SFUtil.isFlagEnable("m") || SFUtil.isFlagEnable("n")) || MacUtil.getFlag("ce01_bom")) {
            // processNoBom is removed when neither m nor n is on, or when the ce01_bom flag is
            // set. Both masterData and processNoBom must exist for anything to change.
            MenuItemConfig fmMenu = CawGlobal.getNavMenu("masterData");
            MenuItemConfig processMenu = CawGlobal.getNavMenu("processNoBom");
            if (fmMenu != null && processMenu != null) {
                CawCache.getCache("menuCache").remove(processMenu.getCode());
                fmMenu.removeChild(processMenu);
                CawCache.getCache("sysObject").remove("sysObject.udfMenu");
            }
        }

        // dsb, asb
        if (!SFUtil.isFlagEnable("n")) {
            MenuItemConfig stkMenu = CawGlobal.getNavMenu("stockProcessing");
            MenuItemConfig dsbMenu = CawGlobal.getNavMenu("dsb");
            MenuItemConfig asbMenu = CawGlobal.getNavMenu("asb");
            // The pair is removed only when the parent and both children all exist. If any one is
            // missing, none of them is touched.
            if (stkMenu != null && dsbMenu != null && asbMenu != null) {
                CawCache.getCache("menuCache").remove(dsbMenu.getCode());
                CawCache.getCache("menuCache").remove(asbMenu.getCode());
                stkMenu.removeChild(dsbMenu);
                stkMenu.removeChild(asbMenu);
                CawCache.getCache("sysObject").remove("sysObject.udfMenu");
            }

            MenuItemConfig stkEbiMenu = CawGlobal.getNavMenu("EBI_St");
            MenuItemConfig dsbEbiMenu = CawGlobal.getNavMenu("M18XML_EBI_DSB_MAT");
            MenuItemConfig asbEbiMenu = CawGlobal.getNavMenu("M18XML_EBI_ASB_MAT");
            // The same all-or-nothing rule applies to the EBI parent and its two children.
            if (stkEbiMenu != null && dsbEbiMenu != null && asbEbiMenu != null) {
                CawCache.getCache("menuCache").remove(dsbEbiMenu.getCode());
                CawCache.getCache("menuCache").remove(asbEbiMenu.getCode());
                stkEbiMenu.removeChild(dsbEbiMenu);
                stkEbiMenu.removeChild(asbEbiMenu);
                CawCache.getCache("sysObject").remove("sysObject.udfMenu");
            }
        }

        // exstk in,out
        if (!SFUtil.isFlagEnable("p")) {
            MenuItemConfig iqcMenu = CawGlobal.getNavMenu("iqcProcessing");
            MenuItemConfig exstkMenu = CawGlobal.getNavMenu("exstk");
            MenuItemConfig exstkinMenu = CawGlobal.getNavMenu("exstkin");
            // Here each child is checked on its own, and udfMenu is evicted whenever iqcProcessing
            // exists, even if neither child was found.
            if (iqcMenu != null) {
                if (exstkMenu != null) {
                    CawCache.getCache("menuCache").remove(exstkMenu.getCode());
                    iqcMenu.removeChild(exstkMenu);
                }
                if (exstkinMenu != null) {
                    CawCache.getCache("menuCache").remove(exstkinMenu.getCode());
                    iqcMenu.removeChild(exstkinMenu);
                }
                CawCache.getCache("sysObject").remove("sysObject.udfMenu");
            }
        }

        // qc
        if (!SFUtil.isFlagEnable("p") && !SFUtil.isFlagEnable("q")) {
            // QC menus are removed only when both p and q are off. With either flag on they stay,
            // matching the QC seeding in contextInitialized.
            MenuItemConfig iqcMenu = CawGlobal.getNavMenu("iqcProcessing");
            MenuItemConfig qcsetMenu = CawGlobal.getNavMenu("qcset");
            MenuItemConfig qctypeMenu = CawGlobal.getNavMenu("qctype");
            MenuItemConfig defectMenu = CawGlobal.getNavMenu("defect");
            MenuItemConfig qcplanMenu = CawGlobal.getNavMenu("qcplan");
            MenuItemConfig mrbMenu = CawGlobal.getNavMenu("mrb");
            MenuItemConfig qcMenu = CawGlobal.getNavMenu("qc");
            // Each of the six children is removed independently if present, all under
            // iqcProcessing.
            if (iqcMenu != null) {
                if (qcsetMenu != null) {
                    CawCache.getCache("menuCache").remove(qcsetMenu.getCode());
                    iqcMenu.removeChild(qcsetMenu);
                }
                if (qctypeMenu != null) {
                    CawCache.getCache("menuCache").remove(qctypeMenu.getCode());
                    iqcMenu.removeChild(qctypeMenu);
                }
                if (defectMenu != null) {
                    CawCache.getCache("menuCache").remove(defectMenu.getCode());
                    iqcMenu.removeChild(defectMenu);
                }
                if (mrbMenu != null) {
                    CawCache.getCache("menuCache").remove(mrbMenu.getCode());
                    iqcMenu.removeChild(mrbMenu);
                }
                if (qcplanMenu != null) {
                    CawCache.getCache("menuCache").remove(qcplanMenu.getCode());
                    iqcMenu.removeChild(qcplanMenu);
                }
                if (qcMenu != null) {
                    CawCache.getCache("menuCache").remove(qcMenu.getCode());
                    iqcMenu.removeChild(qcMenu);
                }
                CawCache.getCache("sysObject").remove("sysObject.udfMenu");
            }
        }
    }

    /**
     * Re-adds report formats for each non-expired udfeditor of type inventory. A null or empty
     * result returns without doing anything.
     */
    private void restoreTrdgUdfEditorReportFormat() {
        String sql = "select `code`, editorMess, `desc` from udfeditor " +
                "where expired = 0 " +
                "and editorType in ('inventory')";

        SqlTable udfEditor = CawDs.getReportResult(sql);
        if (udfEditor == null || udfEditor.size() == 0) return;

        // add custom report format
        for (Iterator iterator = udfEditor.iterator(); iterator.hasNext();) {
            // The SqlTable iterator yields row indexes as Integer, and addUdfEditorReport takes
            // each index together with the table.
            int i = (Integer) iterator.next();
            TrdgUdfEditorChecker.addUdfEditorReport(udfEditor, i);
        }
    }
}
