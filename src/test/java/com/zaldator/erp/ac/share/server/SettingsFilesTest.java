package com.zaldator.erp.ac.share.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.meta.acMultiFlow.AcMultiFlow;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.meta.jlConf.JlConf;
import com.zaldator.erp.ac.share.meta.jlConf.JlConfCond;
import com.zaldator.erp.ac.share.meta.jlConf.JlConfItem;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAcc;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenModule;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsrule.BsRule;
import com.zaldator.erp.core.share.meta.closedSetting.ClosedSetting;
import com.zaldator.erp.core.share.interfaces.ModuleStatusHelper;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatus;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusOptionField;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusOptionStatus;
import com.zaldator.erp.core.share.server.MultiFlowProcessor;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.trdg.share.meta.venscore.ModuleScore;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The settings files that ship in META-INF sit where their processors look, in the processors'
 * namespaces, keep the rules the processors reject a file for, and fill the caches the start and
 * the jobs read when the processors run on them as the start runs them.
 */
public class SettingsFilesTest {

    /** Every settings processor of the program. */
    private static final List<Class<?>> PROCESSORS = new ArrayList<>();

    /** What the processors logged as errors while the start's run read the shipped files. */
    private static final List<String> ERRORS = new ArrayList<>();

    @BeforeClass
    public static void runProcessorsAsTheStartDoes() throws Exception {
        Enumeration<URL> roots = SettingsFilesTest.class.getClassLoader().getResources("com/zaldator");
        while (roots.hasMoreElements()) {
            collectProcessors(new File(roots.nextElement().toURI()), "com.zaldator");
        }
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    ERRORS.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger log = Logger.getLogger("com.zaldator");
        log.addHandler(handler);
        try {
            ConfigUtil.addProcessorClasses(PROCESSORS);
            ConfigUtil.addProcessorClasses(List.of(BaseClassOnly.class));
            ConfigUtil.runProcessors(null);
        } finally {
            log.removeHandler(handler);
        }
    }

    /** A processor that is one through the base class alone, reading the lock date settings. */
    @CawXmlProcessor(path = "/META-INF/lockDate.xml")
    public static class BaseClassOnly extends XmlBaseProcessor {

        static int documents;

        @Override
        public void process(ServletContext sc, List<DocumentInfo> docs) {
            documents = docs.size();
        }
    }

    private static void collectProcessors(File dir, String pkg) throws ClassNotFoundException {
        for (File f : dir.listFiles()) {
            String name = f.getName();
            if (f.isDirectory()) {
                collectProcessors(f, pkg + "." + name);
            } else if (name.endsWith("Processor.class")) {
                Class<?> c = Class.forName(pkg + "." + name.substring(0, name.length() - 6));
                if (c.isAnnotationPresent(CawXmlProcessor.class)) {
                    PROCESSORS.add(c);
                }
            }
        }
    }

    private static Document load(Class<?> processor) throws Exception {
        CawXmlProcessor ann = processor.getAnnotation(CawXmlProcessor.class);
        assertNotNull(processor.getSimpleName(), ann);
        try (InputStream in = SettingsFilesTest.class.getResourceAsStream(ann.path())) {
            assertNotNull(ann.path(), in);
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(in);
            assertEquals(ann.path(), ann.namespace(), doc.getDocumentElement().getNamespaceURI());
            return doc;
        }
    }

