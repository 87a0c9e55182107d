/*
 * A serializable bean tying a mail to module records: the module, an entity id, the record ids, a
 * report provider code, a sender key and a from address. MacEmail carries one in its si field.
 */
package com.zaldator.core.share.emsi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/** The records a mail is sent about: their module and ids, the report provider that prints them and the sender. */
public class ModuleSenderInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String module = "";
    /**
     * A primitive long, so an entity id that was never set reads as 0.
     */
    private long entityId;
    /**
     * Starts as an empty ArrayList of record ids. setIdlsit keeps the collection it is given, so
     * it may be any Collection kind, or null.
     */
    private Collection<Long> idlsit = new ArrayList<>();
    private String providerCode = "";
    private String senderKey = "";
    /**
     * Independent of MacEmail's own from field; setting one does not change the other.
     */
    private String from = "";

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public Collection<Long> getIdlsit() {
        return idlsit;
    }

    public void setIdlsit(Collection<Long> idlsit) {
        this.idlsit = idlsit;
    }

    public String getProviderCode() {
        return providerCode;
    }

    public void setProviderCode(String providerCode) {
        this.providerCode = providerCode;
    }

    public String getSenderKey() {
        return senderKey;
    }

    public void setSenderKey(String senderKey) {
        this.senderKey = senderKey;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

}
