package com.zaldator.core.share.ebi;

import java.io.Serializable;

/** A column of an EBI query result: its code, the alias of the query table it comes from, its label and whether it holds record ids. */
public class EbiOutputColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code = "";
    private String queryAlias = "";
    private String messCode = "";
    private boolean idField;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getQueryAlias() {
        return queryAlias;
    }

    public void setQueryAlias(String queryAlias) {
        this.queryAlias = queryAlias;
    }

    public String getMessCode() {
        return messCode;
    }

    public void setMessCode(String messCode) {
        this.messCode = messCode;
    }

    public boolean isIdField() {
        return idField;
    }

    public void setIdField(boolean idField) {
        this.idField = idField;
    }

}
