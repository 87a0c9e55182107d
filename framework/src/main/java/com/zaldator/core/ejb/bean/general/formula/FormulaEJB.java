package com.zaldator.core.ejb.bean.general.formula;

import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.core.share.dto.formula.FormulaDto;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.restful.FormulaRestful;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * Works out a formula with the values of its variables (FormulaUtil.execFormula) for the callers of the REST root:
 * the value in the formula's type as JSON, or, for a formula that fails, nothing when the caller does not ask for the
 * error (throwEx) and the error otherwise.
 */
@Stateless(name = "FormulaEJB")
@Local(FormulaRestful.class)
public class FormulaEJB implements FormulaRestful {

    @Override
    public Response wsExec(String dto) {
        FormulaDto formula = JSON.parseObject(dto, FormulaDto.class);
        String value = FormulaUtil.execFormula(formula.getFormula(), new HashMap<>(formula.getData()),
                formula.getType().getValue());
        if (value == null && formula.isThrowEx()) {
            return CheckMsgLib.createErrorResp(CawError.INVALID_PARAM, formula.getFormula());
        }
        return Response.ok(value == null ? "" : value).build();
    }
}
