/*
 * Carries one user's own settings as plain fields. These are the default business entity ids, the
 * follow flag, the edit-table paging flag, the email book and the sender table. The lists start
 * empty and paging starts false.
 */
package com.zaldator.core.share.dto;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.email.EmailBookDto;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A user's own settings: default business entities, whether screens follow the chosen one, paging of edit tables, the email book and the mail accounts to send from. */
public class UserSettingDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> defBeIds = new ArrayList<>();
    private boolean followBE;
    /**
     * A boxed Boolean, so a setter can store null. isEnableEditTablePaging then returns null, and
     * unboxing that in a caller throws NullPointerException.
     */
    private Boolean enableEditTablePaging = Boolean.FALSE;
    private List<EmailBookDto> emailBook = new ArrayList<>();
    /**
     * Starts null, unlike the lists, until a sender table is set.
     */
    private SqlTable emailSender;

    public List<Long> getDefBeIds() {
        return defBeIds;
    }

    public void setDefBeIds(List<Long> defBeIds) {
        this.defBeIds = defBeIds;
    }

    public boolean isFollowBE() {
        return followBE;
    }

    public void setFollowBE(boolean followBE) {
        this.followBE = followBE;
    }

    public Boolean isEnableEditTablePaging() {
        return enableEditTablePaging;
    }

    public void setEnableEditTablePaging(Boolean enableEditTablePaging) {
        this.enableEditTablePaging = enableEditTablePaging;
    }

    public List<EmailBookDto> getEmailBook() {
        return emailBook;
    }

    public void setEmailBook(List<EmailBookDto> emailBook) {
        this.emailBook = emailBook;
    }

    public SqlTable getEmailSender() {
        return emailSender;
    }

    public void setEmailSender(SqlTable emailSender) {
        this.emailSender = emailSender;
    }

}
