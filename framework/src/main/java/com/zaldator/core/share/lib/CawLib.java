package com.zaldator.core.share.lib;

import com.zaldator.CawConfig;
import com.zaldator.web.rfws.WsFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

/**
 * The program's settings, paths and unique keys. Settings come from {@link CawConfig}.
 */
public class CawLib {

    public static String getConfig(String key) {
        return CawConfig.getConfig(key);
    }

    /** Whether the extra debugging output is on (caw.ap.debug). */
    public static boolean isApDebug() {
        return ConvertLib.toBoolean(getConfig("caw.ap.debug"));
    }

    /** This installation's id (caw.id), "" when not set. */
    public static String getCawId() {
        return ConvertLib.toString(getConfig("caw.id"));
    }

    /** Whether the program runs as the hosted service (caw.aws.saas). */
    public static boolean isAwsSaas() {
        return ConvertLib.toBoolean(getConfig("caw.aws.saas"));
    }

    /** Hours for which a portal login key stays valid (caw.nnlKey.effectiveTime). */
    public static int getNnlKeyEffectiveTime() {
        return ConvertLib.toInteger(getConfig("caw.nnlKey.effectiveTime"));
    }

    /** The root of the REST services that the web tier calls (caw.ws.root), ending in "/". */
    public static String getWsUrl() {
        return WsFactory.getRoot() + "/";
    }

    /** The address of the web application, ending in "/" (caw.web.url). */
    public static String getWebUrl() {
        return getConfig("caw.web.url");
    }

    /** The owner password of the PDF files the program writes (caw.jrprint.pwd); null for none. */
    public static String getJrPrintPwd() {
        return getConfig("caw.jrprint.pwd");
    }

    /** The server's data folder, under which reports and exports are written. */
    public static String getPath_Jboss() {
        String path = getConfig("caw.path.jboss");
        if (StringLib.isEmpty(path)) {
            path = System.getProperty("jboss.server.data.dir", System.getProperty("java.io.tmpdir"));
        }
        return path;
    }

    /** The folder of the documents the program shares (caw.path.dbshare), by default dbshare in the data folder. */
    public static String getPath_DbShare() {
        String path = getConfig("caw.path.dbshare");
        return StringLib.isEmpty(path) ? getPath_Jboss() + File.separator + "dbshare" : path;
    }

    /** A new unique key of 32 hexadecimal characters. */
    public static String getUqKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A new unique key that begins with the current time: "20240131235959123_" and 8 characters. */
    public static String getDateUqKey() {
        return DateFormatLib.date2Str(new Date(), "yyyyMMddHHmmssSSS") + "_" + getUqKey().substring(0, 8);
    }

    /** The MD5 of the text (UTF-8) in lower-case hexadecimal. */
    public static String getMd5Str(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The licence's flag for a feature. This installation holds no licence information, so every
     * licensed feature answers null (off); a signed feature key (SFUtil) is the only way to turn one on.
     */
    public static Object getAppFlagInfo(String flagName) {
        return null;
    }
}
