/*
 * Builds the JavaScript strings a WebView host evaluates to inspect and drive a page.
 * buildInitScript carries one large page script that tags every DOM node with a numeric RxID,
 * wraps click, key-up and select-change handlers so they report to a window.garsavio bridge, and
 * serializes the DOM to JSON. Every other method only composes a call to one of those page
 * functions with an RxID, so the init script must run in the current page first;
 * checkAutomationInjected lets the caller test that. Once injected, the page keeps signalling the
 * bridge every 500 ms and re-sends the DOM on a 3000 ms timer.
 */
package com.garsavio.android.webcache;

/**
 * Holds only static builders, and instances carry no state.
 */
public class WebScripts {

    public WebScripts() {
    }

    public static String buildInitScript() {
        // Order matters: rxcInitAutomation assigns RxIDs before any handler is wrapped. The
        // Android handlers call rxpGetRxId(this).toString(), which throws for a node whose
        // getAttribute('RxID') returns null.
        JsScriptBuilder automationInit=JsScriptBuilder.callFunction("rxcInitAutomation");
        // Besides wrapping onclick, onkeyup and select onchange on every node, this call starts
        // the SignalInjected and periodic-update timers the first time only, guarded by
        // window.isSignaling.
        JsScriptBuilder injectHandlers=JsScriptBuilder.callFunction("rxcaInjectAndroidEventHandlers");
        // rxcGetFull returns the tree as a JSON string, one object per element with Type,
        // RectL/R/T/B, RxId, Visible, Attributes and Children. Script and style elements and
        // non-element nodes are skipped, and their visible descendants are lifted in their place.
        JsScriptBuilder fullDumpCall=JsScriptBuilder.openResult().appendCall("rxcGetFull");
        return JsScriptBuilder.scriptOf(PAGE_SCRIPT).appendScript(automationInit).appendScript(injectHandlers).appendScript(fullDumpCall).toScript();
    }

    public static String getDocumentReadyState() {
        // The expression evaluates to the standard readyState text ('loading', 'interactive' or
        // 'complete'), which lets a caller wait for the page before injecting.
        return JsScriptBuilder.emptyResult().appendRaw("document.readyState").toScript();
    }

    public static String getHtml() {
        // rxcGetHtml reads documentElement.innerHTML, so the result lacks the outer html tag
        // itself.
        return JsScriptBuilder.emptyResult().appendCall("rxcGetHtml").toScript();
    }

    public static String unhighlightAll() {
        // Walks every node from document and removes one rxHighlight occurrence from each
        // className. An element highlighted twice by highlightElement therefore keeps one.
        return JsScriptBuilder.emptyVoid().appendCall("rxcUnHighlightAll").toScript();
    }

    /**
     * Reports 'true' or 'false' through window.garsavio.ReturnResult depending on whether the page
     * script from buildInitScript exists in the current page, so a caller can decide whether to
     * inject it again.
     */
    public static String checkAutomationInjected() {
        // A navigation discards page functions, so this reports 'false' again after each new page
        // load.
        return JsScriptBuilder.emptyScript()
                .appendText("if(typeof rxcInitAutomation == 'function')")
                .appendText("{ window.garsavio.ReturnResult('true'); }")
                .appendText("else")
                .appendText("{ window.garsavio.ReturnResult('false'); }")
                .toScript();
    }

    /**
     * The page function takes the element's absolute rect and its horizontal centre. It returns
     * without scrolling when the centre lies strictly between windowWidth and windowWidth plus
     * screen.width. Otherwise it scrolls so the centre sits mid-screen, and webDocumentWidth is
     * used as the vertical scroll position. Example: left 900, width 200, windowWidth 0,
     * screen.width 400 gives centre 1000, outside (0, 400), so scrollTo(800, webDocumentWidth).
     * Errors are only logged to the console.
     */
    public static String scrollToRightIfNeeded(int objectId, int windowWidth, int webDocumentWidth) {
        return JsScriptBuilder.emptyVoid().appendCall("rxcScrollToRightIfNeeded", objectId, windowWidth, webDocumentWidth).toScript();
    }

