/*
 * Edits a lot-number format as an ordered list of GenLotnoRule segments. initialized reads the
 * settingData JSON and the items tree from the dialog params and publishes emptyStr, codeUpper and
 * codeLen as variables. It then parses the stored rules, or starts with one transaction-number
 * rule. Changing a rule's type resets its sample ruleStr. Add, delete and reorder actions change
 * the rules list in place and refresh parts of the page, and rulePreview renders a sample code.
 * Confirm checks that there is at most one serial-number segment and that the total length is
 * within codeLen, then writes emptyStr, length and the serialized rules into settingData and
 * closes with it.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.trdg.bean.view.module.LotnoConfBean;
import com.zaldator.erp.trdg.share.entity.GenLotnoRule;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgLotnoFormatDetail")
@ViewScoped
public class LotnoFormatDetailBean extends ViewBean {

    private static final long serialVersionUID = 1L;

    /**
     * The rules list is the single state that the view iterates and that every action and the
     * validation work on.
     */
    private List<GenLotnoRule> rules = new ArrayList<GenLotnoRule>();

    /**
     * Field choices from the opener; the entityField rule type takes its first node.
     */
    private TreeComboData items = null;

    @Override
    protected void initialized() {
        super.initialized();

        // 處理傳入參數
        final JSONObject settingData = (JSONObject) ((DialogController) controller).getParam("settingData");
        items = (TreeComboData) ((DialogController) controller).getParam("items");
        controller.setVariable("emptyStr", settingData.getBoolean("emptyStr"));
        boolean codeUpper = settingData.getBoolean("codeUpper");
        controller.setVariable("codeUpper", codeUpper);

        // fastjson's getIntValue yields 0 when the key is absent, and checkGenLotnoRule then
        // rejects any rule list with a positive total length.
        controller.setVariable("codeLen", settingData.getIntValue("codeLen"));

        String settingJsonString = settingData.getString("settings");
        if (!StringLib.isEmpty(settingJsonString)) {
            // "settings" holds the rules as a JSON array string, in the same form that confirm
            // writes back.
            rules = JSON.parseArray(settingJsonString, GenLotnoRule.class);
        } else {
            // When no settings are stored, the list starts with one transaction-number segment: 20
            // long, itcDir "left", padded with "0", and with the upper/lower flag set to 1 when
            // codeUpper is true, otherwise 0.
            GenLotnoRule rule = new GenLotnoRule();
            rule.setType("tranNo");
            rule.setItcDir("left");
            rule.setLength(20);
            rule.setReplenish("0");
            rule.setUperLower(codeUpper ? 1 : 0);
            rule.setRuleStr("TRANNO");
            rule.setAddInsert(1);
            rules.add(rule);
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        if ("type".equals(vce.getComponent().getId())) {
            // The rule is the row whose type selector fired, taken from the component's iterator
            // variable.
            GenLotnoRule rule = (GenLotnoRule) FacesUtil.getInteratorVar(vce.getComponent());
            if (rule != null) {
                // The year, month and day branches need the formatted date to contain two '-'
                // separators: the year is the text before the first one, the month is the text
                // between them, and the day is the text after the last one.
                String dateStr = DateFormatLib.getDateFormat(DateLib.getCurDate());
                switch (rule.getType()) {
                    case "tranNo":
                        rule.setRuleStr("TRANNO");
                        break;
                    case "year":
                        rule.setRuleStr(dateStr.substring(0, dateStr.indexOf("-")));
                        break;
                    case "month":
                        rule.setRuleStr(dateStr.substring(dateStr.indexOf("-") + 1, dateStr.lastIndexOf("-")));
                        break;
                    case "day":
                        rule.setRuleStr(dateStr.substring(dateStr.lastIndexOf("-") + 1, dateStr.length()));
                        break;
                    // Uses the value of the first node in items, or null when the tree has no
                    // nodes.
                    case "entityField":
                        TreeComboData data = getItems();
                        if (data.getNode().size() > 0) {
                            String value = (String) ((TreeComboNode) data.getNode().get(0)).getValue();
                            rule.setRuleStr(value);
                        } else {
                            rule.setRuleStr(null);
                        }
                        break;
                    case "docType":
                        rule.setRuleStr("AN");
                        break;
                    case "be":
                        rule.setRuleStr("AA");
                        break;
                    case "dept":
                        rule.setRuleStr("DEPT");
                        break;
                    case "expDate":
                        rule.setRuleStr(dateStr.replace("-", ""));
                        break;
                    case "textAttr1":
                        rule.setRuleStr("TEXT1");
                        break;
                    case "textAttr2":
                        rule.setRuleStr("TEXT2");
                        break;
                    case "textAttr3":
                        rule.setRuleStr("TEXT3");
                        break;
                    case "textAttr4":
                        rule.setRuleStr("TEXT4");
                        break;
                    // A serial number also forces the padding character to "0".
                    case "serialNo":
                        rule.setRuleStr("1");
                        rule.setReplenish("0");
                        break;
                    case "dateAttr1":
                        rule.setRuleStr(dateStr.replace("-", ""));
                        break;
                    case "dateAttr2":
                        rule.setRuleStr(dateStr.replace("-", ""));
                        break;
                    case "dateAttr3":
                        rule.setRuleStr(dateStr.replace("-", ""));
                        break;
                    case "dateAttr4":
                        rule.setRuleStr(dateStr.replace("-", ""));
                        break;
                    // An unlisted type gets an empty sample string.
                    default:
                        rule.setRuleStr("");
                        break;
                }
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // The base handler runs first for every action.
        super.actionPerformed(vae);
        final String actionCommand = vae.getActionCommand();
        if ("confirm".equals(actionCommand)) {
            if (!checkGenLotnoRule()) {
                return;
            }
            // The settingData param object is updated and then returned as the OK result.
            final JSONObject settingData = (JSONObject) ((DialogController) controller).getParam("settingData");
            settingData.put("emptyStr", controller.getVariable("emptyStr"));
            // For example, rules of length 8 and 4 give 12, and any rule list gives 0 when
            // emptyStr is set.
            settingData.put("length", this.getLength());
            settingData.put("settings", JSON.toJSONString(rules));
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, settingData);
            return;
        } else if ("cancel".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        } else if ("rulePreview".equals(actionCommand)) {
            // Escaping keeps backslashes, quotes and line breaks in the preview from ending the
            // script's string literal early.
            FacesAssistant.getCurrentInstance().execute("$('#preValue').html(\"" + escapeJsString(this.getPreviewString()) + "\")");
            return;
        } else if ("deleteRule".equals(actionCommand) || "addRule".equals(actionCommand)) {
            GenLotnoRule rule = (GenLotnoRule) FacesUtil.getInteratorVar(vae.getComponent());
            if (rule != null) {
                boolean update = true;
                // Deleting is refused when only one rule is left, so this action never empties the
                // list, and nothing is refreshed in that case.
                if ("deleteRule".equals(actionCommand)) {
                    if (rules.size() > 1) {
                        rules.remove(rule);
                    } else {
                        update = false;
                    }
                } else {
                    // Adding appends a copy of the clicked rule at the end of the list, not next
                    // to the clicked rule, so later edits to one do not touch the other.
                    rules.add(ClassLib.copyObject(rule));
                }
                if (update) {
                    WebUtil.update(new String[]{"rulesContainer"});
                }
            }
        } else if ("orderLotnoRule".equals(vae.getActionCommand())) {
            // orgIndex arrives 0-based and newIndex arrives 1-based, hence the shift. For example,
            // orgIndex 0 with newIndex 3 moves the first rule to the third position. Pairs that
            // are out of range are ignored and nothing is refreshed.
            String reqOrgIndex = FacesUtil.getRequestParamMap().get("orgIndex");
            String reqNewIndex = FacesUtil.getRequestParamMap().get("newIndex");
            if (!StringLib.isEmpty(reqOrgIndex) && !StringLib.isEmpty(reqNewIndex)) {
                int orgIndex = ConvertLib.toInteger(reqOrgIndex);
                int newIndex = ConvertLib.toInteger(reqNewIndex) - 1;
                if (orgIndex >= 0 && orgIndex < rules.size() && newIndex >= 0 && newIndex < rules.size()) {
                    // newIndex is checked against the size before the removal. With 3 rules,
                    // moving index 0 to index 2 leaves 2 rules, and add(2) then appends, which is
                    // still valid.
                    GenLotnoRule data = rules.remove(orgIndex);
                    if (data != null) {
                        rules.add(newIndex, data);
                    }
                    WebUtil.update(new String[]{"lotnoFormatTable"});
                }
            }
        }
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    private boolean checkGenLotnoRule() {
        // The loop stops at the second serialNo rule it finds, and lengths are summed over the
        // rules visited. For example, lengths 10, 6 and 6 with codeLen 20 total 22, which fails
        // with the overMaxCodeLen message followed by the limit.
        int totalLength = 0;
        int count = 0;
        for (GenLotnoRule rule : rules) {
            if ("serialNo".equals(rule.getType())) {
                count += 1;
            }
            if (count > 1) {
                controller.setVariable("errorInfo", CawGlobal.getMess("multiSerialNo"));
                WebUtil.update(new String[]{"errorInfo"});
                return false;
            }
            totalLength += rule.getLength();
        }
        // Reads the value stored in initialized back as an int.
        int codeLen = (int) controller.getVariable("codeLen");
        if (totalLength > codeLen) {
            controller.setVariable("errorInfo", CawGlobal.getMess("overMaxCodeLen") + " : " + codeLen);
            WebUtil.update(new String[]{"errorInfo"});
            return false;
        }
        return true;
    }

    private int getLength() {
        int length = 0;
        // When emptyStr is set, the length is 0 no matter what the rules are.
        if ((Boolean) controller.getVariable("emptyStr")) {
            return length;
        }
        for (GenLotnoRule rule : rules) {
            length += rule.getLength();
        }
        return length;
    }

    private String getPreviewString() {
        return LotnoConfBean.getPreviewCode(rules, true);
    }

    public List<GenLotnoRule> getRules() {
        return rules;
    }

    public void setRules(List<GenLotnoRule> rules) {
        this.rules = rules;
    }

    public TreeComboData getItems() {
        return items;
    }

    public void setItems(TreeComboData items) {
        this.items = items;
    }
}
