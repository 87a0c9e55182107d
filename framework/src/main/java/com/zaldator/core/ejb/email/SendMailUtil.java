package com.zaldator.core.ejb.email;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.UserSettingDto;
import com.zaldator.core.share.email.EmailServerCfg;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.server.CawGlobal;

/** The mail accounts that the program sends with. */
public class SendMailUtil {

    /**
     * The account of a sender: 0 (or none) is the program's own account (the global setting's
     * mail server); another id is one of the current user's senders (UserSettingDto.getEmailSender:
     * id, mailUser, mailAccount), sent through the program's mail server. An unknown sender gives
     * the program's account.
     */
    public static EmailServerCfg getMailCfg(Long senderId) {
        EmailServerCfg server = CawGlobal.getGlobalOption().getEmailServerCfg();
        UserDto user = CawContext.getUser();
        if (senderId == null || senderId == 0 || user == null || user.getUid() == null) {
            return server;
        }
        UserSettingDto setting = UserLib.getSetting(user.getUid());
        SqlTable senders = setting == null ? null : setting.getEmailSender();
        if (senders != null) {
            for (int row = 1; row <= senders.size(); row++) {
                if (senders.getLong(row, "id") == senderId) {
                    return new EmailServerCfg(senders.getString(row, "mailAccount"), senders.getString(row, "mailUser"),
                            server.getHost(), server.getPort(), server.getPassword());
                }
            }
        }
        return server;
    }
}
