package com.zaldator.core.share.meta.mess;

import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The texts of the message codes, per language, from the message files that ship with the
 * program (META-INF/caw/mess/mess_<lang>.properties, UTF-8) and the languages they are in
 * (META-INF/caw/mess/lang.properties). A code that a language lacks falls back to the default
 * language; a text that is no code stands for itself, and "#code#" inside it is replaced by the
 * code's text.
 */
public class MessLib {

    public static String sys_en = "en";
    public static String sys_cn = "zh-CN";
    public static String sys_tw = "zh-TW";
    public static String i18nField = "i18nField";

    private static final String DIR = "META-INF/caw/mess/";
    private static final Pattern CODE = Pattern.compile("#([^#\\s]+)#");

    private static final Map<String, Map<String, String>> TEXTS = new ConcurrentHashMap<>();
    private static volatile MessInfo messInfo;

    public static MessInfo getMessInfo() {
        if (messInfo == null) {
            synchronized (MessLib.class) {
                if (messInfo == null) {
                    MessInfo info = new MessInfo();
                    Properties props = load(DIR + "lang.properties");
                    props.stringPropertyNames().stream().sorted().forEach(id -> {
                        String[] parts = props.getProperty(id).split(",", -1);
                        info.addLang(new MyMessLang(Long.parseLong(id.trim()), parts[0].trim(), parts[1].trim(),
                                Boolean.parseBoolean(parts[2].trim())));
                    });
                    messInfo = info;
                }
            }
        }
        return messInfo;
    }

    /** The text of the code in the language; see the class comment for what is not a code. */
    public static String getMess(String lang, String code) {
        if (code == null || code.isEmpty()) {
            return code;
        }
        String text = texts(lang).get(code);
        if (text == null) {
            text = texts(getMessInfo().getDefLangKey()).get(code);
        }
        if (text != null) {
            return text;
        }
        if (code.indexOf('#') < 0) {
            return code;
        }
        Matcher m = CODE.matcher(code);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(getMess(lang, m.group(1))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Sets the text of a code in a language, as a user's own message does. */
    public static void putMess(String lang, String code, String text) {
        texts(lang).put(code, text);
    }

    /** Whether the column of the table holds a text per i18n language (col: its name or the DdColumn). */
    public static boolean isUseI18n(String tableName, Object col) {
        if (getMessInfo().getI18nLangList().size() < 2) {
            return false;
        }
        DdColumn column;
        if (col instanceof DdColumn) {
            column = (DdColumn) col;
        } else {
            DdTable table = CawGlobal.getDDTable(tableName);
            column = table == null ? null : table.getColumn().get(String.valueOf(col));
        }
        return column != null && column.isI18nField();
    }

    private static Map<String, String> texts(String lang) {
        String key = lang == null || lang.isEmpty() ? getMessInfo().getDefLangKey() : lang;
        return TEXTS.computeIfAbsent(key, k -> {
            Map<String, String> map = new ConcurrentHashMap<>();
            Properties props = load(DIR + "mess_" + k + ".properties");
            for (String name : props.stringPropertyNames()) {
                map.put(name, props.getProperty(name));
            }
            return map;
        });
    }

    private static Properties load(String resource) {
        Properties props = new Properties();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = MessLib.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(resource)) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(resource, e);
        }
        return props;
    }
}
