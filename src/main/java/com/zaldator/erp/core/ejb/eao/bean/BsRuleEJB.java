/*
 * Lists and checks configurable business rules for a module, both as a local EJB and as a REST
 * endpoint. getBsRule assembles a module's rule definitions from the "erp_bsRule" cache and every
 * SpecBsRuleItem implementation. getBsRules joins those definitions with per business entity
 * setting rows into items keyed "module_rule_confNo". chkBsRuleMethod parses such a key, applies
 * the setting and condition rows, and reflectively calls the rule's checker method, writing a
 * single row only when the check fails. chkBsRules and the ws methods turn that row into a
 * CheckMsg or JSON, while wsGetAllBsRules walks the navigation menu to build rule, condition and
 * parameter tables for editing settings.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.interfaces.SpecBsRuleItem;
import com.zaldator.erp.core.share.interfaces.local.BsRuleLocal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.restful.BsRuleRestful;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsrule.BsRule;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.BsRuleUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * The Class BsRuleEJB.
 */
@Stateless(name = "ce01_core/BsRuleEJB")
@Local(value = {BsRuleLocal.class, BsRuleRestful.class})
public class BsRuleEJB implements BsRuleLocal, BsRuleRestful {
    /**
     * The Constant CoreRuleModule.
     */
    static final String CoreRuleModule = "core";
    /**
     * The entity eao.
     */
    @EJB
    SqlEntityEAOLocal entityEao;
    /**
     * The search EJB.
     */
    @EJB
    protected MacSearchLocal search;

    // Lists rules under business entity 0 with skipSetting true, so rules without a setting row
    // still appear with the default "_0" key.
    public JSONArray wsGetBsRules(String module) {
        return wsGetBsRules(module, 0l);
    }

    // Because skipSetting is true, every definition is listed even without a setting row; each
    // JSON object carries only the item key, in the module_rule_confNo form that wsChkBsRules
    // accepts, and its message.
    public JSONArray wsGetBsRules(String module, Long beId) {
        JSONArray array = new JSONArray();

        List<BsRuleItem> items = getBsRules(beId, module, true);

        for (BsRuleItem item : items) {
            JSONObject obj = new JSONObject();
            obj.put("key", item.getKey());
            obj.put("mess", item.getMess());
            array.add(obj);
        }

        return array;
    }

    // Loads the entity using module as both entity and menu code; if it is not found the array
    // holds one object with status false. Otherwise it checks every rule configured for the
    // entity's beId, and because skipSetting is false a module with no setting rows yields an
    // empty array.
    public JSONArray wsChkBsRules(String module, Long id) {
        JSONArray array = new JSONArray();
        SeReadParam param = new SeReadParam(module);
        param.setMenuCode(module);
        param.setEntityId(id);
        SqlEntity entity = entityEao.loadEntity(param);

        if (entity == null) {
            JSONObject obj = new JSONObject();
            obj.put("status", false);
            array.add(obj);
        } else {

            Long beId = entity.getMainData().getLong(1, "beId");
            List<BsRuleItem> items = getBsRules(beId, module);
            for (BsRuleItem item : items) {
                JSONObject obj = new JSONObject();
                // needShow is false, so only canSave, status and retValue are filled in a failure
                // row.
                SqlTable result = chkBsRuleMethod(module, item.getKey(), entity, false);
                obj.put("key", item.getKey());
                // a rule writes a row only when it fails
                boolean passed = result.size() == 0;
                // With no failure row both flags are true; otherwise they come from row 1, where
                // canSave is the negation of the rule's prohibited flag.
                obj.put("canSave", passed || result.getBoolean(1, "canSave"));
                obj.put("status", passed || result.getBoolean(1, "status"));
                array.add(obj);
            }

        }

        return array;
    }

    // Checks a single rule key of the form module_rule_confNo against the stored entity, returning
    // status false when the entity cannot be loaded.
    public JSONObject wsChkBsRules(String module, Long id, String key) {

        JSONObject obj = new JSONObject();

        SeReadParam param = new SeReadParam(module);
        param.setMenuCode(module);
        param.setEntityId(id);
        SqlEntity entity = entityEao.loadEntity(param);
        if (entity == null) {
            obj.put("status", false);
        } else {
            SqlTable result = chkBsRuleMethod(module, key, entity, false);
            // a rule writes a row only when it fails
            boolean passed = result.size() == 0;
            obj.put("canSave", passed || result.getBoolean(1, "canSave"));
            obj.put("status", passed || result.getBoolean(1, "status"));
        }

        return obj;
    }

