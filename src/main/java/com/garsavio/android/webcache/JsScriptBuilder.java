/*
 * Assembles JavaScript source to run in a web view: plain scripts, bare function calls, or
 * expressions wrapped in window.garsavio.ReturnResult or ReturnVoid. A builder starts from a
 * static factory and grows through the append methods. toScript then renders the text, adding a
 * string coercion and the closing call suffix when the factory asked for them. Factories with
 * addPrefix set start with the javascript: scheme, so the result can be loaded as a URL.
 */
package com.garsavio.android.webcache;

public class JsScriptBuilder {
    private static final String JS_PREFIX = "javascript: ";
    private static final String RETURN_RESULT_PREFIX = "window.garsavio.ReturnResult(";
    private static final String RETURN_VOID_PREFIX = "window.garsavio.ReturnVoid(";
    private static final String CALL_SUFFIX = ");";

    StringBuilder script = new StringBuilder();
    /**
     * When set, toScript appends +'' so the wrapped value reaches Java as a string.
     */
    boolean needsStringSuffix = true;
    boolean needsCloseParen = true;

    /**
     * Leaves both suffix flags off, so the text is emitted exactly as appended.
     */
    private JsScriptBuilder(boolean addPrefix, String ScriptPrefix) {
        needsStringSuffix = false;
        needsCloseParen = false;
        if (addPrefix) {
            script.append(JS_PREFIX);
        }
        script.append(ScriptPrefix);
    }

    /**
     * Turns both suffixes on. Example: resultOf("1+1") renders as javascript:
     * window.garsavio.ReturnResult(1+1+'');
     */
    private JsScriptBuilder(boolean addPrefix, String ScriptPrefix, String script) {
        needsStringSuffix = true;
        needsCloseParen = true;
        if (addPrefix) {
            this.script.append(JS_PREFIX);
        }
        this.script.append(ScriptPrefix);
        this.script.append(script);
    }

    /**
     * Has no scheme prefix and no suffixes. Example: callFunction("f", "a", 3) renders as f('a',
     * 3).
     */
    public static JsScriptBuilder callFunction(String functionName, Object... params) {
        JsScriptBuilder jsb = new JsScriptBuilder(false, "");
        jsb.needsStringSuffix = false;
        return jsb.appendCall(functionName, params);
    }

    public static JsScriptBuilder emptyResult() {
        return resultOf("");
    }
    public static JsScriptBuilder emptyVoid() {
        return voidOf("");
    }

    public static JsScriptBuilder emptyScript() {
        return scriptOf("");
    }

    /**
     * Opens a ReturnResult call without the scheme and without the string coercion. toScript still
     * adds the closing ");", so callers append only the argument.
     */
    public static JsScriptBuilder openResult() {
        JsScriptBuilder jsb = new JsScriptBuilder(false, RETURN_RESULT_PREFIX, "");
        jsb.needsStringSuffix = false;
        return jsb;
    }

    public static JsScriptBuilder resultOf(String script) {
        return new JsScriptBuilder(true, RETURN_RESULT_PREFIX, script);
    }

    public static JsScriptBuilder voidOf(String script) {
        return new JsScriptBuilder(true, RETURN_VOID_PREFIX, script);
    }

    public static JsScriptBuilder scriptOf(String script) {
        return new JsScriptBuilder(true, script);
    }

    public static String wrapFunction(String innerScript) {
        return "(function(){" + innerScript + "})";
    }

    /**
     * Embeds the other builder's fully rendered text, including its own suffixes, between a space
     * and a trailing semicolon.
     */
    public JsScriptBuilder appendScript(JsScriptBuilder scriptBuilder) {

        appendText(" ");
        appendText(scriptBuilder.toScript());
        appendText("; ");
        return this;
    }

    /**
     * Renders into a copy, so repeated calls neither change the builder nor stack suffixes.
     */
    public String toScript() {
        StringBuilder sb = new StringBuilder(script);
        if (needsStringSuffix) {
            sb.append("+''");
        }
        if (needsCloseParen) {
            sb.append(CALL_SUFFIX);
        }
        return sb.toString();
    }


    /**
     * String arguments are quoted and escaped; any other argument uses toString, so a null
     * argument throws.
     */
    public JsScriptBuilder appendCall(String functionName, Object... params) {
        script.append(functionName);
        script.append("(");
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof String) {
                script.append("'");
                script.append(escapeJsString(params[i].toString()));
                script.append("'");
            } else {
                script.append(params[i].toString());
            }
            if (i != params.length - 1) {
                script.append(", ");
            }
        }
        script.append(")");
        return this;
    }


    public JsScriptBuilder appendText(String text) {
        script.append(text);
        return this;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>' || c == '%') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Appends the text unescaped, the same as appendText.
     */
    public JsScriptBuilder appendRaw(String script) {
        this.script.append(script);
        return this;
    }


}
