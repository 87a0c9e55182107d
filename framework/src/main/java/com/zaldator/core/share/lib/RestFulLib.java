package com.zaldator.core.share.lib;

import com.zaldator.core.share.message.CheckMsg;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * Reads the JAX-RS responses of the program's own services, whether called in the same server
 * (the entity is an object) or over HTTP (the entity is a stream).
 */
public class RestFulLib {

    public static boolean isResponseOK(Response response) {
        return response != null && response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL;
    }

    /** The entity as text: a text entity as it is, a stream read as UTF-8, an object as JSON. */
    public static String resolveResponse(Response response) {
        Object entity = response.getEntity();
        if (entity == null) {
            return "";
        } else if (entity instanceof String) {
            return (String) entity;
        } else if (entity instanceof InputStream) {
            try (InputStream in = (InputStream) entity) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return JSON.toJSONString(entity);
    }

    /** The messages the response carries: a message, a list of them, or their JSON. */
    public static List<CheckMsg> getMsgs(Response response) {
        Object entity = response.getEntity();
        List<CheckMsg> msgs = new ArrayList<>();
        if (entity instanceof CheckMsg) {
            msgs.add((CheckMsg) entity);
        } else if (entity instanceof Collection && ((Collection<?>) entity).stream().allMatch(o -> o instanceof CheckMsg)) {
            for (Object msg : (Collection<?>) entity) {
                msgs.add((CheckMsg) msg);
            }
        } else {
            String text = resolveResponse(response).trim();
            if (text.startsWith("[")) {
                msgs.addAll(JSON.parseArray(text, CheckMsg.class));
            } else if (text.startsWith("{")) {
                msgs.add(JSON.parseObject(text, CheckMsg.class));
            }
        }
        return msgs;
    }

    /** The text of the first message (its description, else its info); "" when none. */
    public static String getFirstMsgStr(Response response) {
        List<CheckMsg> msgs = getMsgs(response);
        if (msgs.isEmpty()) {
            return "";
        }
        CheckMsg msg = msgs.get(0);
        return StringLib.isEmpty(msg.getInfo_desc()) ? ConvertLib.toString(msg.getInfo()) : msg.getInfo_desc();
    }
}
