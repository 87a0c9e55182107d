/*
 * Records one audit trail entry as plain fields. These are the business entity id, the module and
 * menu code, and the code and description of the record acted on. It also holds the operation with
 * its description and extra information, and an execution time. Every string starts empty and both
 * longs start at 0, so getters return null only after a setter passed null.
 */
package com.zaldator.core.share.dto;

import java.io.Serializable;

/** An entry of the audit trail: which record of which module had which operation done to it, and how long it took. */
public class AuditTrailData implements Serializable {

    private static final long serialVersionUID = 1L;

    private long beId;
    private String moduleName = "";
    private String menuCode = "";
    private String code = "";
    private String desc = "";
    /**
     * operation, operationDesc and operationInfo are free-form strings, and this class fixes no
     * set of allowed values for them.
     */
    private String operation = "";
    private String operationDesc = "";
    private String operationInfo = "";
    /**
     * A plain long, and this class fixes no unit for it.
     */
    private long exeTime;

    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getMenuCode() {
        return menuCode;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperationDesc() {
        return operationDesc;
    }

    public void setOperationDesc(String operationDesc) {
        this.operationDesc = operationDesc;
    }

    public String getOperationInfo() {
        return operationInfo;
    }

    public void setOperationInfo(String operationInfo) {
        this.operationInfo = operationInfo;
    }

    public long getExeTime() {
        return exeTime;
    }

    public void setExeTime(long exeTime) {
        this.exeTime = exeTime;
    }

}
