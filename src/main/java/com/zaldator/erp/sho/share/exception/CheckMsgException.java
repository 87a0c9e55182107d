/*
 * Checked exception that carries a CheckMsg holding the details of a failed check.
 */
package com.zaldator.erp.sho.share.exception;

import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;

public class CheckMsgException extends Exception {


	private static final long serialVersionUID = 1L;

	/**
	 * 存储检查消息详细
	 */
	private CheckMsg msg;

	/**
	 * Builds the CheckMsg from the throwable and message, then sets info_desc to the message; t
	 * reaches only the CheckMsg, so the exception has no cause and its own getMessage is null.
	 */
	public static CheckMsgException createSimpleException(Throwable t, String message) {
		CheckMsgException e = new CheckMsgException();
		CheckMsg msg = CheckMsgLib.createExcepMsg(t, message);
		msg.setInfo_desc(message);
		e.setMsg(msg);
		return e;
	}

	public CheckMsgException(CheckMsg msg) {
		this.setMsg(msg);
	}

	public CheckMsgException() {
	}

	public CheckMsg getMsg() {
		return msg;
	}

	public void setMsg(CheckMsg msg) {
		this.msg = msg;
	}

}
