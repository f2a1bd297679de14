/*
 * Holds the JavaScript function names used by the script-building code as shared string constants,
 * so each name is spelled in one place. An instance only stores the script builder given to its
 * constructor and adds no behaviour of its own.
 */
package com.garsavio.android.webcache;

public class JsFunctionNames {

    public static final String GET_ABSOLUTE_RECT_IN_DOM_SPACE = "rxcGetAbsoluteRectInDomSpace";
    public static final String SET_ELEMENT_ATTRIBUTE = "rxcSetElementAttribute";
    public static final String HIGHLIGHT_ELEMENT = "rxcHighlightElement";
    public static final String UNHIGHLIGHT_ALL = "rxcUnHighlightAll";
    public static final String GET_HTML = "rxcGetHtml";
    public static final String GET_INNER_HTML = "rxcGetInnerHtml";

    public static final String CALL = "rxcCall";

    public static final String CLICK = "rxcClick";
    public static final String GET_STYLE = "rxcGetStyle";
    public static final String SET_STYLE = "rxcSetStyle";

    public static final String SCROLL_ELEMENT_INTO_VIEW = "rxcScrollElementIntoView";
    public static final String SCROLL_TO_RIGHT_IF_NEEDED = "rxcScrollToRightIfNeeded";
    public static final String GET_FULL = "rxcGetFull";

    public static final String INIT_AUTOMATION = "rxcInitAutomation";
    public static final String INJECT_ANDROID_EVENT_HANDLERS = "rxcaInjectAndroidEventHandlers";

    final JsScriptBuilder builder;

    public JsFunctionNames(JsScriptBuilder builder) {

        this.builder = builder;
    }

}