    // Returns a JSON list of three tables in a 200 response: the rule rows (one per setting
    // configuration, or one default row per defined rule), the condition rows and the parameter
    // rows. The beId settings are ordered by ruleNo and confNo before the framework rows are
    // appended.
    public Response wsGetAllBsRules(Long beId) {

        List<SqlTable> result = new ArrayList<SqlTable>();
        SqlTable data = ClassLib.copyObject(BsRuleUtil.getBsRulet(beId));
        SqlTable bsrulecond = ClassLib.copyObject(BsRuleUtil.getBsRulecond(beId));
        MacSqlTableLib.changeOrder(data, new String[]{"ruleNo", "confNo"});

        // The framework settings under beId 0 are merged in only when both tables are present, and
        // only into another business entity's (business entity 0's are those settings already).
        List<SqlTable> fmList = beId == 0 ? null : BsRuleUtil.getBsRuleSetting(0L);
        if (fmList != null && fmList.size() == 2) {
            SqlTable fmBsrulet = fmList.get(0);
            SqlTable fmSsruleCond = fmList.get(1);

            if (fmBsrulet != null && fmBsrulet.size() > 0) {
                SqlTableLib.append(data, fmBsrulet);
            }
            if (fmSsruleCond != null && fmSsruleCond.size() > 0) {
                SqlTableLib.append(bsrulecond, fmSsruleCond);
            }
        }
        // These columns are added before genEmptyTable below so retTable has them too; addBsrule
        // fills them from the rule definitions.
        data.addField(new SqlTableField("formula1", String.class));
        data.addField(new SqlTableField("menuMess", String.class));
        data.addField(new SqlTableField("ruleMess", String.class));
        data.addField(new SqlTableField("chkTable", String.class));
        data.addField(new SqlTableField("isMapping", Boolean.class));
        data.addField(new SqlTableField("enableCond", String.class));
        // Receives one row per parameter of every listed rule, keyed by module and rule name.
        final SqlTable paraTable = new SqlTable();
        paraTable.addField(new SqlTableField("module", String.class));
        paraTable.addField(new SqlTableField("bsRule", String.class));
        paraTable.addField(new SqlTableField("paraName", String.class));
        paraTable.addField(new SqlTableField("paraMess", String.class));
        paraTable.addField(new SqlTableField("paraType", String.class));
        // retTable starts empty with data's columns, while data stays the source whose rows
        // addBsrule copies.
        final SqlTable retTable = data.genEmptyTable();
        // The core module's rules are appended first, so they take the lowest itemNo and ruleNo
        // values.
        appendMenu(CoreRuleModule, "ce01_core.bsrule_core", retTable, paraTable, data, beId);

        // Records modules already appended, so a module referenced by several menu items is listed
        // once.
        Map<String, String> moduleMap = new HashMap<>();
        MenuItemConfig menu = CawGlobal.getNavMenu("root");
        appendMenu(menu, retTable, paraTable, data, moduleMap, beId);
        result.add(retTable);
        result.add(bsrulecond);
        result.add(paraTable);
        return Response.ok(MacJSONUtil.objectToJson(result)).build();
    }

    /**
     * Append menu.
     *
     * @param menu     the menu
     * @param result   the result
     * @param paraTable the para table
     * @param initData the init data
     * @param moduleMap the module map
     * @param beId     the be id
     */
    private void appendMenu(MenuItemConfig menu, SqlTable result, SqlTable paraTable, SqlTable initData,
                            Map<String, String> moduleMap, long beId) {

        // Walks the menu tree depth first, appending each distinct module's rules in the order
        // modules first appear; a null menu ends that branch.
        if (menu == null) {
            return;
        }
        String moduleName = menu.getModule();
        if (!StringLib.isEmpty(moduleName) && !moduleMap.containsKey(moduleName)) {

            Module module = CawGlobal.getModule(moduleName);
            // A menu module name with no registered Module is skipped and not recorded, so it is
            // looked up again at each occurrence.
            if (module != null) {
                appendMenu(module.getName(), module.getMess(), result, paraTable, initData, beId);
                moduleMap.put(moduleName, moduleName);
            }
        }
        if (menu.getChildren() != null) {
            for (MenuItemConfig subMenu : menu.getChildren()) {
                appendMenu(subMenu, result, paraTable, initData, moduleMap, beId);
            }
        }
    }

