package com.zaldator.core.share.dto.gencode;

import java.io.Serializable;

/** How a module numbers its records: whether codes are generated, only by the program, and whether numbers of deleted records are used again. */
public class GenCodeSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private String moduleName = "";
    private boolean useAutoGen;
    private boolean sysAssignOnly;
    private boolean reuseDelSerialNo;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public boolean isUseAutoGen() {
        return useAutoGen;
    }

    public void setUseAutoGen(boolean useAutoGen) {
        this.useAutoGen = useAutoGen;
    }

    public boolean isSysAssignOnly() {
        return sysAssignOnly;
    }

    public void setSysAssignOnly(boolean sysAssignOnly) {
        this.sysAssignOnly = sysAssignOnly;
    }

    public boolean isReuseDelSerialNo() {
        return reuseDelSerialNo;
    }

    public void setReuseDelSerialNo(boolean reuseDelSerialNo) {
        this.reuseDelSerialNo = reuseDelSerialNo;
    }

}
