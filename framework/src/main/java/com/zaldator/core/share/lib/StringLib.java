package com.zaldator.core.share.lib;

import com.zaldator.core.share.localinterface.ImageLocal;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.logging.CawLog;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

/**
 * Text helpers. "Empty" means null, "" or only blanks.
 */
public class StringLib {

    private static final Pattern DIGITS = Pattern.compile("(\\d+)|(\\D+)");
    private static final Pattern EMAIL = Pattern.compile("^[\\w!#$%&'*+/=?^`{|}~-]+(\\.[\\w!#$%&'*+/=?^`{|}~-]+)*@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isEmptyStr(String str) {
        return isEmpty(str);
    }

    /** Equal texts, null counting as "". */
    public static boolean isEqual(String str1, String str2) {
        return Objects.equals(str1 == null ? "" : str1, str2 == null ? "" : str2);
    }

    /** Pads on the left to length with c; a longer text is returned whole. */
    public static String padl(String str, int length, char c) {
        StringBuilder sb = new StringBuilder();
        String text = str == null ? "" : str;
        for (int i = text.length(); i < length; i++) {
            sb.append(c);
        }
        return sb.append(text).toString();
    }

    /** Pads on the right to length with c; a longer text is returned whole. */
    public static String padr(String str, int length, char c) {
        StringBuilder sb = new StringBuilder(str == null ? "" : str);
        while (sb.length() < length) {
            sb.append(c);
        }
        return sb.toString();
    }

    /** The number with the given decimals, half up: tran(7, 0) gives "7". */
    public static String tran(int value, int decimals) {
        return tran(value, decimals, 0);
    }

    /**
     * The number with the given decimals, half up; with comma set to 1 the thousands are
     * separated: tran(1234.5, 2, 1) gives "1,234.50".
     */
    public static String tran(double value, int decimals, int comma) {
        StringBuilder pattern = new StringBuilder(comma == 1 ? "#,##0" : "0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString()).format(MathLib.round(value, decimals));
    }

    /** Doubles the quotes and backslashes of a value that goes inside '...' in SQL. */
    public static String replaceSqlStr(String str) {
        if (str == null) {
            return "";
        }
        return str.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * The message code of a field: a code that holds a "." is whole already; a bare one takes the
     * prefix of the owner's code ("trdg.so" and "qty" give "trdg.qty") when withPrefix is set.
     */
    public static String getMessCode(String ownerMess, String mess, boolean withPrefix) {
        if (isEmpty(mess)) {
            return ownerMess;
        }
        if (mess.contains(".") || !withPrefix || isEmpty(ownerMess) || !ownerMess.contains(".")) {
            return mess;
        }
        return ownerMess.substring(0, ownerMess.indexOf('.')) + "." + mess;
    }

    public static String concat(Collection<String> values, String separator) {
        return values == null ? "" : String.join(separator, values);
    }

    /** Adds the trimmed, non-empty pieces of str, cut at separator, to target. */
    public static void split(Collection<String> target, String str, String separator) {
        if (isEmpty(str)) {
            return;
        }
        for (String piece : str.split(Pattern.quote(separator))) {
            if (!piece.trim().isEmpty()) {
                target.add(piece.trim());
            }
        }
    }

    /** A pattern that finds the search text anywhere, literally. */
    public static Pattern getSearchPattern(String searchStr, boolean ignoreCase) {
        return Pattern.compile(Pattern.quote(searchStr == null ? "" : searchStr.trim()),
                ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
    }

    /** True when the pattern is found in any of the values. */
    public static boolean isContainValue(Pattern pattern, String... values) {
        for (String value : values) {
            if (value != null && pattern.matcher(value).find()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidEmailAddress(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public static String genUqKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Escapes the text for HTML and turns its line breaks into &lt;br/&gt;. */
    public static String applyHTML(String str) {
        if (str == null) {
            return "";
        }
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\r\n", "\n").replace("\n", "<br/>");
    }

    private static final Pattern STORE_IMAGE = Pattern.compile("(?:image/getImage/|imageServlet\\?(?:.*&)?code=)([^/?&#\"']+)");

    /**
     * Readies the images of a mail body for sending: an image of the program's image store
     * ("image/getImage/code" or "imageServlet?code=") goes into the mail itself as a data URI, and
     * another image with a relative address gets the web application's address (caw.web.url) before it, one with
     * an absolute path ("/erp/...") that address's host.
     */
    public static String handleHtmlImage(String html) {
        if (html == null || html.indexOf("<img") < 0) {
            return html;
        }
        Document doc = Jsoup.parseBodyFragment(html);
        doc.outputSettings().prettyPrint(false);
        for (Element img : doc.select("img[src]")) {
            String src = img.attr("src");
            Matcher m = STORE_IMAGE.matcher(src);
            if (m.find()) {
                String data = getStoreImageData(m.group(1), src.contains("thumbnail=true"));
                if (data != null) {
                    img.attr("src", data);
                    continue;
                }
            }
            String base = CawGlobal.getWebURL();
            if (!src.matches("(?i)^(https?:|data:|cid:|//).*") && base.matches("(?i)^https?:.*")) {
                img.attr("src", src.startsWith("/") ? base.replaceFirst("^(\\w+://[^/]+).*$", "$1") + src : base + src);
            }
        }
        return doc.body().html();
    }

    /** The image of the store as a data URI, or null when it can't be read. */
    private static String getStoreImageData(String imgCode, boolean thumbnail) {
        try {
            File file = JNDILocator.getInstance().lookupEJB("ImageEJB", ImageLocal.class).getImage(imgCode, thumbnail);
            if (file == null) {
                return null;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            return "data:" + (type == null ? "image/png" : type) + ";base64,"
                    + Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
        } catch (NamingException | IOException e) {
            CawLog.logException(e);
            return null;
        }
    }

    /** The text of an HTML fragment, tags removed and entities decoded. */
    public static String removeHtmlTags(String html) {
        if (html == null) {
            return "";
        }
        return Jsoup.parse(html).text();
    }

    /**
     * HTML turned into the styled text of report fields: bold, italic, underline, font, sub and
     * superscript stay; paragraphs and line breaks become new lines; other tags go.
     */
    public static String htmlToStyledText(String html) {
        if (html == null) {
            return "";
        }
        String marked = html.replaceAll("(?i)<br\\s*/?>", "\u0001").replaceAll("(?i)</(p|div|li|h[1-6])>", "\u0001");
        Document.OutputSettings settings = new Document.OutputSettings().prettyPrint(false);
        String clean = Jsoup.clean(marked, "", Safelist.none().addTags("b", "i", "u", "font", "sub", "sup")
                .addAttributes("font", "color", "face", "size"), settings);
        return clean.replace("\u0001", "\n").replace("&nbsp;", " ").trim();
    }

    /** Compares names with their numbers as numbers, so Fix2 comes before Fix10. */
    public static int compareNatural(String a, String b) {
        Matcher ma = DIGITS.matcher(a);
        Matcher mb = DIGITS.matcher(b);
        while (ma.find() && mb.find()) {
            int c;
            if (ma.group(1) != null && mb.group(1) != null) {
                c = Long.compare(Long.parseLong(ma.group(1)), Long.parseLong(mb.group(1)));
            } else {
                c = ma.group().compareTo(mb.group());
            }
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.length(), b.length());
    }
}