    /**
     * Append menu.
     *
     * @param moduleName the module name
     * @param moduleMess the module mess
     * @param result     the result
     * @param paraTable   the para table
     * @param initData   the init data
     * @param beId       the be id
     */
    private void appendMenu(String moduleName, String moduleMess, SqlTable result, SqlTable paraTable, SqlTable initData,
                            long beId) {
        // Uses the merged definitions for beId, so rules contributed by SpecBsRuleItem
        // implementations are listed too; a module with no definitions adds nothing.
        BsRule rules = getBsRule(beId, moduleName);
        if (rules != null) {

            for (String itemName : rules.getChkList().keySet()) {
                addBsrule(result, paraTable, moduleName, moduleMess, rules.getChkList().get(itemName), initData);
            }
        }
    }

    /**
     * Adds the bsrule.
     *
     * @param result      the result
     * @param paraTable    the para table
     * @param moduleName  the module name
     * @param moduleMess  the module mess
     * @param bsRuleItem the bs rule item
     * @param initData    the init data
     */
    private void addBsrule(SqlTable result, SqlTable paraTable, String moduleName, String moduleMess,
                           BsRuleItem bsRuleItem, SqlTable initData) {

        // Appends rows for one rule definition: one per matching setting row in initData, or a
        // single default row if none match, then one paraTable row per declared parameter.
        String bsRule = bsRuleItem.getName();
        String ruleMess = bsRuleItem.getMess();
        String formula = bsRuleItem.getFormula();
        String formula1 = bsRuleItem.getFormula1();
        String chkTable = bsRuleItem.getChkTable();
        boolean isMapping = bsRuleItem.isMapping();
        String enableCond = bsRuleItem.getEnableCond();
        int oldSize = result.size();
        // Every row added for this rule shares one ruleNo, one more than the last row's; e.g. if
        // the last row has ruleNo 4, this rule's rows all get 5.
        int roleNo = result.getInteger(oldSize, "ruleNo") + 1;

        // Matching needs both module and bsRule, so identical rule names in different modules stay
        // separate.
        for (int i = 1; i <= initData.size(); i++) {
            if (initData.getString(i, "module").equals(moduleName)
                    && initData.getString(i, "bsRule").equals(bsRule)) {
                result.addRow();
                SqlTableLib.copyRow(i, initData, result.size(), result);
                // itemNo is the row number left-padded with spaces to six characters, e.g. row 12
                // becomes "    12", so up to six digits the text compares in row order.
                result.setValue(result.size(), "itemNo", StringLib.padl(result.size() + "", 6, ' '));
                result.setValue(result.size(), "module", moduleName);
                result.setValue(result.size(), "menuMess", moduleMess);
                result.setValue(result.size(), "bsRule", bsRule);
                result.setValue(result.size(), "ruleMess", ruleMess);
                result.setValue(result.size(), "chkTable", chkTable);
                result.setValue(result.size(), "ruleNo", roleNo);
                result.setValue(result.size(), "isMapping", isMapping);
                result.setValue(result.size(), "enableCond", enableCond);
                // Rows with confNo "0" take the formulas from the definition; rows of other
                // configurations keep the formulas stored in their setting row.
                if (result.getValueStr(result.size(), "confNo").equals("0")) {
                    result.setValue(result.size(), "formula", formula);
                    result.setValue(result.size(), "formula1", formula1);
                }
            }
        }

        // No setting row matched, so a row is built from the definition alone, leaving confNo and
        // the other setting columns unset.
        if (oldSize == result.size()) {

            result.addRow();
            result.setValue(result.size(), "itemNo", StringLib.padl(result.size() + "", 6, ' '));
            result.setValue(result.size(), "module", moduleName);
            result.setValue(result.size(), "menuMess", moduleMess);
            result.setValue(result.size(), "bsRule", bsRule);
            result.setValue(result.size(), "ruleMess", ruleMess);
            result.setValue(result.size(), "chkTable", chkTable);
            result.setValue(result.size(), "formula", formula);
            result.setValue(result.size(), "formula1", formula1);
            result.setValue(result.size(), "ruleNo", roleNo);
            result.setValue(result.size(), "isMapping", isMapping);
            result.setValue(result.size(), "enableCond", enableCond);
        }
        // Parameters are listed once per rule, however many configuration rows it produced.
        Map<String, BsRuleParam> paramList = bsRuleItem.getParamList();
        if (paramList != null) {

            for (String name : paramList.keySet()) {
                paraTable.addRow();
                paraTable.setValue(paraTable.size(), "module", moduleName);
                paraTable.setValue(paraTable.size(), "bsRule", bsRule);
                paraTable.setValue(paraTable.size(), "paraName", paramList.get(name).getName());
                paraTable.setValue(paraTable.size(), "paraMess", paramList.get(name).getMess());
                paraTable.setValue(paraTable.size(), "paraType", paramList.get(name).getType());
            }
        }

    }

