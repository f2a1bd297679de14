/*
 * Wraps one Android View as a node in the automation element tree, holding its properties and
 * turning edits, clicks, scrolls and captures into UITasks calls on that view. The constructor
 * fills the properties through refresh, attaches the touch and key listeners and then registers
 * the node. Children are built fresh on each getChildren call, and each one points back to this
 * node as its parent. Hit testing walks down the tree, shifting the point by each node's Left/Top
 * so it stays relative to the current parent. isVisible first moves any enclosing ViewPager and
 * scrollable ancestor, then tests the on-screen bounds against that ancestor or the screen.
 */
package com.garsavio.android.elementtree;

import android.hooks.AndroidHook;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.classextentions.RxOnKeyListener;
import com.garsavio.android.classextentions.RxOnTouchListener;
import com.garsavio.android.elementtree.tasks.UIHilightTask;
import com.garsavio.android.elementtree.tasks.UITasks;
import com.garsavio.android.helpers.Bounds;
import com.garsavio.android.helpers.Reflection2;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.android.helpers.ViewTypes;
import com.garsavio.android.helpers.ViewTreeUtils;
import com.garsavio.android.property.PropertyAdapter;
import com.garsavio.android.property.PropertyAdapters;
import com.garsavio.android.property.ReflectionAdapter;
import com.garsavio.android.webcache.GeometryUtil;
import com.garsavio.util.ErrorLog;

import java.util.ArrayList;
import java.util.List;

public class AndroidViewElement extends ElementBase {
    /**
     * The element this node was created under; refresh and getAbsoluteBounds read its view for the
     * Left/Top offset and the scroll, so it must be non-null.
     */
    UiElement parentElement;
    View view;


    public AndroidViewElement(View view, UiElement parentElement) {
        this.parentElement = parentElement;
        this.view = view;
        // refresh runs before register, so the node already has its properties when it is
        // registered.
        refresh();
        RxOnTouchListener.Apply(view);
        RxOnKeyListener.Apply(view);
        super.register();
    }


    /**
     * True when the bounds overlap the nearest scrollable ancestor's bounds, or the automation's
     * screen bounds when there is no such ancestor; a null reference bound counts as inside, and
     * any exception gives false.
     */
    private boolean isWithinParent(Bounds bounds) {
        try {
            UiElement parent = findScrollableAncestor(this);
            Bounds parentBounds = parent != null ? parent.getBounds() : GarsavioAndroidAutomation.getInstance().getBounds();
            return parentBounds == null || bounds.overlaps(parentBounds);
        } catch (Exception ex) {
            ErrorLog.log("isVisible failed", ex);
        }
        return false;
    }


    private boolean isVisibleOnScreen() {
        return isWithinParent(getBounds());
    }


    /**
     * Acts only when there is a scrollable ancestor and the element's center box falls outside it;
     * it then computes an offset from the ancestor's bounds to the element's and posts a scroll of
     * the ancestor by that offset. Without a scrollable ancestor it does nothing.
     */
    private void scrollIntoView() {
        UiElement parent = findScrollableAncestor(this);
        boolean hasParent = parent != null ? true : false;

        Bounds elementScreenBounds = getBounds();
        // The test uses a small box built from the element's center, so the result depends on
        // whether the center overlaps and not on the whole element.
        Bounds elementUnitScaleBounds = getUnitScaleBounds(elementScreenBounds);
        boolean elementWithinParent = isWithinParent(elementUnitScaleBounds);

        if (hasParent) {
            if (elementWithinParent) {
                return;
            }

            int[] absoluteScroll = GeometryUtil.computeOffset(parent.getBounds(), elementScreenBounds, true);
            Bounds newElementBounds = new Bounds(absoluteScroll[0], absoluteScroll[1], 0.0f, 0.0f);
            dispatchTapAt(parent, newElementBounds);
        }
    }


    /**
     * Inside a support-library ViewPager, this reads the child's ItemInfo and its position by
     * reflection, then calls setCurrentItem(position, true) to bring that page in. A null ItemInfo
     * or a position of -1 logs a warning and stops, and any exception is logged.
     */
    private void scrollViewPagerToPage() {
        try {
            ViewGroup viewPager = (ViewGroup) ViewTreeUtils.parentMatchingClass(view, "android.support.v4.view.ViewPager");
            View view = this.view;
            if (viewPager == null) {
                return;
            }
            // Calls internal method 'infoForChild' on a ViewPager instance to get
            // info for this particular child view.
            Object pageItem = Reflection2.invokeWithParamType(
                viewPager, viewPager, "infoForChild", view, View.class);
            if (null == pageItem) {
                ErrorLog.warn("ScrollToPage: Found ViewPager put could not get ItemInfo.");
                return;
            }
            int pageIndex = (Integer) Reflection2.getFieldValue(pageItem, "position");
            if (-1 == pageIndex) {
                ErrorLog.warn("ScrollToPage: Found ItemInfo put could not get page index.");
                return;
            }
            Reflection2.invokeMethod(
                    viewPager, viewPager, "setCurrentItem", pageIndex, true);
        } catch (Exception e) {
            ErrorLog.log("ScrollToPage: Unexpected Error.", e);
        }
    }


