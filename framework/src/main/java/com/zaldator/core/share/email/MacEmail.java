package com.zaldator.core.share.email;

import com.zaldator.core.share.emsi.ModuleSenderInfo;

import java.util.List;
import java.util.Set;

public class MacEmail {

    public void addAttachment(MacEmail.MacEmailAttachment arg0) {
        throw new UnsupportedOperationException();
    }

    public void setContent(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setSubject(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getSi() {
        throw new UnsupportedOperationException();
    }

    public Object getCc() {
        throw new UnsupportedOperationException();
    }

    public void setSi(ModuleSenderInfo arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCc(Set<String> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTo(List<String> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setGroupKey(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void addTo(String arg0) {
        throw new UnsupportedOperationException();
    }

    public List<IMacEmailAttachment> getAttachments() {
        throw new UnsupportedOperationException();
    }

    public Object getTo() {
        throw new UnsupportedOperationException();
    }

    public void setFrom(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getBcc() {
        throw new UnsupportedOperationException();
    }

    public void setBcc(Set<String> arg0) {
        throw new UnsupportedOperationException();
    }

    public static class MacEmailAttachment {

        public void setFileName(String arg0) {
            throw new UnsupportedOperationException();
        }

        public void setFilePath(String arg0) {
            throw new UnsupportedOperationException();
        }

        public void setContentType(String arg0) {
            throw new UnsupportedOperationException();
        }
    }
}