    // Lists module rules under business entity 0 with skipSetting true.
    @Override
    public List<BsRuleItem> getBsRules(String module) {
        return getBsRules(0l, module, true);
    }

    // With skipSetting false, only rules that have a setting row for beId are returned, one item
    // per row.
    @Override
    public List<BsRuleItem> getBsRules(Long beId, String module) {
        return getBsRules(beId, module, false);
    }

    // Collects the module's own rules and then the core rules, turning each into one item per
    // matching setting row, and sorts the result by chkOrder. When skipSetting is false and the
    // module has no setting rows for beId the list is empty; when it is true a rule with no
    // setting row is still listed once under confNo 0.
    public List<BsRuleItem> getBsRules(Long beId, String module, boolean skipSetting) {
        List<BsRuleItem> items = new ArrayList<BsRuleItem>();
        SqlTable ruleSetting = BsRuleUtil.getBsRulet(beId, module);
        if (!skipSetting && (ruleSetting == null || ruleSetting.size() == 0)) {
            return items;
        }

        BsRule rules = getBsRule(beId, module);

        if (rules != null) {

            for (String itemName : rules.getChkList().keySet()) {
                addBsrule(items, module, rules.getChkList().get(itemName), ruleSetting, skipSetting, true);
            }
        }

        // Core setting rows are matched under the module name "core" within the same ruleSetting
        // table fetched for this module.
        rules = (BsRule) CawCache.getObject("erp_bsRule", CoreRuleModule);

        if (rules != null) {
            // A core rule is included when useBe(module) holds or the rule is not flagged skipFM;
            // the argument expression reduces to exactly that.
            boolean useBe = BsRuleCheckerUtil.useBe(module);

            for (String itemName : rules.getChkList().keySet()) {
                addBsrule(items, CoreRuleModule, rules.getChkList().get(itemName), ruleSetting, skipSetting,
                        (!rules.getChkList().get(itemName).isSkipFM() && !useBe) || useBe);
            }
        }

        // This chkOrder ordering decides the order in which wsChkBsRules runs and reports the
        // rules.
        ListLib.sortObjectList(items, "chkOrder", true);

        return items;
    }

    // An item with extraCond false is not listed.
    private void addBsrule(List<BsRuleItem> items, String moduleName, BsRuleItem bsRuleItem, SqlTable ruleSetting,
                           boolean skipSetting, boolean extraCond) {
        if (!extraCond) {
            return;
        }

        // Each matching setting row yields its own item, so one rule can appear several times with
        // different confNo values and settings.
        int oldSize = items.size();
        String itemName = bsRuleItem.getName();
        for (int i = 1; i <= ruleSetting.size(); i++) {
            if (ruleSetting.getString(i, "module").equals(moduleName)
                    && ruleSetting.getString(i, "bsRule").equals(itemName)) {
                BsRuleItem item = BsRuleCheckerUtil.copyBsRuleItem(bsRuleItem);
                item.setRequired(ruleSetting.getBoolean(i, "required"));
                // createUid 0 makes checkProbitted use the current user from CawContext.
                item.setProbitted(getProbitted(0, ruleSetting, i));
                item.setFormula(ruleSetting.getValueStr(i, "formula"));
                item.setCondFormula(ruleSetting.getString(i, "condFormula"));
                item.setMappingInfo(ruleSetting.getString(i, "mappingInfo"));
                // The key joins module, rule name and confNo with underscores, e.g. module "m",
                // rule "r", confNo 2 gives "m_r_2"; chkBsRuleMethod splits it back on "_".
                item.setKey(moduleName + "_" + itemName + "_" + ruleSetting.getValueStr(i, "confNo"));
                // Only configurations other than "0" replace the definition's message with the
                // localized desc from the setting row.
                if (!ruleSetting.getValueStr(i, "confNo").equals("0")) {
                    item.setMess(BsRuleCheckerUtil.getI18nValueStr(ruleSetting, i, "desc"));
                }
                items.add(item);
            }
        }

        // With skipSetting set, an unconfigured rule is listed as the definition object itself,
        // keyed with confNo 0.
        if (skipSetting && oldSize == items.size()) {
            bsRuleItem.setKey(moduleName + "_" + itemName + "_0");
            items.add(bsRuleItem);
        }
    }

