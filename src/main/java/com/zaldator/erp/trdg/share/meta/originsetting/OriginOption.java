/*
 * Serializable option for one origin within a module's price or desc setting. It holds the origin
 * key, a label, an ejbClass/ejbMethod pair, a priority and three flags. OriginSettingProcessor
 * creates one for each distinct option element and adds it to a ModuleOrigin.
 */
package com.zaldator.erp.trdg.share.meta.originsetting;

import java.io.Serializable;

public class OriginOption implements Serializable {

    private static final long serialVersionUID = -8084384368592645013L;

    private String origin;
    private String label;
    private String ejbClass;
    private String ejbMethod;
    /**
     * Read through ConvertLib.toInteger from the priority attribute; this class does no ordering
     * by it.
     */
    private int priority;
    /**
     * A bare instance has all three flags false; when built from XML, enableConsiderUnit is given
     * "true" as its fallback, defConsiderUnitValue "false", and nonApproved no fallback.
     */
    private boolean nonApproved;
    private boolean enableConsiderUnit;
    private boolean defConsiderUnitValue;

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getEjbClass() {
        return ejbClass;
    }

    public void setEjbClass(String ejbClass) {
        this.ejbClass = ejbClass;
    }

    public String getEjbMethod() {
        return ejbMethod;
    }

    public void setEjbMethod(String ejbMethod) {
        this.ejbMethod = ejbMethod;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isNonApproved() {
        return nonApproved;
    }

    public void setNonApproved(boolean nonApproved) {
        this.nonApproved = nonApproved;
    }

    public boolean isEnableConsiderUnit() {
        return enableConsiderUnit;
    }

    public void setEnableConsiderUnit(boolean enableConsiderUnit) {
        this.enableConsiderUnit = enableConsiderUnit;
    }

    public boolean isDefConsiderUnitValue() {
        return defConsiderUnitValue;
    }

    public void setDefConsiderUnitValue(boolean defConsiderUnitValue) {
        this.defConsiderUnitValue = defConsiderUnitValue;
    }
}