    public static String getStyle(int objectId, String styleName) {
        // Reads window.getComputedStyle, so values from stylesheets and inheritance count, not
        // only inline style. An unknown objectId makes the lookup return undefined, and the page
        // call then throws.
        return JsScriptBuilder.emptyResult().appendCall("rxcGetStyle", objectId, styleName).toScript();
    }

    public static String setElementAttribute(int objectId, String attributeName, String value) {
        // 'TagValue' in any letter case is mapped to 'value', matching the key used in the JSON
        // dump. The page focuses the element and assigns the JavaScript property, not the markup
        // attribute. One millisecond later it dispatches a keypress for input elements or a change
        // event for any other element, so page listeners react. An unknown ID returns a 'was not
        // found' message instead.
        return JsScriptBuilder.emptyVoid().appendCall("rxcSetElementAttribute", objectId, attributeName, value).toScript();
    }

    public static String callScript(String script) {
        // rxcCall evaluates its argument with eval and invokes the result, so what wrapFunction
        // produces must evaluate to a function. Any exception comes back as text starting with
        // "Invalid script. ".
        return JsScriptBuilder.emptyResult().appendCall("rxcCall", JsScriptBuilder.wrapFunction(script)).toScript();
    }

    public static String setStyle(int objectId, String name, String value) {
        // Uses style.setProperty with an empty priority, so it writes an inline, non-important
        // value. The name must be the hyphenated CSS property name.
        return JsScriptBuilder.emptyResult().appendCall("rxcSetStyle", objectId, name, value).toScript();
    }

    public static String getAbsoluteRect(int objectId) {
        // Returns "left;top;right;bottom", or "-1;-1;-1;-1" when no element has that ID. The rect
        // is built by adding each element's offset from its parent, walking upward and stopping
        // below the html element. Example: an element 10,5 inside a parent at 100,50 gives left
        // 110, top 55.
        return JsScriptBuilder.emptyResult().appendCall("rxcGetAbsoluteRectInDomSpace", objectId).toScript();
    }

    public static String highlightElement(int objectId) {
        // Appends ' rxHighlight' to className. The matching 3px red outline rule is added to head
        // only by the timer that rxcInitAutomation sets for one second later, so highlighting
        // before then shows nothing.
        return JsScriptBuilder.emptyVoid().appendCall("rxcHighlightElement", objectId).toScript();
    }

    public static String getInnerHtml(int objectId) {
        // Returns the element's innerHTML, and throws in the page for an unknown ID.
        return JsScriptBuilder.emptyResult().appendCall("rxcGetInnerHtml", objectId).toScript();
    }

    public static String clickElement(int objectId) {
        // Dispatches a synthetic bubbling, cancelable click. This passes through the wrapped
        // onclick, so the bridge also receives an OnClickEvent for it.
        return JsScriptBuilder.emptyVoid().appendCall("rxcClick", objectId).toScript();
    }

    public static String scrollElementIntoView(int objectId) {
        // Calls the WebKit scrollIntoViewIfNeeded and returns "OK", or "ERROR" when the ID is not
        // found.
        return JsScriptBuilder.emptyResult().appendCall("rxcScrollElementIntoView", objectId).toScript();
    }

    private static final String SCRIPT_VERSION="8";
    private static final int MAX_RETRY_COUNT=22;

