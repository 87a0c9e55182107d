/*
 * Gathers all that is needed to send one mail. Recipients sit in insertion-ordered sets without
 * repeats, attachments in a list, and si holds the ModuleSenderInfo of the records concerned.
 * Addresses and attachments can be added one at a time, or the recipient sets can be replaced
 * whole.
 */
package com.zaldator.core.share.email;

import com.zaldator.core.share.emsi.ModuleSenderInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A mail to send: from, to, cc, bcc, subject, content, attachments, and the records it is about. */
public class MacEmail implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A file attached to a mail. */
    public static class MacEmailAttachment extends IMacEmailAttachment {

        private static final long serialVersionUID = 1L;
    }

    private String from = "";
    /**
     * Entries are matched by exact string equality, so two addresses that differ only in case stay
     * as two entries.
     */
    private Set<String> to = new LinkedHashSet<>();
    private Set<String> cc = new LinkedHashSet<>();
    private Set<String> bcc = new LinkedHashSet<>();
    private String subject = "";
    private String content = "";
    private String groupKey = "";
    /**
     * Null until setSi is called, since no default instance is created.
     */
    private ModuleSenderInfo si;
    private List<IMacEmailAttachment> attachments = new ArrayList<>();

    public void addTo(String address) {
        to.add(address);
    }

    /**
     * Accepts only the nested subclass, yet getAttachments returns the list itself, so callers can
     * add any IMacEmailAttachment through it.
     */
    public void addAttachment(MacEmailAttachment attachment) {
        attachments.add(attachment);
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** The addresses to send to, each once, in the order given. */
    public Set<String> getTo() {
        return to;
    }

    public void setTo(Collection<String> to) {
        // Copies the collection into a new LinkedHashSet, dropping repeats and keeping order. A
        // null argument throws NullPointerException. setCc and setBcc instead keep the set they
        // are given.
        this.to = new LinkedHashSet<>(to);
    }

    public Set<String> getCc() {
        return cc;
    }

    public void setCc(Set<String> cc) {
        this.cc = cc;
    }

    public Set<String> getBcc() {
        return bcc;
    }

    public void setBcc(Set<String> bcc) {
        this.bcc = bcc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** Mails of one group (a mass mail) share the key. */
    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public ModuleSenderInfo getSi() {
        return si;
    }

    public void setSi(ModuleSenderInfo si) {
        this.si = si;
    }

    public List<IMacEmailAttachment> getAttachments() {
        return attachments;
    }
}
