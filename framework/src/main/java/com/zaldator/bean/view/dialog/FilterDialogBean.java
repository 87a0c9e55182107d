/*
 * Backs a dialog that edits a filter as a list of rows, each naming a field, an operator and a
 * value. initialized reads the dialog parameters once: the non-group FilterField nodes under
 * "fields" become the field choices, and the criteria of a FilterGroupDto under "cond" become the
 * starting rows. The page edits the rows in place through getConditions, add and remove. ok turns
 * the rows back into a FilterGroupDto with the static filter method and closes the dialog with it.
 * conditions and filter convert in opposite directions and use no bean state.
 */
package com.zaldator.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.dto.FilterCriteria;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * The condition of a row (M18CordchatHander, /view/dialog/filterDialog.faces): the conditions of the filter handed
 * in ("cond"), each a field of "fields", an operator and a value, Add for another and Remove; OK answers the filter
 * (FilterGroupDto) of the conditions that name a field.
 */
@ManagedBean(name = "cawFilterDialog")
@ViewScoped
public class FilterDialogBean extends ViewBean {

    private static final long serialVersionUID = 1L;

    /**
     * Filled only in initialized, and only with the top-level nodes that are not groups; groups
     * are dropped rather than searched for children.
     */
    private final List<FilterField> fields = new ArrayList<>();
    /**
     * The rows bound to the page; add, remove and the page's inputs change this list in place, and
     * ok reads it as it stands.
     */
    private final List<Condition> conditions = new ArrayList<>();

    /** One condition as the page edits it. */
    public static class Condition implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Empty means no field is chosen; filter drops such rows, so a blank row left on the page
         * is ignored on OK.
         */
        private String field = "";
        /**
         * A new row starts with the EQUAL key, which conditions also uses when a criterion has no
         * operator.
         */
        private String operator = Operators.EQUAL.getKey();
        private String value = "";

        public String getField() {
            return field;
        }

        public void setField(String field) {
            // Mapping null to empty keeps the isEmpty test in filter from failing on a null field.
            this.field = field == null ? "" : field;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value == null ? "" : value;
        }
    }

    private DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    protected void initialized() {
        Object data = getController().getParam("fields");
        // Checked by type, so a missing parameter, or one of another type, leaves the field list
        // empty.
        if (data instanceof FilterFieldData) {
            for (Object node : ((FilterFieldData) data).getNode()) {
                if (node instanceof FilterField && !((FilterField) node).isGroup()) {
                    fields.add((FilterField) node);
                }
            }
        }
        Object cond = getController().getParam("cond");
        // Without a FilterGroupDto the dialog opens with no conditions from the caller.
        if (cond instanceof FilterGroupDto) {
            conditions.addAll(conditions((FilterGroupDto) cond));
        }
        // Keeps at least one row on open: with no "cond", or a filter with no DTO criteria, the
        // page starts with one blank EQUAL row.
        if (conditions.isEmpty()) {
            add();
        }
    }

    /** The conditions of a filter's criteria, as the page edits them (the core filter dialog's too). */
    public static List<Condition> conditions(FilterGroupDto filter) {
        List<Condition> conditions = new ArrayList<>();
        for (FilterCriteria criteria : filter.getCriterias()) {
            // Criteria of other FilterCriteria types have no row form and are skipped, so they are
            // lost if the dialog is confirmed.
            if (criteria instanceof FilterCriteriaDto) {
                FilterCriteriaDto dto = (FilterCriteriaDto) criteria;
                Condition condition = new Condition();
                condition.setField(dto.getField());
                // The operator is kept as its key, which getOperator in filter turns back into an
                // Operators value.
                condition.setOperator(dto.getOperator() == null ? Operators.EQUAL.getKey() : dto.getOperator().getKey());
                condition.setValue(ConvertLib.toString(dto.getValue()));
                conditions.add(condition);
            }
        }
        return conditions;
    }

    /** The filter of the conditions that name a field. */
    public static FilterGroupDto filter(List<Condition> conditions) {
        FilterGroupDto filter = new FilterGroupDto();
        for (Condition condition : conditions) {
            // Rows with no field are skipped: rows ("qty", EQUAL, "5") and ("", EQUAL, "") give a
            // filter with one criterion.
            if (!condition.getField().isEmpty()) {
                filter.addCriteria(new FilterCriteriaDto(condition.getField(), Operators.getOperator(condition.getOperator()),
                        condition.getValue()));
            }
        }
        return filter;
    }

    public List<FilterField> getFields() {
        return fields;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    /**
     * Every Operators constant, in declaration order, as the page's operator choices.
     */
    public Operators[] getOperators() {
        return Operators.values();
    }

    public void add() {
        conditions.add(new Condition());
    }

    /**
     * Condition does not override equals, so this removes the very row object passed, not another
     * row holding the same values.
     */
    public void remove(Condition condition) {
        conditions.remove(condition);
    }

    public void ok() {
        // The filter is built from the rows at the moment OK is pressed.
        getController().closeDialog(DialogObject.DialogStatus.OK, filter(conditions));
    }

    public void cancel() {
        getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
    }
}