    /**
     * IDs count down from -101 and are written only to nodes lacking an RxID attribute, so
     * repeated initialization keeps existing IDs. -100 always resolves to document. Each lookup
     * walks the whole tree depth-first. Wrappers keep the previous handler and call it afterwards,
     * and they flag the event so bubbling reports only the first wrapped node. rxcGetFull removes
     * Array and Object prototype toJSON during stringify and restores them afterwards.
     * rxcaPushUpdate runs only when window.rxNotUpdating is true, which its finally block sets, so
     * the first 3000 ms tick sends nothing and later ticks re-tag, re-wrap and send UpdateDom.
     */
    private static final String PAGE_SCRIPT="var g_attributes=new Array('abbr','action','align','alt','autocomplete','autofocus','axis','checked','class','colspan','contenteditable','contextmenu','disabled','draggable','enctype','formaction','headers','height','hidden','href','id','max','maxlength','method','min','name','value','title','type','rel','rowspan','scope','src','valign','value','width','hspace','vspace','type','content','http-equiv','target','autocomplete','method','novalidate','height','width','multiple','placeholder','required','for','autoplay','controls','loop','preload','tabindex','label','border','media','fullscreen','state');" +
            "var rxLastPushUpdate=0;" +
            "var is_uiwebview=/(iPhone|iPod|iPad).*AppleWebKit(?!.*Safari)/i.test(navigator.userAgent);" +
            "function deltaCompare(a,b,c){return Math.abs(a-b)<=c;}" +
            "function rxpRectIsEmpty(a){var b=0.001;return deltaCompare(0,a.left,b)&&deltaCompare(0,a.top,b)&&deltaCompare(0,a.height,b)&&deltaCompare(0,a.width,b);}" +
            "function rxpIsSimpleType(a){return rxpIsNumeric(a)||rxpIsString(a)||rxpIsBoolean(a);}" +
            "function rxpIsBoolean(a){return typeof a=='boolean';}" +
            "function rxpIsString(a){return typeof a=='string';}" +
            "function rxpIsNumeric(a){return typeof a=='number';}" +
            "function rxpGetRxId(a){if(a.getAttribute)return a.getAttribute('RxID');return undefined;}" +
            "function rxGetRAWBoundingRect(a,b){var c=a.getBoundingClientRect();if(c==null)return null;var d=c.left;var e=c.top;if(!is_uiwebview){d=d-(window.scrollX+b.left);e=e-(window.scrollY+b.top);}var f={};f.left=d;f.top=e;f.width=c.width;f.height=c.height;f.right=f.left+f.width;f.bottom=f.top+f.height;return f;}" +
            "function rxpGetRelativeRectangle(a){var b=document.body.getBoundingClientRect();var c=rxGetRAWBoundingRect(a,b);var d={};d.left=0;d.top=0;if(a.parentElement!=null)d=rxGetRAWBoundingRect(a.parentElement,b);var e={};e.left=c.left-d.left;e.top=c.top-d.top;e.width=c.width;e.height=c.height;e.right=e.left+e.width;e.bottom=e.top+e.height;return e;}" +
            "function rxpGetAbsoluteRectInDomSpace(a){var b=rxpGetRelativeRectangle(a);if(a.parentElement!=null&&a.parentElement.tagName.toLowerCase()!=\"html\"){var c=rxpGetAbsoluteRectInDomSpace(a.parentElement);b.left+=c.left;b.top+=c.top;b.right=b.left+b.width;b.bottom=b.top+b.height;}return b;}" +
            "function rxcGetAbsoluteRectInDomSpace(a){var b=rxpFindElementRecursive(document,a);if(b!=null&&b!=undefined){var c=rxpGetAbsoluteRectInDomSpace(b);return c.left+';'+c.top+';'+c.right+';'+c.bottom;}else return '-1;-1;-1;-1';}" +

            "function rxpInjectGarsavioClickWatcher(a,b){if(!('hasGarsavioClickWatcher' in a)){a.originalOnClick=a.onclick;a.onclick=b;a.hasGarsavioClickWatcher=true;}}" +
            "function rxpInjectGarsavioKeyUpWatcher(a,b){if(!('hasGarsavioKeyUpWatcher' in a)){a.originalOnKeyUp=a.onkeyup;a.onkeyup=b;a.hasGarsavioKeyUpWatcher=true;}}" +
            "function rxpInjectGarsavioChangeWatcher(a,b){if(a.nodeName.toLowerCase()=='select'&&!('hasGarsavioChangeWatcher' in a)){a.originalOnChange=a.onchange;a.onchange=b;a.hasGarsavioChangeWatcher=true;}}" +
            "function rxpEventWasHandeled(a){return 'eventHandeledByGarsavio' in a;}" +
            "function rxpMarkEventHandeled(a){a.eventHandeledByGarsavio=true;}" +
            "function rxpPreventEventBubbling(a){if(!a)a=window.event;a.cancelBubble;if(a.stopPropagation)a.stopPropagation();}" +
            "function rxpInjectEventHandlersRecursive(a,b,c){b(a,c);if(a.childNodes!=null&&a.childNodes.length>0)for(var d=0;d<a.childNodes.length;d++){var e=a.childNodes[d];rxpInjectEventHandlersRecursive(e,b,c);}}" +

