/*
 * Builds a sample mail with a To list that repeats one address and a single Cc. It then checks the
 * MimeMessage that MacEmailSenderEJB.createMessage builds from a Session made with getProperties
 * for the server settings. A second test expects sendEmail to refuse with a readable reason when
 * the server settings are empty, and when the mail's group was stopped first.
 */
package com.zaldator.core.ejb.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.share.email.EmailServerCfg;
import com.zaldator.core.share.email.MacEmail;
import com.zaldator.core.share.message.CheckResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

/** Mails as the mass mail and the reminder job hand them over; nothing is sent to a real server. */
public class MacEmailSenderEJBTest {

    private final MacEmailSenderEJB sender = new MacEmailSenderEJB();
    /**
     * Points at the loopback address on port 2525; createMessage only builds the message, and the
     * refusal cases stop before any send.
     */
    private final EmailServerCfg server = new EmailServerCfg("erp@example.com", "erp", "127.0.0.1", 2525, "");

    private static MacEmail mail() {
        MacEmail email = new MacEmail();
        // Three To addresses, one repeated, so the message is expected to keep two.
        email.setTo(Arrays.asList("a@example.com", "a@example.com", "b@example.com"));
        email.setCc(new LinkedHashSet<>(Collections.singleton("c@example.com")));
        email.setSubject("Statement");
        email.setContent("<p>Dear customer</p>");
        return email;
    }

    @Test
    public void messageCarriesTheRecipientsContentAndFiles() throws Exception {
        // A temporary three-byte file serves as the attachment.
        File pdf = File.createTempFile("statement", ".pdf");
        Files.write(pdf.toPath(), new byte[]{1, 2, 3});
        MacEmail email = mail();
        MacEmail.MacEmailAttachment attach = new MacEmail.MacEmailAttachment();
        attach.setFilePath(pdf.getPath());
        attach.setFileName("statement.pdf");
        email.addAttachment(attach);

        MimeMessage message = MacEmailSenderEJB.createMessage(Session.getInstance(MacEmailSenderEJB.getProperties(server)), email, server);

        assertEquals("erp@example.com", message.getFrom()[0].toString());
        assertEquals(2, message.getRecipients(Message.RecipientType.TO).length);
        assertEquals("c@example.com", message.getRecipients(Message.RecipientType.CC)[0].toString());
        MimeMultipart parts = (MimeMultipart) message.getContent();
        // Two parts: the HTML content first, then the attachment, named by setFileName rather than
        // the temp file's name.
        assertEquals(2, parts.getCount());
        assertEquals("statement.pdf", parts.getBodyPart(1).getFileName());
    }

    @Test
    public void nothingIsSentWithoutAServerOrForAStoppedGroup() {
        CheckResult noServer = sender.sendEmail(mail(), new EmailServerCfg());
        assertFalse(noServer.isPass());
        // getShowInfos is also the assertion message, so a failure prints the actual reason.
        assertTrue(noServer.getShowInfos(), noServer.getShowInfos().contains("No mail server"));

        MacEmail grouped = mail();
        grouped.setGroupKey("MassMailGroupKey7");
        // Pops the unsent count of group MassMailGroupKey7; the test expects a mail in that group
        // to then be refused as stopped.
        new DelaySendMailEJB().popUnsentCount("MassMailGroupKey7");
        CheckResult stopped = sender.sendEmail(grouped, server);
        assertFalse(stopped.isPass());
        assertTrue(stopped.getShowInfos(), stopped.getShowInfos().contains("stopped"));
    }
}
