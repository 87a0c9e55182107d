package com.zaldator.ui.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.faces.context.FacesContext;

/**
 * Builds the markup of a component: elements with their attributes, classes and styles, and the
 * options of the component's client side. The markup is written to the response on flush.
 */
public class CawRenderBuilder {

    private final FacesContext context;
    private final StringBuilder markup = new StringBuilder();
    private final Deque<String> open = new ArrayDeque<>();
    private final List<String> classes = new ArrayList<>();
    private final List<String> styles = new ArrayList<>();
    private final Map<String, Object> options = new LinkedHashMap<>();
    private boolean tagOpen;

    private CawRenderBuilder(FacesContext context) {
        this.context = context;
    }

    public static CawRenderBuilder getBuilder(FacesContext context) {
        return new CawRenderBuilder(context);
    }

    public CawRenderBuilder startElement(String name) {
        closeTag();
        markup.append('<').append(name);
        open.push(name);
        tagOpen = true;
        return this;
    }

    public CawRenderBuilder setAttribute(String name, String value) {
        if (value != null) {
            markup.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
        return this;
    }

    /** A "data-" attribute of the element. */
    public CawRenderBuilder setData(String name, Object value) {
        return setAttribute("data-" + name, value == null ? null : value.toString());
    }

    /** Classes of the element: a class, a space separated list or an array of them. */
    public CawRenderBuilder addClass(Object styleClass) {
        if (styleClass instanceof String[]) {
            for (String one : (String[]) styleClass) {
                addClass(one);
            }
        } else if (styleClass != null && !styleClass.toString().trim().isEmpty()) {
            classes.add(styleClass.toString().trim());
        }
        return this;
    }

    /** A style of the element, as "property: value; ...". */
    public CawRenderBuilder addStyle(String style) {
        if (style != null && !style.trim().isEmpty()) {
            styles.add(style.trim());
        }
        return this;
    }

    public CawRenderBuilder addStyle(String property, String value) {
        return addStyle(property + ": " + value);
    }

    /** Text, escaped for HTML. */
    public CawRenderBuilder append(String text) {
        closeTag();
        markup.append(escape(text == null ? "" : text));
        return this;
    }

    /** Markup, as it is. */
    public void write(String html) {
        closeTag();
        markup.append(html == null ? "" : html);
    }

    public void endElement(String name) {
        closeTag();
        open.pop();
        markup.append("</").append(name).append('>');
    }

    /** An option of the component's client side. */
    public void addOption(String name, Object value) {
        options.put(name, value);
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    /** The markup built so far. */
    public String getMarkup() {
        closeTag();
        return markup.toString();
    }

    /** Writes the markup built so far to the response. */
    public void flush() {
        closeTag();
        try {
            context.getResponseWriter().write(markup.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        markup.setLength(0);
    }

    /** Writes the markup built so far, so that another component can write its own after it. */
    public CawRenderBuilder build() {
        flush();
        return this;
    }

    private void closeTag() {
        if (!tagOpen) {
            return;
        }
        if (!classes.isEmpty()) {
            markup.append(" class=\"").append(escape(String.join(" ", classes))).append('"');
        }
        if (!styles.isEmpty()) {
            markup.append(" style=\"").append(escape(String.join("; ", styles))).append('"');
        }
        markup.append('>');
        classes.clear();
        styles.clear();
        tagOpen = false;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
