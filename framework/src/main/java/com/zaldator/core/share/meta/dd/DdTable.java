package com.zaldator.core.share.meta.dd;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A table of the data dictionary, read from the program's schema: its columns in their order,
 * its primary key, its foreign keys and the keys of other tables that point at it.
 */
public class DdTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String mess = "";
    private String pk = "id";
    private boolean virtual;
    private boolean onlyInMain;
    private boolean supportUdf = true;
    private Map<String, DdColumn> column = new LinkedHashMap<>();
    private Map<String, DdFk> fk = new LinkedHashMap<>();
    private Map<String, RefFk> refFk = new LinkedHashMap<>();

    /** Adds a column; an existing column of that name is only replaced when replace is true. */
    public void addColumn(DdColumn col, boolean replace) {
        if (replace || !column.containsKey(col.getName())) {
            column.put(col.getName(), col);
        }
    }

    public boolean isFkColumn(String colName) {
        for (DdFk key : fk.values()) {
            if (key.getColumns().equals(colName)) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getColKeys() {
        return column.keySet();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean isOnlyInMain() {
        return onlyInMain;
    }

    public void setOnlyInMain(boolean onlyInMain) {
        this.onlyInMain = onlyInMain;
    }

    public boolean isSupportUdf() {
        return supportUdf;
    }

    public void setSupportUdf(boolean supportUdf) {
        this.supportUdf = supportUdf;
    }

    public Map<String, DdColumn> getColumn() {
        return column;
    }

    public Map<String, DdFk> getFk() {
        return fk;
    }

    public Map<String, RefFk> getRefFk() {
        return refFk;
    }
}