    private static Set<String> values(Document doc, String tag, String attr) {
        Set<String> set = new HashSet<>();
        NodeList list = doc.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            String v = ((Element) list.item(i)).getAttribute(attr);
            assertTrue("duplicate " + tag + " " + v, set.add(v));
        }
        return set;
    }

    @Test
    public void everyProcessorFindsItsFileInItsNamespaceAndLoadsItWithoutError() throws Exception {
        assertTrue(PROCESSORS.toString(), PROCESSORS.size() >= 30);
        for (Class<?> processor : PROCESSORS) {
            assertTrue(ConfigProcessor.class.isAssignableFrom(processor));
            load(processor);
        }
        assertEquals(ERRORS.toString(), 0, ERRORS.size());
    }

    @Test
    public void aProcessorThatExtendsTheBaseClassAloneIsRun() {
        assertEquals(1, BaseClassOnly.documents);
    }

    @Test
    public void voucherOptionMappingsNameDeclaredOptions() throws Exception {
        Document doc = load(VoucherOptionProcessor.class);
        Set<String> options = values(doc, "option", "optionValue");
        assertTrue(options.contains("AIId"));
        values(doc, "config", "module");
        NodeList maps = doc.getElementsByTagName("optionMapping");
        assertTrue(maps.getLength() > 0);
        for (int i = 0; i < maps.getLength(); i++) {
            assertTrue(options.contains(((Element) maps.item(i)).getAttribute("optionValue")));
        }
    }

    @Test
    public void jlConfItemsAreWellFormed() throws Exception {
        Document doc = load(JlConfProcessor.class);
        assertTrue(values(doc, "mappingFieldHandler", "className")
                .contains("com.zaldator.erp.ac.share.server.mappingfield.FinanceMappingHandler"));
        values(doc, "config", "module");
        NodeList items = doc.getElementsByTagName("item");
        assertTrue(items.getLength() > 0);
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            int direction = Integer.parseInt(item.getAttribute("direction"));
            assertTrue(direction >= -1 && direction <= 1);
            // an account is table.field, or the rule's own (a settling line takes its invoice's, useSourceAcc)
            String acc = item.getAttribute("accFormula");
            assertTrue(acc, acc.isEmpty() || acc.split("\\.").length == 2);
            assertTrue(item.getAttribute("amtFormula").startsWith("@D_" + item.getAttribute("sourceTable") + "_"));
        }
    }

    @Test
    public void voucherRulesGiveEachLineItsSideAndOpeningInvoicesTheirRules() {
        for (String module : new String[] {"recReg", "payReg", "pi", "siso", "arTran", "apTran", "arIni", "apIni", "drIni", "dpIni"}) {
            JlConf conf = (JlConf) ErpXmlCache.getInstance().getCacheObject("ac_jlConf", module);
            assertNotNull(module, conf);
            Map<String, Integer> sides = new java.util.HashMap<>();
            Set<Integer> directions = new HashSet<>();
            for (JlConfItem item : conf.getItemMap().values()) {
                directions.add(item.getDirection());
                // the output tax of a reverse charge, a discount row on the GST output tax account, posts on that account
                if (item.getType().equals("piOutputTax")) {
                    assertEquals("pidisc_accId#chacc.gstOutputTax", item.getConds().get(1).getField());
                    assertEquals("pidisc.accId", item.getAccFormula());
                    continue;
                }
                // a line that keeps its own side (a bank line's c_d, a discount or charge) is taken by its condition,
                // a deposit's settling line only where a deposit is used, a receipt's / payment's line settling no
                // document (a deposit received / paid in advance, or a receipt's deposit on an order) apart from those
                // that settle one, a receipt's / payment's early-payment discount only where one is taken; an invoice's
                // or transaction's line only where the header's amount counts it (a product, an account)
                boolean counted = false;
                for (JlConfCond cond : item.getConds()) {
                    if (cond.getField().endsWith(".proId") || cond.getField().endsWith(".accId")) {
                        counted = cond.getOperator().equalsIgnoreCase("UNEQUAL") && "0".equals(cond.getValue());
                        continue;
                    }
                    if (cond.getField().endsWith(".depoAmt") || cond.getField().endsWith(".sTranId")
                            || cond.getField().endsWith(".settleType") || cond.getField().endsWith(".eDiscAmt")
                            || cond.getField().endsWith(".gstOutputTax")) {
                        continue;
                    }
                    assertTrue(cond.getField(), cond.getField().endsWith(".c_d"));
                    assertNull(sides.put(cond.getOperator() + cond.getValue(), item.getDirection()));
                }
                assertEquals(item.getType(), Set.of("art", "apt", "sidisc", "pidisc", "artrant", "aptrant").contains(item.getSourceTable()), counted);
                // an invoice's charge and discount rows stand on the control account that its receivable / payable counts:
                // their income or expense is the rule's account
                assertTrue(item.getType(), !item.getSourceTable().endsWith("disc") || item.getAccFormula() == null
                        || item.getAccFormula().isEmpty());
                // a deposit used clears its account at the rate it was received, the difference on the exchange adjustment account
                assertTrue(item.getType(), !item.getSourceTable().endsWith("depo") || item.getDomAmtFormula().endsWith("_domDepoAmt"));
            }
            assertEquals(module, Set.of(-1, 1), directions);
            assertEquals(module, module.endsWith("Ini") ? 0 : 2, sides.size());
            // the deposit an AR / AP transaction uses settles the receivable / payable its own lines post
            if (module.endsWith("Tran")) {
                assertEquals(module, conf.getItemMap().get(module.substring(0, 2) + "t").getAccFormula(),
                        conf.getItemMap().get(module.equals("arTran") ? "arDepoAr" : "apDepoAp").getAccFormula());
            }
            assertEquals(module, 0, sides.values().stream().mapToInt(Integer::intValue).sum());
        }
    }

    @Test
    public void stockDocumentsGiveTheirMovementsStockVoucherRules() {
        // a config whose source table is no table of its module is dropped at the start: the stock documents hold their
        // movements (allstock), whose cost the cost run gives, and their items are the stock voucher rules' (accDFS)
        for (String module : new String[] {"an", "dn", "move", "k", "sret", "pret", "os", "dstn"}) {
            JlConf conf = (JlConf) ErpXmlCache.getInstance().getCacheObject("ac_jlConf", module);
            assertNotNull(module, conf);
            Set<Integer> directions = new HashSet<>();
            for (JlConfItem item : conf.getItemMap().values()) {
                assertTrue(module, item.isStock());
                assertEquals(module, "accDFS", item.getAccDFModule());
                assertEquals(module, "allstock", item.getSourceTable());
                directions.add(item.getDirection());
            }
            assertEquals(module, Set.of(-1, 1), directions);
        }
    }

    @Test
    public void chequeSettingsNameBothTables() throws Exception {
        Document doc = load(ChequeSettingProcessor.class);
        assertTrue(values(doc, "setting", "module").contains("jl"));
        NodeList list = doc.getElementsByTagName("setting");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            assertTrue(!e.getAttribute("mainTable").isEmpty() && !e.getAttribute("payeeTable").isEmpty());
        }
    }

    @Test
    public void extAICodeConfigAndMultiFlowLoad() throws Exception {
        values(load(ExtAICodeSetupProcessor.class), "availLink", "type");
        Document flows = load(MultiFlowProcessor.class);
        assertTrue(values(flows, "dataOption", "name").contains("save"));
        Set<String> keys = new HashSet<>();
        NodeList list = flows.getElementsByTagName("flow");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            assertTrue(keys.add(e.getAttribute("srcModule") + "^v^" + e.getAttribute("tarModule")));
            assertTrue(!e.getAttribute("ejbClass").isEmpty());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lockDateGivesTheStartItsFrozenTypesAndTheChecksTheirDateFields() {
        // ErpConfigurationEJB.createLockDate writes each chkDate into frozentype
        Map<String, JSONObject> chkDate = (Map<String, JSONObject>) CawCache.getObject("erp_chkDate", "chkDate");
        assertEquals(Set.of("01", "02", "03"), chkDate.keySet());
        assertEquals("upAcBal", chkDate.get("03").getString("updateType"));
        OptionsPattern updType = CawGlobal.getPattern("updType");
        assertEquals(2, updType.getItems().size());
        // LockDateUtil.checkEntity reads the types and the table^v^column fields of the module
        JSONObject jl = (JSONObject) CawCache.getObject("erp_lockDate", "jl");
        assertEquals("01;03", jl.getString("chkDate"));
        assertEquals("tDate", jl.getJSONObject("maint^v^tDate").getString("columnName"));
        // the revaluations, which FinanceUtil.checkAccountingModule counts with jl, and the accounting documents whose
        // void VoidUnvoidEJB.checkVoidDateFrozen checks are locked as it is
        for (String module : new String[]{"reRate", "reRateNon", "arapAllo", "arIni", "apIni", "drIni", "dpIni", "extjl", "viewExtJl"}) {
            JSONObject setting = (JSONObject) CawCache.getObject("erp_lockDate", module);
            assertEquals("01;03", setting.getString("chkDate"));
            assertEquals("tDate", setting.getJSONObject(CawGlobal.getModule(module).getMainTable() + "^v^tDate").getString("columnName"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void stockMethodsCallTheCostCalculationsAndFillTheStkMthPattern() throws Exception {
        Map<String, JSONObject> items = (Map<String, JSONObject>) CawCache.getObject("erp_stkMth", "stkItem");
        assertEquals(Set.of("avg", "mavg", "fifo", "exact"), items.keySet());
        for (JSONObject item : items.values()) {
            // CostCalcThread looks the method up with six SqlTable parameters
            Class.forName(item.getString("ejbClass")).getDeclaredMethod(item.getString("ejbMethod"),
                    SqlTable.class, SqlTable.class, SqlTable.class, SqlTable.class, SqlTable.class, SqlTable.class);
        }
        assertEquals(4, ((OptionsPattern) CawGlobal.getPattern("stkMth")).getItems().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void stockChecksCallTheirCheckMethods() throws Exception {
        Map<String, JSONObject> items = (Map<String, JSONObject>) CawCache.getObject("erp_stkChk", "stkChk");
        assertEquals(4, items.size());
        for (JSONObject item : items.values()) {
            Class.forName(item.getString("ejbClass")).getDeclaredMethod(item.getString("ejbMethod"),
                    Long.class, java.util.Date.class, java.util.Date.class);
        }
    }

    @Test
    public void purchaseOrdersOfferTheVendorScores() throws Exception {
        ModuleScore po = (ModuleScore) CawCache.getObject("trdg_venScore", "po");
        assertEquals("lowestVQuPrice", po.getDefValue());
        assertEquals(3, po.getScoresMap().size());
        assertEquals(3, ((OptionsPattern) CawGlobal.getPattern("po_venScore")).getItems().size());
    }

    @Test
    public void aiTypesFillTheDebtorAndCreditorPatternsSources() {
        AIType cus = AITypeUtil.getAIType("cus");
        assertTrue(cus.isDebtorType());
        assertFalse(cus.isCreditorType());
        assertEquals("com.zaldator.erp.ac.web.aitype.CustomerAI", cus.getHandler().getName());
        assertFalse(AITypeUtil.getAIType("ven").isDebtorType());
        // AcInitialized.loadAIType adds each type to these patterns
        assertNotNull(CawGlobal.getPattern("cAIType"));
        assertNotNull(CawGlobal.getPattern("dAIType"));
    }

    @Test
    public void interCompanyAccountingFlowsRunThroughTheirFactory() {
        AcMultiFlow flow = (AcMultiFlow) CawCache.getObject("ac_acMultiFlow", "arTran^v^apTran");
        assertEquals("com.zaldator.erp.ac.ejb.multiflow.AcMultiFactory", flow.getEjbClass());
        assertEquals("aptrant", flow.getMappingList().get(1).getTarTableName());
        assertNotNull(CawCache.getObject("ac_acMultiFlow", "apTran^v^arTran"));
        assertEquals(3, ((OptionsPattern) CawGlobal.getPattern("erp_acMultiFlowSrcModule")).getItems().size());
    }

    @Test
    public void receiptsAndPaymentsSettleTheirInvoicesAndDeposits() {
        assertEquals("depoPo", BsFlowAccUtil.getDepositLookupType("multiPay", "po"));
        BsFlowAcc allo = BsFlowAccUtil.getBsFlowAcc("arapAllo");
        assertEquals("apInvoice", allo.getInvoiceList().get("apTran").getLedger());
        // the sales invoice, the AR transaction and the opening AR invoice
        assertEquals(3, BsFlowAccUtil.getBsFlowAcc("recReg").getInvoiceList().size());
        // the no-source item, the order deposit and the consignment order deposit
        assertEquals(3, ((OptionsPattern) CawGlobal.getPattern("ac_recRegDepoSource")).getItems().size());
    }

    @Test
    public void businessFlowsLinkEachSourceBackToItsTarget() {
        BsFlow siso = BsFlowCoreUtil.getBsFlow("siso");
        assertEquals(Set.of("pro", "oldso", "aso", "dn", "consignCo", "consignCdn"), siso.getSourceTypeList().keySet());
        assertEquals("pro", siso.getSkipModule());
        // the source keeps the modules that copy from it
        assertTrue(BsFlowCoreUtil.getBsFlow("oldso").getRefModuleList().keySet().containsAll(Set.of("po", "siso", "dn")));
        // ErpConfigurationEJB.processBsFlowView and addFkCheckCacheFromBsFlow read every flow module
        assertTrue(ErpXmlCache.getInstance().getCacheKeySet("erp_bsFlow").containsAll(Set.of("oldso", "po", "pi", "an", "siso", "dn")));
        assertEquals("trdg_sisoSourceType", CawGlobal.getDDTable("art").getColumn().get("sourceType").getDefPattern());
    }

    @Test
    public void batchGenerationKnowsItsModulesSourcesAndListeners() throws Exception {
        BatchGenModule pi = (BatchGenModule) ErpXmlCache.getInstance().getCacheObject("erp_batchGenSetting", "pi");
        assertEquals("apt", pi.getGenFooterName());
        assertEquals(4, pi.getSourceList().size());
        assertEquals(4, pi.getOptionList().size());
        for (String module : new String[] {"po", "pi", "siso", "dn"}) {
            BatchGenModule gen = (BatchGenModule) ErpXmlCache.getInstance().getCacheObject("erp_batchGenSetting", module);
            Class.forName(gen.getViewListener());
            Class.forName(gen.getBeanListener());
            gen.getSourceList().forEach(s -> assertNotNull(s.getModuleName(), CawGlobal.getModule(s.getModuleName())));
            // the listeners act on a date option of edit type inputDate and a staff option of edit type lookupField
            gen.getOptionList().forEach(o -> assertEquals(o.getFieldName(), Map.of("tranDate", "inputDate", "staffId", "lookupField")
                    .getOrDefault(o.getFieldName(), "cawCombo"), o.getEditType()));
        }
        // without their lot tables a delivery note's, an invoice's row takes its lot in the cells that their listeners show
        for (String module : new String[] {"dn", "pi", "siso"}) {
            Map<String, String> cells = new HashMap<>();
            ((BatchGenModule) ErpXmlCache.getInstance().getCacheObject("erp_batchGenSetting", module)).getFieldList()
                    .forEach(f -> cells.put(f.getFieldName(), f.getPattern()));
            assertEquals("lotcost", cells.get("lotno"));
            assertTrue(cells.keySet().containsAll(Set.of("lotNoId", "newLotno")));
        }
    }

    @Test
    public void stockRulesTheTradingDocumentsTakeAreDefined() {
        // TrdgSpecBsRuleItem reads these three items of rule xxxx
        BsRule rules = (BsRule) CawCache.getObject("erp_bsRule", "xxxx");
        assertEquals(Set.of("allowNs", "allowDualNs", "explotno"), rules.getChkList().keySet());
        assertEquals("boolean", rules.getChkList().get("allowNs").getRetType());
        assertEquals(2, rules.getChkList().get("explotno").getParamList().size());
    }

    @Test
    public void defectiveStockDocumentsMoveStockAsTheMoveDoes() {
        // InvConfBean's default stock rows and the cost run read these: a register and a recovery leave the line's
        // location and enter its second one, as a move does; a write-off leaves its location
        for (String module : new String[] {"move", "defstkreg", "ru"}) {
            assertTrue(module, TradeUtil.isMovingModule(module) && TradeUtil.isDefaultStockOutModule(module));
        }
        assertTrue(TradeUtil.isDefaultStockOutModule("dstn") && !TradeUtil.isMovingModule("dstn"));
    }

    @Test
    public void settingsThatNameNoEntryStillGiveTheStartItsCaches() {
        // ErpCacheLib.reInitBarcodeModule and GlobalSettingChecker read the system barcode table
        SqlTable barcodes = (SqlTable) CawCache.getObject("erp_barcodeModule", "erp_barcodeModule");
        assertEquals(0, barcodes.size());
        // the fkCheck table that the start adds the flows' references to
        assertNotNull(CawCache.getObject("erp_fkCheck", "erp_fkCheck"));
        // PjmInitialized adds its rules only where the rule cache exists
        assertTrue(CawCache.isCacheExist("erp_bsRule"));
        // no data separation action: the start removes its menu
        assertNull(CawCache.getObject("erp_dataSeparation", "sepItem"));
        for (String cache : new String[] {"erp_closedSetting", "erp_aSaveChk", "erp_ebiExtend", "trdg_barcodeSetting"}) {
            assertTrue(cache, CawCache.isCacheExist(cache));
        }
    }

    @Test
    public void closedSettingsNameTheLoadersAndScreenPartsThatTheClosingCalls() throws Exception {
        // ClosedSettingEJB and ClosedSettingBean reach them by reflection, by these names and parameter types
        List<String> modules = CawCache.getCache("erp_closedSetting").getKeys();
        assertTrue(modules.toString(), modules.containsAll(List.of("oldso", "po", "dn", "an", "siso", "pi")));
        for (String module : modules) {
            ClosedSetting setting = (ClosedSetting) CawCache.getObject("erp_closedSetting", module);
            Class<?> data = Class.forName(setting.getEjbClass());
            boolean withShipment = data.getSimpleName().startsWith("PoSo");
            Class<?>[] load = withShipment ? new Class[]{Long.class, Long.class, String.class, String.class, String.class}
                    : new Class[]{Long.class, Long.class, String.class, String.class};
            assertNotNull(module, data.getDeclaredMethod(setting.getEjbMethod1(), load));
            assertNotNull(module, data.getDeclaredMethod(setting.getEjbMethod2(), Long.class, Long.class, String.class, Integer.class, String.class));
            assertNotNull(module, data.getDeclaredMethod("handleTranInfo", Long.class, String.class, String.class));
            assertNotNull(module, Class.forName(setting.getJsfClass()).getDeclaredMethod("invokeMethod", Map.class));
            assertNotNull(module, CawGlobal.getSearchInfo(setting.getFilterSearch()));
        }
    }

    @Test
    public void orderStatusesOfferTheStatusConfigurationTheirFieldsAndHelpers() throws Exception {
        // StatusConfBean offers the fields of core_<module>_fields and a row per status; ModuleStatusEJB
        // creates each status's helper and writes the order's column of the field, a column of the schema (one that
        // the processor adds to the dictionary alone has no data import)
        for (String module : new String[] {"oldso", "po"}) {
            ModuleStatus status = (ModuleStatus) ErpXmlCache.getInstance().getCacheObject("erp_moduleStatus", module);
            assertEquals(5, ((OptionsPattern) CawGlobal.getPattern("core_" + module + "_fields")).getItems().size());
            for (ModuleStatusOptionField field : status.getFieldList()) {
                assertTrue(field.getFieldName(), CawGlobal.getDDTable(module.equals("po") ? "mainpo" : "mainso")
                        .getColumn().get(field.getFieldName()).isDataImport());
                for (ModuleStatusOptionStatus option : field.getStatusList()) {
                    assertNotNull(option.getStatusName(), (ModuleStatusHelper) option.getHelper().getDeclaredConstructor().newInstance());
                }
            }
        }
    }
}
