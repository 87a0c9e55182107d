package com.zaldator.web.util;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.WebUtil;

import org.junit.Test;

/**
 * A message with no text (a listener that shows a record's empty value) posts nothing, while a check that passed
 * with a warning posts its text.
 */
public class MessageUtilTest {

    @Test
    public void anEmptyMessagePostsNothingAndAPassedChecksWarningPostsItsText() {
        FacesAssistant.resetOffRequest();
        WebUtil.showMessage("");
        MessageUtil.postMessage((Object) null);
        CheckMsg warning = new CheckMsg();
        warning.setInfo_desc("The customer is blacklisted");
        MessageUtil.postMessage(MessageUtil.createMessage(warning));
        assertEquals(1, FacesAssistant.getCurrentInstance().getMessages().size());
        assertEquals("The customer is blacklisted",
                FacesAssistant.getCurrentInstance().getMessages().get(0).getValue().getSummary());
    }
}
