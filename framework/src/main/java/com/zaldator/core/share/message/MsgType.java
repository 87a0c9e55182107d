/*
 * Kinds of CheckMsg; CheckMsgLib.createMsg always sets Error.
 */
package com.zaldator.core.share.message;

public enum MsgType {
    Warning, Error, Info;
}