    // Returns null when the rule passes or is not checked; otherwise a CheckMsg whose type is Info
    // with pass true if saving is allowed, else Error with pass false.
    @Override
    public CheckMsg chkBsRules(String module, String key, SqlEntity entity) {
        SqlTable result = chkBsRuleMethod(module, key, entity, true);
        if (result.size() > 0 && !result.getBoolean(1, "status")) {
            CheckMsg chkMsg = new CheckMsg();
            chkMsg.setType(result.getBoolean(1, "canSave") ? MsgType.Info : MsgType.Error);
            chkMsg.setPass(result.getBoolean(1, "canSave"));
            // itemMess is passed through CawGlobal.getMess for both info fields.
            chkMsg.setInfo(CawGlobal.getMess(result.getString(1, "itemMess")));
            chkMsg.setInfo_desc(CawGlobal.getMess(result.getString(1, "itemMess")));
            chkMsg.setKey(result.getString(1, "errorKey"));
            chkMsg.setJsonStr(result.getString(1, "jsonParam"));
            // jsonParam is the serialized checker result; it is parsed back only to copy its
            // locators.
            BsRuleChkResult bsRuleResult = JSON.parseObject(result.getString(1, "jsonParam"),
                    BsRuleChkResult.class);
            if (bsRuleResult != null) {
                chkMsg.setLocators(bsRuleResult.getLocators());
            }
            return chkMsg;
        }
        return null;

    }