    /**
     * Screen position from getLocationOnScreen, minus the parent ViewGroup's scroll, sized by the
     * view's width and height. Example: a view at (100, 400) whose parent is scrolled by (0, 150)
     * gives Bounds(100, 250, w, h).
     */
    protected static Bounds computeScreenBounds(View view, UiElement cachedParent) {
        int[] coordinates = new int[2];
        view.getLocationOnScreen(coordinates);

        int scrollx = 0, scrolly = 0;
        // cachedParent may be null
        if (cachedParent != null && cachedParent.getView() instanceof ViewGroup) {
            scrollx = cachedParent.getView().getScrollX();
            scrolly = cachedParent.getView().getScrollY();
        }

        return new Bounds(coordinates[0] - scrollx, coordinates[1] - scrolly, view.getWidth(), view.getHeight());
    }


    private Bounds getUnitScaleBounds(Bounds bounds) {
        Bounds unitBounds = bounds.center();
        unitBounds.inflate(1.0f, 1.0f);
        return unitBounds;
    }


    /**
     * Picks the element whose bounds have the smallest area, so the most specific hit wins; on a
     * tie the earlier element stays. The list must be non-empty because element 0 is the starting
     * point.
     */
    private UiElement findFrontmost(List<UiElement> elements) {
        UiElement frontmostElement = elements.get(0);
       
        for (UiElement element : elements) {
            if (element.getBounds().area() < frontmostElement.getBounds().area()) {
                frontmostElement = element;
            }
        }

        return frontmostElement;
    }


    @Override
    public void injectEvent(MotionEvent motionEvent) {
        AndroidHook.injectEvent(motionEvent);
    }


    /**
     * Posts a relative scroll of the element's view by x and y, both truncated to int.
     */
    protected void dispatchTapAt(UiElement element, Bounds absoluteBounds) {
        UITasks.scrollTo(element.getView(), (int)absoluteBounds.x, (int)absoluteBounds.y);
    }


    @Override
    public void setAttribute(String name, Object value) {
        // The two checks are independent, and a name that matches neither widget is ignored. Text
        // needs a String value and Value needs a Double, or the cast throws.
        if (view instanceof TextView && name.equalsIgnoreCase("Text")) {
            UITasks.setText(view, (String) value);
        }
        if (view instanceof SeekBar && name.equalsIgnoreCase("Value")) {
            UITasks.setSeekBarProgress(view, (Double) value);
        }
    }


    @Override
    public void setNamedAttribute(String name, Object value, Object index) {
        // allows selecting an item of an AdapterView (e.g. a spinner)
        if (view instanceof AdapterView && name.equalsIgnoreCase("SelectItemAt")) {
            // The value is parsed from its string form, so both 3 and "3" work; a non-numeric
            // value throws NumberFormatException.
            int selectIndex = Integer.parseInt(value.toString());
            UITasks.selectItemAt(view, selectIndex);
        }
        if (view instanceof ListView && name.equalsIgnoreCase("ScrollToIndex")) {
            int scrollIndex = Integer.parseInt(value.toString());
            UITasks.scrollToIndex(view, scrollIndex);
        }
    }


    @Override
    public byte[] captureBytes(String format, int quality, boolean highlightElement) {
        // Returns null when the capture throws. quality goes on as the third argument of
        // captureViewBytes, which passes it to compressBitmap.
        try {
            return UITasks.captureViewBytes(this, format, quality, highlightElement);
        } catch (Exception e) {
            ReplayLogger.logException(e);
        }
        return null;
    }

    /**
     * Position relative to the parent element, taken from the Left/Top stored by refresh, minus
     * the parent's scroll. Example: Left 20, Top 300 and a parent scrolled by (0, 100) give
     * Bounds(20, 200, width, height).
     */
    protected Bounds getAbsoluteBounds() {
        int scrollx = 0, scrolly = 0;
        if (parentElement.getView() instanceof ViewGroup) {
            scrollx = parentElement.getView().getScrollX();
            scrolly = parentElement.getView().getScrollY();
        }
        return new Bounds((Integer)properties.get("Left") - scrollx, (Integer)properties.get("Top") - scrolly, view.getWidth(), view.getHeight());
    }