            "function rxcScrollToRightIfNeeded(a,b,c){try{var d=rxpFindElementRecursive(document,a);var e=rxpGetAbsoluteRectInDomSpace(d);var f=e.left+e.width/2;var g=screen.width;if(f>b&&f<b+g)return;var h=e.left+e.width/2-g/2;window.scrollTo(h,c);}catch(i){console.log(i.description);}}" +
            "function rxcScrollElementIntoView(a){var b=rxpFindElementRecursive(document,a);if(b!=null&&b!=undefined){b.scrollIntoViewIfNeeded();return \"OK\";}return \"ERROR\";}" +
            "function rxpGenerateRxId(){var a=window.rxCurrentId;window.rxCurrentId=window.rxCurrentId-1;return a;}" +
            "function rxpInsertIds(){if(!window.rxCurrentId)window.rxCurrentId=-101;rxpInsertRxIdsRecursive(document);}" +
            "function rxpAddCustomCss(){setTimeout(test,1000);}" +
            "function test(){var a=document.getElementsByTagName('head')[0];if(!a.hasAttribute('rxstyleset')||!a.getAttribute('rxstyleset')){var b=document.createElement('style');b.type='text/css';b.innerHTML='.rxHighlight { outline: 3px solid red; }';a.appendChild(b);a.setAttribute('rxstyleset',true);}}" +
            "function rxpInsertRxIdsRecursive(a){if(a.hasAttribute&&a.setAttribute&&!a.hasAttribute('RxID'))a.setAttribute('RxID',rxpGenerateRxId());for(var b=0;b<a.childNodes.length;b++)rxpInsertRxIdsRecursive(a.childNodes[b]);}" +

            "function rxpFindElementRecursive(a,b){if(b==-100)return document;if(a.getAttribute)if(a.getAttribute('RxID')==b)return a;for(var c=0;c<a.childNodes.length;c++){var d=rxpFindElementRecursive(a.childNodes[c],b);if(d!=undefined)return d;}return undefined;}" +
            "function rxpShallrxpSkipElement(a){var b='tagName' in a;if(!b||a.tagName=='SCRIPT'||a.tagName=='STYLE')return true;return false;}" +
            "function rxpSkipElement(a){if(!rxpShallrxpSkipElement(a))return a;for(var b=0;b<a.childNodes.length;b++){var c=a.childNodes[b];if(!rxpShallrxpSkipElement(c))return c;}for(var b=0;b<a.childNodes.length;b++){var c=a.childNodes[b];var d=rxpSkipElement(c);if(d!=null)return d;}return null;}" +
            "function rxpGetVisiblityFromStyle(a){if(a.style!=null)if(a.style.display=='none')return false;else if(a.style.visibility=='hidden')return false;return true;}" +
            "function rxpFirstParentVisiblityNonInherit(a){var b=a.parentElement;while(b!=null){if(b.style!=null&&b.style.visibility!='inherit')return rxpGetVisiblityFromStyle(b);b=b.parentElement;}return true;}" +
            "function rxpCheckIfElementIsVisible(a,b){try{var c=0.0001;if(deltaCompare(0,b.width,c)||deltaCompare(0,b.height,c))return false;if(a.style!=null)if(a.style.visibility=='inherit')return rxpFirstParentVisiblityNonInherit(a);else return rxpGetVisiblityFromStyle(a);return true;}catch(d){return true;}}" +