    /**
     * Chk bs rule method.
     *
     * @param module    the module
     * @param key       the key
     * @param entity    the entity
     * @param needShow the need show
     * @return the sql table
     */
    private SqlTable chkBsRuleMethod(String module, String key, SqlEntity entity, boolean needShow) {

        // Holds at most one row, added only when the checker reports failure; callers read row 1.
        SqlTable myTable = initTable();
        // The key must have the form module_rule_confNo with no underscore inside module or rule
        // name; only the first three parts are read, and fewer than three throws
        // ArrayIndexOutOfBoundsException.
        String[] splits = key.split("_");
        String ruleModule = splits[0];
        String ruleName = splits[1];
        String confNo = splits[2];
        // For a new entity (id 0) the stored creator is used; for an existing one createUid is
        // reset to 0 so checkProbitted uses the current user instead.
        long createUid = entity.getMainData().getLong(1, "createUid");

        if (entity.getMainData().getLong(1, "id") != 0) {
            createUid = 0;
        }
        Long beId = entity.getMainData().getLong(1, "beId");
        // Definitions come from the key's module, which is "core" for a core rule, while the
        // setting row below is looked up under the module being checked.
        BsRule rules = getBsRule(beId, ruleModule);

        if (rules != null) {

            BsRuleItem item = BsRuleCheckerUtil.copyBsRuleItem(rules.getChkList().get(ruleName));

            if (item != null) {

                double tolerance = 0;
                SqlTable ruleSetting = null;
                SqlTable condTable = null;

                List<BsRuleCond> condList = new ArrayList<BsRuleCond>();
                Map<String, BsRuleCond> chkList = new HashMap<String, BsRuleCond>();

                StringBuffer sqlStr = new StringBuffer();

                // The setting row is chosen by beId, module, rule name and confNo, and only its
                // row 1 is read.
                ruleSetting = BsRuleUtil.getBsRulet(beId, module, ruleName, confNo);

                if (ruleSetting != null && ruleSetting.size() > 0) {
                    tolerance = ruleSetting.getDouble(1, "tolerance");
                    item.setRequired(ruleSetting.getBoolean(1, "required"));
                    item.setProbitted(getProbitted(createUid, ruleSetting, 1));
                    item.setCondFormula(ruleSetting.getString(1, "condFormula"));
                    item.setMappingInfo(ruleSetting.getString(1, "mappingInfo"));
                    // Configurations other than "0" also take the localized desc as message, and
                    // override the formula only when their own formula is non-empty.
                    if (!ruleSetting.getValueStr(1, "confNo").equals("0")) {
                        item.setMess(BsRuleCheckerUtil.getI18nValueStr(ruleSetting, 1, "desc"));
                        if (!ruleSetting.getString(1, "formula").isEmpty()) {
                            item.setFormula(ruleSetting.getString(1, "formula"));
                        }
                    }
                    // Condition rows are linked to the setting row through its footerKey; without
                    // a setting row no conditions apply and the rule always runs.
                    condTable = BsRuleUtil.getBsRulecond(beId, ruleSetting.getString(1, "footerKey"));
                }

                if (condTable != null && condTable.size() > 0) {
                    for (int rec = 1; rec <= condTable.size(); rec++) {
                        String paramName = condTable.getValueStr(rec, "paramName");
                        BsRuleCond cond = item.getCondList().get(paramName);
                        // A condition name not predefined on the rule but containing
                        // BsRuleCheckerUtil.SEPARATE is built here, the parts before and after the
                        // separator giving table and column; other unknown names are ignored.
                        if (cond == null && paramName.contains(BsRuleCheckerUtil.SEPARATE)) {
                            cond = new BsRuleCond();
                            cond.setName(paramName);
                            cond.setTableName(paramName.split(BsRuleCheckerUtil.SEPARATE)[0]);
                            cond.setColumnName(paramName.split(BsRuleCheckerUtil.SEPARATE)[1]);
                        }

                        if (cond != null) {
                            cond.setOperator(condTable.getString(rec, "operator"));
                            cond.setParamValue1(condTable.getString(rec, "paramValue1"));
                            cond.setParamValue2(condTable.getString(rec, "paramValue2"));
                            cond.setFormula(condTable.getString(rec, "formula"));
                            cond.setParamType(condTable.getString(rec, "paramType"));

                            // Conditions on the rule's own chkTable are passed to the checker;
                            // conditions on other tables are evaluated here against the entity.
                            if (cond.getTableName().equals(item.getChkTable())) {
                                condList.add(cond);
                            } else {
                                Object value = BsRuleCheckerUtil.validCondition(1, cond, module, ruleName,
                                        entity);
                                // A Boolean result sets status 1 for true or -1 for false; any
                                // other result is taken as an SQL select fragment to be run in one
                                // combined query below.
                                if (value instanceof Boolean) {
                                    cond.setStatus(ConvertLib.toBoolean(value) ? 1 : -1);
                                } else {
                                    sqlStr.append(" union all " + ConvertLib.toString(value));
                                }
                                chkList.put(cond.getName(), cond);
                            }
                        }
                    }
                }

                if (sqlStr.toString().length() > 0) {
                    // The fragments are chained with "union all" after a fixed first select, so
                    // one query returns the paramName of each satisfied condition; those
                    // conditions get status 1 and the others are left as they are.
                    SqlTable chkCond = BsRuleCheckerUtil
                            .validCondition("select 'test' as paramName " + sqlStr.toString());
                    if (chkCond != null && chkCond.size() > 0) {

                        for (int rec = 1; rec <= chkCond.size(); rec++) {
                            if (chkList.containsKey(chkCond.getString(rec, "paramName"))) {
                                chkList.get(chkCond.getString(rec, "paramName")).setStatus(1);
                            }
                        }
                    }
                }

                // The checker runs when there are no conditions, when chkCondition accepts the
                // evaluated ones, or when any condition is on chkTable and so is left to the
                // checker; it is skipped only when conditions exist, chkCondition rejects them and
                // none are on chkTable.
                if (condTable == null || condTable.size() == 0
                        || BsRuleCheckerUtil.chkCondition(chkList)
                        || (!BsRuleCheckerUtil.chkCondition(chkList) && condList.size() > 0)) {
                    // Only parameters written in the formula as "[name]" are passed on.
                    List<BsRuleParam> paramList = matchParam(item.getFormula(), item.getParamList());

                    // allowNs is checked by a dedicated checker class
                    if (item.getName().equals("allowNs")) {
                        // The allowNs rule is redirected to the AllowNsChecker class and method on
                        // a separate copy of the item.
                        item = ClassLib.copyObject(item);
                        item.setEjbClass("com.zaldator.erp.trdg.ejb.checker.bsrule.AllowNsChecker");
                        item.setEjbMethod("allowNs");
                    }
                    // A null result, from a checker error or a null return, counts as passing
                    // because no row is written.
                    BsRuleChkResult result = processItemFormula(item, paramList, condList, entity, tolerance);
                    if (result != null && !result.isStatus()) {
                        int rec = myTable.addRow();
                        // canSave is false only when the setting prohibits saving for this user,
                        // as decided by checkProbitted.
                        myTable.setValue(rec, "canSave", !item.isProbitted());
                        myTable.setValue(rec, "status", result.isStatus());
                        // retValue is converted according to the rule's retType, lower-cased.
                        myTable.setValue(rec, "retValue",
                                BsRuleCheckerUtil.getValue(item.getRetType().toLowerCase(), result.getRetValue()));
                        // Only chkBsRules needs the error key, message and serialized result, so
                        // the ws methods skip them.
                        if (needShow) {
                            myTable.setValue(rec, "errorKey", item.getErrorKey());
                            myTable.setValue(rec, "itemMess", item.getMess());
                            myTable.setValue(rec, "jsonParam", MacJSONUtil.objectToJson(result));
                        }
                    }
                }
            }
        }

        return myTable;

    }

