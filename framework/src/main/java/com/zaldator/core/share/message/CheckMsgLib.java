/*
 * Every method is static and keeps no state. createMsg turns an ICawMsg error into a failed
 * CheckMsg and sets its trace to the first stack frame outside this class, so the trace names the
 * code that asked for the message. createExcepMsg builds on it and replaces that trace with the
 * throwable's full stack trace. The response methods pass one message, or a result's list, to
 * errorBuilder, which serializes the list once so the error_info header and the body carry the
 * same JSON. Passed results and plain objects answer 200 with their JSON.
 */
package com.zaldator.core.share.message;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.server.CawGlobal;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Builds the CheckMsg that checkers and EJBs return, and the REST responses that carry them: an
 * error answers with its HTTP status, the headers "error_id" and "error_info" (a JSON list of the
 * messages) and that list as its body.
 */
public class CheckMsgLib {

    public static CheckMsg createMsg(Object error) {
        return createMsg(error, "");
    }

    /**
     * A failed message for the error; desc (a message code or a text) describes it to the user,
     * else the error's own message does.
     */
    public static CheckMsg createMsg(Object error, String desc) {
        // The cast throws ClassCastException for anything that is not an ICawMsg.
        ICawMsg cawMsg = (ICawMsg) error;
        CheckMsg msg = new CheckMsg();
        msg.setPass(false);
        msg.setType(MsgType.Error);
        msg.setId(cawMsg.getErrorId());
        msg.setKey(cawMsg.getMsgKey());
        msg.setInfo(cawMsg.getInfo());
        if (desc == null || desc.isEmpty()) {
            msg.setInfo_desc(CawGlobal.getMess(cawMsg.getMess()));
        } else {
            msg.setInfo_desc(CawGlobal.getMess(desc));
        }
        // callerOf skips the frames of this class, including the one-argument overload and
        // createExcepMsg, so the trace points at the first outside caller.
        msg.setTrace(callerOf(CheckMsgLib.class.getName()));
        return msg;
    }

    public static CheckMsg createExcepMsg(Throwable e, String desc) {
        // Without desc, the exception's message becomes the description; a throwable with no
        // message gives the text "null" through String.valueOf.
        CheckMsg msg = createMsg(CawError.EXCEPTION, desc == null || desc.isEmpty() ? String.valueOf(e.getMessage()) : desc);
        msg.setException(e.toString());
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        msg.setTrace(sw.toString());
        return msg;
    }

    public static Response createExcepResp(Exception e, String desc) {
        return errorBuilder(CawError.EXCEPTION, Collections.singletonList(createExcepMsg(e, desc))).build();
    }

    public static Response createErrorResp(Object error, String desc) {
        return createErrorRespBuilder(error, desc).build();
    }

    public static Response.ResponseBuilder createErrorRespBuilder(Object error, String desc) {
        return errorBuilder((ICawMsg) error, Collections.singletonList(createMsg(error, desc)));
    }

    /** OK with the entity id when the result passed, else the error answer with its messages. */
    public static Response.ResponseBuilder createCheckResultRespBuilder(CheckResult result) {
        if (result.isPass()) {
            return Response.ok(JSON.toJSONString(result), MediaType.APPLICATION_JSON).header("entityId", result.getEntityId());
        }
        // A failed result answers with MUTL_ERROR's status and id and every message it holds,
        // including any that passed.
        return errorBuilder(CawError.MUTL_ERROR, result.getMsgs());
    }

    public static Response returnCheckMsg(CheckMsg msg) {
        // A null message counts as passed and answers 200.
        if (msg == null || msg.isPass()) {
            return Response.ok(JSON.toJSONString(msg), MediaType.APPLICATION_JSON).build();
        }
        Response.ResponseBuilder builder = errorBuilder(CawError.FAILED, Collections.singletonList(msg));
        // A null value removes the error_id header that errorBuilder set from FAILED, so the next
        // line leaves the message's own id as the only value instead of adding a second one.
        builder.header("error_id", null);
        builder.header("error_id", msg.getId());
        return builder.build();
    }

    public static Response returnObject(Object object) {
        return Response.ok(JSON.toJSONString(object), MediaType.APPLICATION_JSON).build();
    }

    public static Response.ResponseBuilder getSqlTableRespBuilder(SqlTable table) {
        return Response.ok(SqlTableLib.sqlTable2jsonStr(table), MediaType.APPLICATION_JSON);
    }

    private static Response.ResponseBuilder errorBuilder(ICawMsg error, List<CheckMsg> msgs) {
        String json = JSON.toJSONString(msgs);
        Response.ResponseBuilder builder = Response.status(error.getStatus());
        builder.type(MediaType.APPLICATION_JSON);
        builder.header("error_id", error.getErrorId());
        builder.header("error_info", json);
        builder.entity(json);
        return builder;
    }

    private static String callerOf(String className) {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            // The first frame is callerOf itself, so frames are skipped until one belongs to
            // another class; the empty string comes back only if every frame is in this class.
            if (!element.getClassName().equals(className)) {
                return element.toString();
            }
        }
        return "";
    }
}
