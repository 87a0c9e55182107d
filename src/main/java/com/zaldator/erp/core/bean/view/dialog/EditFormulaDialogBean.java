/*
 * Prepares the data for a formula-editing dialog and hands the edited result back to the caller.
 * On initialization it reads the caller's "outputInfos" parameter as JSON and turns each column
 * into a tree node. Each node carries a display name, a data type, an icon and format settings
 * taken from the column's pattern. The node list is published as the "treeData" variable, together
 * with the incoming "forluma" text. When the user presses OK, the page posts its value as the
 * "data" request parameter, and that value becomes the dialog's result.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.pattern.TextPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.entity.TreeOutputColumn;
import com.zaldator.erp.core.share.entity.TreeOutputInfo;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.List;
import java.util.UUID;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreEditFormulaDialog")
@ViewScoped
public class EditFormulaDialogBean extends ViewBean {

    private static final long serialVersionUID = 1L;
    /**
     * Tree nodes built by initOutputFields, one JSON object per output column, in input order; it
     * is replaced with a new array on each initialization.
     */
    private JSONArray outputFields;

    @Override
    protected void initialized() {
        // The parameter arrives as JSON text and is converted into typed columns first, because
        // the nodes must exist before the next step serializes them into "treeData".
        List<TreeOutputColumn> outputInfos = MacJSONUtil.jsonToList(ConvertLib.toString(getController().getParam("outputInfos")), TreeOutputColumn.class);
        initOutputFields(outputInfos);

        getController().setVariable("treeData", JSONArray.toJSONString(outputFields));
        getController().setVariable("forluma", ConvertLib.toString(getController().getParam("forluma")));
    }

    public String getTitle() {
        // Falls back to the localized "core.formula.edit" message when the caller passes no title
        // or an empty one.
        String title = ConvertLib.toString(getController().getParam("title"));
        if (StringLib.isEmpty(title))
            title = CawGlobal.getMess("core.formula.edit");
        return title;
    }

    /**
     * Dialog beans run under a DialogController, so the inherited controller is cast to reach
     * parameters, variables and closeDialog.
     */
    private DialogController getController() {
        return (DialogController) controller;
    }

    private void initOutputFields(List<TreeOutputColumn> outputInfos) {
        outputFields = new JSONArray();
        for (TreeOutputInfo info : outputInfos) {

            // The display text starts as the description, and a non-empty message code replaces it
            // with the localized message. An empty code is instead filled with the description, so
            // every node carries both values.
            String mess = info.getDesc();
            String messCode = info.getMessCode();

            if (StringLib.isEmpty(messCode)) {
                messCode = info.getDesc();
            } else {
                mess = CawGlobal.getMess(messCode);
            }

            // Each node gets a fresh random id, so ids differ between openings even for the same
            // column. The name joins text and code: description "Amount" with code "amt" gives
            // "Amount[amt]".
            JSONObject obj = new JSONObject();

            // outputs[i].id
            obj.put("id", UUID.randomUUID().toString());

            // outputs[i].name
            obj.put("name", mess + "[" + info.getCode() + "]");

            // outputs[i].messCode
            obj.put("messCode", messCode);

            // outputs[i].fieldName
            obj.put("fieldName", info.getCode());

            // outputs[i].fieldType
            obj.put("fieldType", "system");

            // outputs[i].isParent
            obj.put("isParent", false);

            // These defaults apply when no pattern is found or its type matches none of the
            // branches below, giving a string node with empty format settings.
            String dataType = "String";
            String iconSkin = "string";

            JSONObject formatSetting = new JSONObject();

            // The casts below depend on the type string matching the pattern's class, for example
            // "number" with NumberPattern; a mismatch throws ClassCastException.
            CawPattern pattern = CawGlobal.getPattern(info.getPattern());
            if (pattern != null) {

                String type = pattern.getType();
                if (type != null) {
                    // Lookup and number columns both become numeric nodes. Only number patterns
                    // supply their own limits, mask, decimals and separator flag, while lookups
                    // get a fixed length of 20.
                    if ("lookup".equals(type) || "number".equals(type)) {
                        dataType = "Num";
                        iconSkin = "numeric";

                        if ("number".equals(type)) {

                            NumberPattern nPattern = (NumberPattern) pattern;
                            formatSetting.put("max", nPattern.getMax());
                            formatSetting.put("min", nPattern.getMin());
                            formatSetting.put("length", nPattern.getLength());
                            formatSetting.put("decimal", nPattern.getDecimal());
                            formatSetting.put("mask", nPattern.getMask());
                            formatSetting.put("noSep", nPattern.isNoSep());
                        } else {
                            formatSetting.put("length", 20);
                        }

                    } else if ("options".equals(type)) {

                        // Option lists take their type from the value class: "Integer" gives a
                        // numeric node, while "String" or any other class keeps the string
                        // defaults.
                        OptionsPattern oPattern = (OptionsPattern) pattern;

                        if ("String".equals(oPattern.getValueClass())) {
                            dataType = "String";
                            iconSkin = "string";
                        } else if ("Integer".equals(oPattern.getValueClass())) {
                            dataType = "Num";
                            iconSkin = "numeric";
                        }
                    } else if ("dateTime".equals(type) || "date".equals(type)
                            || "time".equals(type)) {

                        // The three temporal types keep distinct data types but share the date
                        // icon.
                        if ("dateTime".equals(type))
                            dataType = "DateTime";
                        else if ("date".equals(type))
                            dataType = "Date";
                        else
                            dataType = "Time";

                        iconSkin = "date";

                    } else if ("text".equals(type) || "boolean".equals(type)) {

                        // Boolean columns become plain strings with empty format settings, while
                        // text columns also copy their lookup, mask, regex, length, trim and
                        // upper-case rules.
                        dataType = "String";
                        iconSkin = "string";

                        if ("text".equals(type)) {

                            TextPattern tPattern = (TextPattern) pattern;
                            formatSetting.put("lookup", tPattern.getLookup());
                            formatSetting.put("mask", tPattern.getMask());
                            formatSetting.put("regex", tPattern.getRegex());
                            formatSetting.put("length", tPattern.getLength());
                            formatSetting.put("trim", tPattern.isTrim());
                            formatSetting
                                    .put("upperCase", tPattern.isUpperCase());

                        }
                    }

                }

                // The pattern code is stored only when a pattern was found, so nodes without one
                // have no "pattern" key.
                obj.put("pattern", pattern.getCode());
            }

            // outputs[i].dataType
            obj.put("dataType", dataType);

            // outputs[i].iconSkin
            obj.put("iconSkin", iconSkin);

            // outputs[i].formatSetting
            obj.put("formatSetting", formatSetting);

            outputFields.add(obj);
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {

        String actionCommand = vae.getActionCommand();

        // Only OK and CANCEL are handled, and any other command leaves the dialog open. OK returns
        // the "data" request parameter converted to a string.
        if ("OK".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(
                    DialogObject.DialogStatus.OK,
                    ConvertLib.toString(FacesUtil.getRequestParamMap().get(
                            "data")));
            return;
        }

        // Cancel closes the dialog with no result.
        if ("CANCEL".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(
                    DialogObject.DialogStatus.CANCEL, null);
            return;
        }

    }

}
