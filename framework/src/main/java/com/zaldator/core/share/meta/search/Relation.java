package com.zaldator.core.share.meta.search;

import java.io.Serializable;

/** A join from a column of a searched table to a column of another searched table (StInfo). */
public class Relation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String col;
    private String tarSt;
    private String tarCol = "id";

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getTarSt() {
        return tarSt;
    }

    public void setTarSt(String tarSt) {
        this.tarSt = tarSt;
    }

    public String getTarCol() {
        return tarCol;
    }

    public void setTarCol(String tarCol) {
        this.tarCol = tarCol;
    }

}
