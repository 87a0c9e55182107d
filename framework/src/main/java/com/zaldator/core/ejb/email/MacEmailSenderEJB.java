/*
 * Sends a mail through an SMTP account and reports the outcome as a CheckResult. The one-argument
 * sendEmail picks the program's own account and hands over to the two-argument form. That form
 * refuses the mail when no host is set or its group was stopped in DelaySendMailEJB, then builds a
 * Session from getProperties and a message from createMessage. The mail is sent with or without a
 * login, depending on whether the account has a password.
 */
package com.zaldator.core.ejb.email;

import com.zaldator.core.share.email.EmailServerCfg;
import com.zaldator.core.share.email.IMacEmailAttachment;
import com.zaldator.core.share.email.MacEmail;
import com.zaldator.core.share.email.MacEmailSenderLocal;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Sends the program's mails through the SMTP server of a mail account (EmailServerCfg: by default
 * the global setting's emailHost, emailPort, emailUser, emailPassword and emailAddr). The content
 * goes as HTML, with the attachments' files.
 */
@Stateless(name = "MacEmailSenderEJB")
@Local(MacEmailSenderLocal.class)
public class MacEmailSenderEJB implements MacEmailSenderLocal {

    /** Sends from the program's own account. */
    @Override
    public CheckResult sendEmail(MacEmail email) {
        // Sender 0 makes getMailCfg return the global setting's mail server unchanged.
        return sendEmail(email, SendMailUtil.getMailCfg(0L));
    }

    /**
     * Sends the mail; the result passes with the message msg.mailDelivered, or fails with what
     * went wrong (no mail server set, no address, the server's answer).
     */
    @Override
    public CheckResult sendEmail(MacEmail email, EmailServerCfg serverCfg) {
        CheckResult result = new CheckResult();
        // A missing account or host stops the send before any session is made, so nothing is sent.
        if (serverCfg == null || StringLib.isEmpty(serverCfg.getHost())) {
            result.appendCheckMsg(CheckMsgLib.createMsg(CawError.FAILED, "No mail server is set"));
            return result;
        }
        // A mail without a group key always passes. A group stopped 4 minutes ago is refused; one
        // stopped 11 minutes ago passes, and its stop is dropped.
        if (!DelaySendMailEJB.isSendable(email.getGroupKey())) {
            result.appendCheckMsg(CheckMsgLib.createMsg(CawError.FAILED, "The sending of " + email.getGroupKey() + " was stopped"));
            return result;
        }
        try {
            Session session = Session.getInstance(getProperties(serverCfg));
            MimeMessage message = createMessage(session, email, serverCfg);
            // When every to, cc and bcc entry is null or blank, the result fails with
            // EMAILFORMATERROR instead of leaving the transport to throw.
            if (message.getAllRecipients() == null || message.getAllRecipients().length == 0) {
                result.appendCheckMsg(CheckMsgLib.createMsg(CawError.EMAILFORMATERROR, ""));
                return result;
            }
            // No password means no login, matching mail.smtp.auth false in getProperties. With a
            // password, the login is the user name, or else the account's address.
            if (StringLib.isEmpty(serverCfg.getPassword())) {
                Transport.send(message);
            } else {
                Transport.send(message, StringLib.isEmpty(serverCfg.getUserName()) ? serverCfg.getEmailAddr()
                        : serverCfg.getUserName(), serverCfg.getPassword());
            }
        } catch (MessagingException | IOException e) {
            // An address that cannot be parsed, a refusal by the server or an unreadable
            // attachment ends here: it is logged and returned as a failed message.
            CawLog.logException(e);
            result.appendCheckMsg(CheckMsgLib.createExcepMsg(e, e.getMessage()));
            return result;
        }
        // The passing message is built only after Transport.send has returned.
        CheckMsg msg = new CheckMsg();
        msg.setPass(true);
        msg.setInfo_desc(CawGlobal.getMess("msg.mailDelivered"));
        result.appendCheckMsg(msg);
        return result;
    }

    static Properties getProperties(EmailServerCfg serverCfg) {
        Properties props = new Properties();
        props.put("mail.smtp.host", serverCfg.getHost());
        // A port of 0 or below falls back to 25.
        props.put("mail.smtp.port", String.valueOf(serverCfg.getPort() > 0 ? serverCfg.getPort() : 25));
        props.put("mail.smtp.auth", String.valueOf(!StringLib.isEmpty(serverCfg.getPassword())));
        // STARTTLS is always requested. The timeouts are in milliseconds: 30 s to connect and 60 s
        // to wait for each read.
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.connectiontimeout", "30000");
        props.put("mail.smtp.timeout", "60000");
        return props;
    }

    /** The message of the mail: from its sender (else the account's address), to, cc, bcc, HTML content and attached files. */
    static MimeMessage createMessage(Session session, MacEmail email, EmailServerCfg serverCfg)
            throws MessagingException, IOException {
        MimeMessage message = new MimeMessage(session);
        // The mail's own sender wins over the account's address. When both are empty, no From is
        // set.
        String from = StringLib.isEmpty(email.getFrom()) ? serverCfg.getEmailAddr() : email.getFrom();
        if (!StringLib.isEmpty(from)) {
            message.setFrom(new InternetAddress(from));
        }
        addRecipients(message, Message.RecipientType.TO, email.getTo());
        addRecipients(message, Message.RecipientType.CC, email.getCc());
        addRecipients(message, Message.RecipientType.BCC, email.getBcc());
        message.setSubject(email.getSubject(), "UTF-8");
        message.setSentDate(new Date());
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        // A null content is sent as an empty HTML body. The attachments follow it as further
        // parts.
        body.setContent(email.getContent() == null ? "" : email.getContent(), "text/html; charset=UTF-8");
        multipart.addBodyPart(body);
        for (IMacEmailAttachment attachment : email.getAttachments()) {
            File file = new File(attachment.getFilePath());
            // An attachment whose path is not a regular file is skipped, and the mail still goes
            // without it.
            if (!file.isFile()) {
                continue;
            }
            MimeBodyPart part = new MimeBodyPart();
            part.attachFile(file);
            // The display name falls back to the file's own name. It is MIME-encoded so that
            // non-ASCII names survive.
            part.setFileName(encode(StringLib.isEmpty(attachment.getFileName()) ? file.getName() : attachment.getFileName()));
            multipart.addBodyPart(part);
        }
        message.setContent(multipart);
        return message;
    }

    private static void addRecipients(MimeMessage message, Message.RecipientType type, Collection<String> addresses)
            throws MessagingException {
        if (addresses == null) {
            return;
        }
        for (String address : addresses) {
            if (!StringLib.isEmpty(address)) {
                // One entry may hold several comma-separated addresses, which become several
                // recipients. Blank entries add none.
                message.addRecipients(type, InternetAddress.parse(address.trim()));
            }
        }
    }

    private static String encode(String fileName) {
        try {
            // With a null encoding, MimeUtility picks B or Q itself, and text that is all ASCII
            // comes back unchanged.
            return MimeUtility.encodeText(fileName, "UTF-8", null);
        } catch (UnsupportedEncodingException e) {
            return fileName;
        }
    }
}