            "function rxpBuildJsonElement(a,b){var c={};try{c.Type=a.tagName;var d=rxGetRAWBoundingRect(a,b);if(d!=null){c.RectL=d.left;c.RectR=d.right;c.RectT=d.top;c.RectB=d.bottom;}if(a.getAttribute){c.RxId=a.getAttribute('RxID');c.Visible=rxpCheckIfElementIsVisible(a,d);c.Attributes={'TagName':a.tagName,'PlatformClass':'UIWebViewDomElement'};c.Attributes.TagValue=\"\";if(a.value)c.Attributes.TagValue=a.value;for(var e=0;e<g_attributes.length;e++){var f=g_attributes[e];var g=a[f];if(g!=null&&(\"\"+g)!=\"\"&&typeof g!=\"object\")value=g;else if(a.hasAttribute(f))value=a.getAttribute(f);else value=null;if(typeof value==\"boolean\")value=value?\"True\":\"False\";else if(value!=null)value=\"\"+value;if(value&&rxpIsSimpleType(value))c.Attributes[f]=value;}var h=a.childNodes;var i=\"\";for(var e=0;e<h.length;e++){var j=h[e];if(j.nodeType==3){var k=j.nodeValue;if(k){k=k.trim();if(k.length>0)i+=k;}}}c.Attributes.InnerText=unescape(i);}return c;}catch(l){console.log(l.description);return null;}}" +

            "function rxpGetFull(a,b){if(rxpShallrxpSkipElement(a))a=rxpSkipElement(a);if(a==null)return null;var c=[];c=rxpBuildJsonElement(a,b);c.Children=[];for(var d=0;a.childNodes!=null&&d<a.childNodes.length;d++){var e=a.childNodes[d];var f=rxpGetFull(e,b);if(f!=null)c.Children.push(f);}return c;}" +
            "function rxpUnHighlightAll(a){rxpUnHighlightElement(a);for(var b=0;a.childNodes!=null&&b<a.childNodes.length;b++){var c=a.childNodes[b];rxpUnHighlightAll(c);}}" +
            "function rxpUnHighlightElement(a){if('className' in a)a.className=a.className.replace(/rxHighlight(?!\\S)/,'');}" +
            "function rxpSendIosCallback(a,b){var c=document.createElement('IFRAME');c.setAttribute('src','jsrxcall:'+a+'/'+b);document.documentElement.appendChild(c);c.parentNode.removeChild(c);c=null;}" +
            "function rxpIosGarsavioClickEventHandler(a){if(!rxpEventWasHandeled(a)){rxpMarkEventHandeled(a);rxpSendIosCallback('clickevt',rxpGetRxId(this));}if(this.originalOnClick)this.originalOnClick(a);}" +
            "function rxpIosGarsavioKeyUpEventHandler(a){if(!rxpEventWasHandeled(a)){rxpMarkEventHandeled(a);var b=this.value;if(rxpIsString(b))b=unescape(b);if(b!=null&&b!='undefined')rxpSendIosCallback('keyupevt',rxpGetRxId(this)+'/'+b);}if(this.originalOnKeyUp)this.originalOnKeyUp(a);}" +
            "function rxciInjectIosEventHandlers(){rxpInjectEventHandlersRecursive(document,rxpInjectGarsavioClickWatcher,rxpIosGarsavioClickEventHandler);rxpInjectEventHandlersRecursive(document,rxpInjectGarsavioKeyUpWatcher,rxpIosGarsavioKeyUpEventHandler);}" +

            "function rxpAndroidGarsavioClickEventHandler(a){if(!rxpEventWasHandeled(a)){rxpMarkEventHandeled(a);if(window.garsavio){var b=rxpGetRxId(this).toString();asyncEvent(rxOnClick,b);}}if(this.originalOnClick)return this.originalOnClick(a);}" +
            "function rxOnClick(a){window.garsavio.OnClickEvent(a);}" +
            "function rxpAndroidGarsavioKeyUpEventHandler(a){if(!rxpEventWasHandeled(a)){rxpMarkEventHandeled(a);var b=this.value;if(b!=null&&b!='undefined')if(window.garsavio){var c=rxpGetRxId(this).toString()+';'+b.toString();asyncEvent(rxOnKey,c);}}if(this.originalOnKeyUp)return this.originalOnKeyUp(a);}" +
            "function rxOnKey(a){window.garsavio.OnKeyEvent(a);}" +
            "function rxpAndroidGarsavioChangeEventHandler(a){if(!rxpEventWasHandeled(a)){rxpMarkEventHandeled(a);var b=this.value;if(b!=null&&b!='undefined')if(window.garsavio){var c=rxpGetRxId(this).toString()+';'+b.toString();asyncEvent(rxOnChange,c);}}if(this.originalOnChange)return this.originalOnChange(a);}" +
            "function rxOnChange(a){window.garsavio.OnChangedEvent(a);}" +
            "function asyncEvent(a,b){a(b);}" +
            "function rxcaInjectAndroidEventHandlers(){rxpInjectEventHandlersRecursive(document,rxpInjectGarsavioClickWatcher,rxpAndroidGarsavioClickEventHandler);rxpInjectEventHandlersRecursive(document,rxpInjectGarsavioKeyUpWatcher,rxpAndroidGarsavioKeyUpEventHandler);rxpInjectEventHandlersRecursive(document,rxpInjectGarsavioChangeWatcher,rxpAndroidGarsavioChangeEventHandler);if(!window.isSignaling){window.isSignaling=true;rxcaSignalInjected();rxcaPeriodicUpdate();}}" +