    /**
     * Returns null when the point is outside this view or the view is not shown. Before recursing,
     * the point is shifted by this node's x and y so it is relative to each child's parent.
     */
    @Override
    public UiElement findElementAt(float x, float y) {
        Bounds bounds = getAbsoluteBounds();
        UiElement result = null;

        if (bounds.containsPoint(x, y) && view.isShown()) {
            List<UiElement> children = getChildren();
            if (TabWidget.class.isInstance(view)) {
                // workaround for TabWidget: hit-test the tabs directly
                for (UiElement childView : children) {
                    // The first tab whose bounds contain the point is returned; if none does, the
                    // widget itself is.
                    if (((AndroidViewElement) childView).getAbsoluteBounds().containsPoint(x - bounds.x, y - bounds.y)) {
                        return childView;
                    }
                }
                return this;
            }

            if (children.isEmpty()) {
                result = this;
            } else if (Spinner.class.isInstance(view)) {
                // a Spinner is treated as a leaf
                result = this;
            } else {
                // Every child reports its own hit; the hit with the smallest area wins, and if no
                // child hits, this node is the result.
                List<UiElement> topElements = new ArrayList<UiElement>();
                for (UiElement child : getChildren()) {
                    UiElement topChild = child.findElementAt(x - bounds.x, y - bounds.y);
                    if (topChild != null) {
                        topElements.add(topChild);
                    }
                }
                if (topElements.size() > 0) {
                    result = findFrontmost(topElements);
                } else {
                    result = this;
                }
            }
        }

        return result;
    }


    // returns element right under x,y
    @Override
    public UiElement findTopmostAt(float x, float y) {
        // Unlike findElementAt, this returns the first child in child order that reports a hit,
        // without comparing areas, and it stops descending at spinners, edit fields, lists and
        // seek bars.
        Bounds bounds = getAbsoluteBounds();

        if (bounds.containsPoint(x, y) && view.isShown()) {
            List<UiElement> children = getChildren();
            // these widgets are reported as a whole, without their children
            if (AbsSpinner.class.isInstance(view)) {
                return this;
            }
            if (EditText.class.isInstance(view)) {
                return this;
            }
            if (ListView.class.isInstance(view)) {
                return this;
            }
            if (SeekBar.class.isInstance(view)) {
                return this;
            }
            if (children.isEmpty()) {
                return this;
            }

            for (UiElement child : getChildren()) {
                UiElement topChild = child.findTopmostAt(x - bounds.x, y - bounds.y);
                if (topChild != null) {
                    return topChild;
                }
            }
        }
        return null;
    }


    @Override
    public void setDepth(int depth) {
        UIHilightTask.highlight(this, depth);
    }


    /**
     * Walks up the parent chain from child and returns the first ancestor with a non-null view
     * that ViewTypes calls scrollable, or null once the root is passed.
     */
    public UiElement findScrollableAncestor(UiElement child) {
        do {
            UiElement parent = child.getParent();
            // there are no more parent elements, return null
            if (parent == null) {
                return null;
            } else if (parent.getView() != null && ViewTypes.isScrollable(parent.getView())) {
                return parent;
            } else {
                child = parent;
            }
        } while(true);
    }


    @Override
    public void refresh() {
        addProperties(PropertyAdapters.getAllProperties(view));
        // Visible is written only when the view's own visibility is VISIBLE; otherwise the value
        // left by the property adapters stays.
        if (view.getVisibility() == View.VISIBLE) {
            properties.put("Visible", isVisibleOnScreen());
        }
        // Left and Top are the offset from the parent's view and feed getAbsoluteBounds.
        int[] offsetFromAncestor = ViewTreeUtils.offsetFromAncestor(view, parentElement.getView());
        properties.put("Left", offsetFromAncestor[0]);
        properties.put("Top", offsetFromAncestor[1]);
    }


    @Override
    public ArrayList<UiElement> getChildren() {
        // Each call builds new elements under treeLock, and each construction runs refresh and
        // registers the child, so this is not a cheap accessor. ViewStub placeholders are skipped,
        // and on an error it logs and returns the children built so far.
        ArrayList<UiElement> list = new ArrayList<UiElement>();
        try {
            treeLock.lock();
            if (ViewGroup.class.isInstance(view)) {
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++) {
                    View child = group.getChildAt(index);
                    if (!(child instanceof ViewStub))
                        list.add(new AndroidViewElement(child, this));
                }
            }
        } catch (Exception e) {
            ErrorLog.log(e);
        } finally {
            treeLock.unlock();
        }
        return list;
    }

    @Override
    public UiElement getParent() {
        return parentElement;
    }


    @Override
    public View getView() {
        return view;
    }


    @Override
    public void invalidate() {
        // Invalidation here posts a click on the view.
        UITasks.performClick(view);
    }


    @Override
    public Bounds getBounds() {
        return computeScreenBounds(view, parentElement);
    }


    @Override
    public boolean isVisible() {
        // This can change the shown page and the scroll position of the live UI as a side effect.
        scrollViewPagerToPage();
        // we need to scroll the ScrollView before, so the element will be "visible"
        scrollIntoView();
        // now check if our visibility on screen now
        return isVisibleOnScreen();
    }


    @Override
    public void release() {
        // get more information on this element at runtime.
        try {
            PropertyAdapter reflectionAdapter = new ReflectionAdapter();
            // Properties read by reflection are added over the existing ones and replace any with
            // the same name.
            properties.putAll(reflectionAdapter.getProperties(view));
        } catch (Exception e) {
            ErrorLog.log("Failed to load dynamic capabilities.", e);
        }
    }
}
