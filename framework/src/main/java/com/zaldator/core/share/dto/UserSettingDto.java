package com.zaldator.core.share.dto;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.email.EmailBookDto;

import java.io.Serializable;
import java.util.List;

public class UserSettingDto {

    public List<EmailBookDto> getEmailBook() {
        throw new UnsupportedOperationException();
    }

    public List<Long> getDefBeIds() {
        throw new UnsupportedOperationException();
    }

    public SqlTable getEmailSender() {
        throw new UnsupportedOperationException();
    }

    public Serializable isEnableEditTablePaging() {
        throw new UnsupportedOperationException();
    }

    public boolean isFollowBE() {
        throw new UnsupportedOperationException();
    }
}