            "function rxcaReturnToAndroidCallback(a){window.garsavio.ReturnResult(a);}" +
            "function rxcaPushUpdate(a){try{var b=new Date().getTime();if(b-rxLastPushUpdate>a&&window.rxNotUpdating==true){window.rxNotUpdating=false;rxLastPushUpdate=b;rxcInitAutomation();rxcaInjectAndroidEventHandlers();window.garsavio.UpdateDom(rxcGetFull());}}catch(c){console.error(c);}finally{window.rxNotUpdating=true;}}" +
            "function rxcaSignalInjected(){window.setTimeout('rxcaSignalInjected();',500);window.garsavio.SignalInjected();}" +
            "function rxcaPeriodicUpdate(){window.setTimeout('rxcaPeriodicUpdate();',3000);rxcaPushUpdate(2000);}" +

            "function rxcInitAutomation(){rxpInsertIds();rxpAddCustomCss();}" +
            "function rxcGetFull(){var a;var b=null;var c=null;try{if(Array.prototype!=undefined&&Array.prototype!=null){b=Array.prototype.toJSON;delete Array.prototype.toJSON;}if(Object.prototype!=undefined&&Object.prototype!=null){c=Object.prototype.toJSON;delete Object.prototype.toJSON;}json=rxpGetFull(document,document.body.getBoundingClientRect());var a=JSON.stringify(json);}catch(d){console.error(d);}finally{if(b!=null)Array.prototype.toJSON=b;if(c!=null)Object.prototype.toJSON=c;return a;}}" +
            "function rxcSetElementAttribute(a,b,c){if(b.toUpperCase()==='TagValue'.toUpperCase())b='value';var d=rxpFindElementRecursive(document,a);if(d!=null){d.focus();d[b]=c;window.setTimeout(function(){if(d.nodeName.toLowerCase()=='input'){var a=document.createEvent('UIEvents');a.initUIEvent('keypress',true,true,window,1);d.dispatchEvent(a);}else{var b=document.createEvent('UIEvents');b.initUIEvent('change',true,true,window,1);d.dispatchEvent(b);}},1);}else return 'Element with id '+a+'was not found.';}" +
            "function rxcHighlightElement(a){var b=rxpFindElementRecursive(document,a);if('className' in b)b.className+=' rxHighlight';}" +
            "function rxcClick(a){var b=rxpFindElementRecursive(document,a);var c=document.createEvent(\"MouseEvents\");c.initEvent(\"click\",true,true);b.dispatchEvent(c);}" +
            "function rxcUnHighlightElement(a){var b=rxpFindElementRecursive(document,a);rxpUnHighlightElement(b);}" +
            "function rxcGetInnerHtml(a){var b=rxpFindElementRecursive(document,a);return b.innerHTML;}" +
            "function rxcSetStyle(a,b,c){var d=rxpFindElementRecursive(document,a);d.style.setProperty(b,c,'');}" +
            "function rxcGetStyle(a,b){var c=rxpFindElementRecursive(document,a);return window.getComputedStyle(c)[b];}" +
            "function rxcGetHtml(){return document.documentElement.innerHTML;}" +
            "function rxcUnHighlightAll(){rxpUnHighlightAll(document);}" +
            "function rxcCall(a){try{return eval(a)();}catch(b){return \"Invalid script. \"+b;}}";
}
