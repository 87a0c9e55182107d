package com.zaldator.erp.pjm.share.data;

public class ItemDto {

    public void setLot(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getLevelNo() {
        throw new UnsupportedOperationException();
    }

    public long getPjId() {
        throw new UnsupportedOperationException();
    }

    public String getDescription() {
        throw new UnsupportedOperationException();
    }

    public void setLevel(Integer arg0) {
        throw new UnsupportedOperationException();
    }

    public void setLevelNo(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setSourceType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setRemarks(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDescription(String arg0) {
        throw new UnsupportedOperationException();
    }

    public long getCodeId() {
        throw new UnsupportedOperationException();
    }

    public void setItemNo(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getItemNo() {
        throw new UnsupportedOperationException();
    }

    public void setId(Long arg0) {
        throw new UnsupportedOperationException();
    }

    public int getLevel() {
        throw new UnsupportedOperationException();
    }

    public void setPjId(Long arg0) {
        throw new UnsupportedOperationException();
    }

    public void setAccId(Long arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getRemarks() {
        throw new UnsupportedOperationException();
    }

    public void setCodeId(Long arg0) {
        throw new UnsupportedOperationException();
    }

    public String getLot() {
        throw new UnsupportedOperationException();
    }
}