    /**
     * Process item formula.
     *
     * @param item     the item
     * @param paramList the param list
     * @param condList the cond list
     * @param entity   the entity
     * @param tolerance the tolerance
     * @return the bs rule chk result
     */
    private BsRuleChkResult processItemFormula(BsRuleItem item, List<BsRuleParam> paramList,
                                               List<BsRuleCond> condList, SqlEntity entity, double tolerance) {

        // The checker class is loaded by name and instantiated through its no-argument constructor
        // on every call, then its method taking (BsRuleItem, List, List, SqlEntity, double) is
        // invoked.
        try {
            Class<?> classz = Class.forName(item.getEjbClass());
            Object ejcClass = classz.newInstance();
            if (ejcClass == null) {
                CawLog.error("ejcClass:" + item.getEjbClass() + " is miss!");
                return null;
            }
            Method method = ejcClass.getClass().getMethod(item.getEjbMethod(), BsRuleItem.class, List.class,
                    List.class, SqlEntity.class, double.class);
            if (method == null) {
                CawLog.error("ejcMethod:" + item.getEjbMethod() + " is miss!");
                return null;
            }
            Object result = method.invoke(ejcClass, item, paramList, condList, entity, tolerance);
            if (result == null) {
                return null;
            }
            // A return value of another type is treated as a failure with no retValue.
            if (result instanceof BsRuleChkResult) {
                return (BsRuleChkResult) result;
            } else {
                BsRuleChkResult errorResult = new BsRuleChkResult();
                errorResult.setStatus(false);
                errorResult.setRetValue(null);
                return errorResult;
            }

        } catch (Exception e) {
            // Any exception, including a missing class or method, is logged and yields null, which
            // chkBsRuleMethod treats as a pass.
            CawLog.logException(e);
        }

        return null;
    }

    /**
     * Inits the table.
     *
     * @return the sql table
     */
    private SqlTable initTable() {
        // Columns of the check result row read by chkBsRules and both wsChkBsRules methods.
        SqlTable myTable = new SqlTable();

        myTable.addField(new SqlTableField("canSave", Boolean.class));
        myTable.addField(new SqlTableField("status", Boolean.class));
        myTable.addField(new SqlTableField("retValue", Object.class));
        myTable.addField(new SqlTableField("itemMess", String.class));
        myTable.addField(new SqlTableField("errorKey", String.class));
        myTable.addField(new SqlTableField("jsonParam", String.class));
        return myTable;
    }

