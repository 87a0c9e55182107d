package com.zaldator.core.share.udf;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.annotation.FormulaDef;
import com.zaldator.core.share.dto.formula.FormulaDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.server.CawGlobal;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Works out user formulas: JavaScript expressions in which "@D_name" stands for the value of the
 * data named "name", and the @FormulaDef methods of the program's formula objects (JsLinkObject
 * subclasses, listed in the module definitions) are functions. The result comes back as text in
 * the form of its type: a number, a date "yyyy-MM-dd", a date and time "yyyy-MM-dd HH:mm:ss",
 * "true" or "false", or the text itself. The engine gives a formula no Java class: a formula that
 * names one can't be worked out.
 */
public class FormulaLib {

    private static final ThreadLocal<ScriptEngine> ENGINE = ThreadLocal.withInitial(FormulaLib::newEngine);

    /** A script engine for formulas, which gives them no Java class. */
    public static ScriptEngine newEngine() {
        return new NashornScriptEngineFactory().getScriptEngine(new String[] {"--no-java"},
                FormulaLib.class.getClassLoader(), className -> false);
    }

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd", "dd/MM/yyyy"};

    /** The formula's result as text; "" (or the error, with throwEx) when it can't be worked out. */
    public static String run(FormulaDto dto) {
        String formula = dto.getFormula();
        if (formula == null || formula.trim().isEmpty()) {
            return "";
        }
        try {
            ScriptEngine engine = ENGINE.get();
            Bindings bindings = engine.createBindings();
            Map<String, Object> context = new HashMap<>(dto.getData());
            UserDto user = CawContext.getUser();
            if (user != null && !context.containsKey("uId")) {
                context.put("uId", user.getUid());
            }
            StringBuilder script = new StringBuilder(functions(bindings, context));
            for (Map.Entry<String, Object> e : dto.getData().entrySet()) {
                bindings.put("D_" + e.getKey(), e.getValue() instanceof Date ? new java.sql.Timestamp(((Date) e.getValue()).getTime()).toString() : e.getValue());
            }
            script.append(formula.replaceAll("@D_(\\w+)", "D_$1"));
            return convert(engine.eval(script.toString(), bindings), dto.getType());
        } catch (Exception e) {
            if (dto.isThrowEx()) {
                throw new IllegalArgumentException("formula " + formula + ": " + e.getMessage(), e);
            }
            return "";
        }
    }

    /**
     * The script that defines the formula objects' functions, each object put into the bindings
     * with the context; the formula editor's Validate takes it too.
     */
    public static String functions(Bindings bindings, Map<String, Object> context) throws ReflectiveOperationException {
        StringBuilder script = new StringBuilder();
        int i = 0;
        for (String className : CawGlobal.getFormulaLinks()) {
            JsLinkObject link = (JsLinkObject) Class.forName(className).getDeclaredConstructor().newInstance();
            link.context = context;
            String name = "__link" + i++;
            bindings.put(name, link);
            for (Method method : link.getClass().getMethods()) {
                if (method.isAnnotationPresent(FormulaDef.class)) {
                    StringBuilder args = new StringBuilder();
                    for (int a = 0; a < method.getParameterCount(); a++) {
                        args.append(a > 0 ? "," : "").append("a").append(a);
                    }
                    script.append("function ").append(method.getName()).append("(").append(args).append("){return ")
                            .append(name).append(".").append(method.getName()).append("(").append(args).append(");}\n");
                }
            }
        }
        return script.toString();
    }

    /** The value as text in the form of the type (a FormulaReturnType or its name); "" when it has none. */
    public static String convert(Object value, Object type) {
        FormulaReturnType returnType = type instanceof FormulaReturnType ? (FormulaReturnType) type
                : FormulaReturnType.getFormulaReturnType(String.valueOf(type));
        if (value instanceof ScriptObjectMirror) {
            ScriptObjectMirror mirror = (ScriptObjectMirror) value;
            value = "Date".equals(mirror.getClassName()) ? new Date(((Number) mirror.callMember("getTime")).longValue()) : mirror.toString();
        }
        if (value == null) {
            return "";
        }
        switch (returnType) {
        case NUMBER:
            return number(value);
        case DATE:
            Date date = date(value);
            return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
        case DATETIME:
            Date time = date(value);
            return time == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
        case BOOLEAN:
            if (value instanceof Boolean) {
                return value.toString();
            }
            if (value instanceof Number) {
                return String.valueOf(((Number) value).doubleValue() != 0);
            }
            return String.valueOf("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
        default:
            return value instanceof Number ? number(value) : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : value.toString();
        }
    }

    private static String number(Object value) {
        double d;
        if (value instanceof Number) {
            d = ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            d = (Boolean) value ? 1 : 0;
        } else {
            String s = value.toString().trim();
            if (s.isEmpty()) {
                return "";
            }
            try {
                d = Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return "NaN";
            }
        }
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return "NaN";
        }
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        for (String format : DATE_FORMATS) {
            SimpleDateFormat f = new SimpleDateFormat(format);
            f.setLenient(false);
            try {
                return f.parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
