package com.zaldator.core.share.query.entities;

import com.zaldator.core.share.query.H2DataType;
import com.zaldator.core.share.query.QueryOutputInfo;

/** A column a query handler adds to (or changes in) a query's output: its code, source, label, type, size and whether it is hidden. */
public class QueryOutputColumn extends QueryOutputInfo {

    private static final long serialVersionUID = 1L;

    private String messCode = "";
    private H2DataType dataType = H2DataType.Auto;
    private int precision;
    private int scale;
    private boolean hide;
    private boolean removeTableMess;

    public String getMessCode() {
        return messCode;
    }

    public void setMessCode(String messCode) {
        this.messCode = messCode;
    }

    public H2DataType getDataType() {
        return dataType;
    }

    public void setDataType(H2DataType dataType) {
        this.dataType = dataType;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isRemoveTableMess() {
        return removeTableMess;
    }

    public void setRemoveTableMess(boolean removeTableMess) {
        this.removeTableMess = removeTableMess;
    }

}