    /**
     * Match param.
     *
     * @param formula the formula
     * @param params  the params
     * @return the list
     */
    private List<BsRuleParam> matchParam(String formula, Map<String, BsRuleParam> params) {
        // Keeps declared parameters whose name appears in the formula in square brackets; e.g.
        // formula "[qty]>[limit]" with parameters qty, limit and price yields qty and limit, and
        // price is logged as missing.
        List<BsRuleParam> paramList = new ArrayList<BsRuleParam>();

        if (params == null) {
            return paramList;
        }

        for (String name : params.keySet()) {
            if (formula.contains("[" + name + "]")) {
                paramList.add(params.get(name));
            } else {
                CawLog.error("param:" + name + " is miss!");
            }
        }

        return paramList;
    }

    /**
     * Gets the probitted.
     *
     * @param createUid   the create uid
     * @param ruleSetting the rule setting
     * @param rowIndex    the row index
     * @return the probitted
     */
    private boolean getProbitted(long createUid, SqlTable ruleSetting, int rowIndex) {
        // Reads the prohibited flag and exemption lists from the given setting row; beId comes
        // from that row, not from the entity.
        return checkProbitted(ruleSetting.getBoolean(rowIndex, "probitted"), createUid,
                ruleSetting.getLong(rowIndex, "beId"), ruleSetting.getString(rowIndex, "roleList"),
                ruleSetting.getString(rowIndex, "userList"));
    }

    // Returns the prohibited flag unless the user is exempt through a role in roleList or an id in
    // userList; exemptions are only looked up when the flag is true and a user id is known.
    public boolean checkProbitted(boolean defProbitted, long createUid, long beId, String roleList, String userList) {

        UserDto user = CawContext.getUser();
        // createUid 0 means the logged-in user; with neither, the flag is returned unchanged.
        if (createUid == 0 && user != null) {
            createUid = user.getUid();
        }
        if (defProbitted && createUid != 0) {
            if (!roleList.isEmpty()) {
                // Backslashes and single quotes are doubled before roleList is placed inside the
                // SQL string literal, where find_in_set matches roleId against the comma-separated
                // list.
                String safeRoleList = roleList.replace("\\", "\\\\").replace("'", "''");
                SqlTable roleTable = CawDs.getSqlResult("select hId from userrole where hId ="
                        + createUid + " and beId =" + beId + " and find_in_set(roleId, '" + safeRoleList
                        + "');");
                // Any userrole row for this user under beId with a listed role lifts the
                // prohibition.
                if (roleTable != null && roleTable.size() > 0) {
                    return false;
                }
            }

            if (!userList.isEmpty()) {

                // Entries are compared as exact strings with the user id, e.g. userList "3,7"
                // exempts user 7 but "3, 7" does not.
                String[] userIds = userList.split(",");
                for (String userId : userIds) {

                    if (userId.equals(createUid + "")) {
                        return false;
                    }
                }

            }

        }

        return defProbitted;
    }

    // Merges rule definitions for a module: items from every SpecBsRuleItem implementation for
    // beId first, then copies of the cached definitions, which replace spec items of the same
    // name. When no implementation contributes anything the cached BsRule is returned as is,
    // possibly null.
    public BsRule getBsRule(Long beId, String module) {

        HashMap<String, BsRuleItem> items = new HashMap<String, BsRuleItem>();
        List<SpecBsRuleItem> instanceList = MacUtil.getAllImplClassInstance(SpecBsRuleItem.class.getName(),
                SpecBsRuleItem.class);
        // When several implementations supply the same name, the later one in instanceList wins.
        for (SpecBsRuleItem impl : instanceList) {
            List<BsRuleItem> specItems = impl.getSpecBsRuleItem(beId, module);
            if (specItems != null && specItems.size() > 0) {
                for (BsRuleItem specItem : specItems) {
                    items.put(specItem.getName(), specItem);
                }
            }
        }

        BsRule rule = (BsRule) CawCache.getObject("erp_bsRule", module);
        if (items.size() > 0) {
            BsRule newRule = new BsRule();
            newRule.setModule(module);
            if (rule != null) {
                for (String itemName : rule.getChkList().keySet()) {
                    items.put(itemName, BsRuleCheckerUtil.copyBsRuleItem(rule.getChkList().get(itemName)));
                }
            }
            newRule.setChkList(items);
            return newRule;
        }
        return rule;
    }

}
