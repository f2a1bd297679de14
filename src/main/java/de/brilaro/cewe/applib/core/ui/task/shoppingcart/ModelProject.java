package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.graphics.Bitmap;

import de.brilaro.cewe.project.CWWorkspace.PhotoworldProjectType;
import de.brilaro.shoppingcart.Order;

import std.datasource.DTO;

/**
 * One project of the cart as the cart screens show it: title, description, preview, quantity and total price,
 * with the cart order it comes from.
 */
public class ModelProject {
    /** the least and the most copies of a project one order may hold */
    static final int MIN_QUANTITY = 1;
    static final int MAX_QUANTITY = 99;

    private String mProjectId;
    private DTO mProjectSummary;
    private String mShippingGroup;
    private Bitmap mPreview;
    private int mQuantity;
    private Order mCartOrder;
    private PhotoworldProjectType mType;
    private String mTitle;
    private String mDescription;
    private boolean mQuantityAllowed;
    private String mTotalPrice;

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    /**
     * The project's entry of the workspace index.
     */
    public DTO getProjectSummary() {
        return mProjectSummary;
    }

    public void setProjectSummary(DTO projectSummary) {
        mProjectSummary = projectSummary;
    }

    public String getShippingGroup() {
        return mShippingGroup;
    }

    public void setShippingGroup(String shippingGroup) {
        mShippingGroup = shippingGroup;
    }

    public Bitmap getPreview() {
        return mPreview;
    }

    public void setPreview(Bitmap preview) {
        mPreview = preview;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public Order getCartOrder() {
        return mCartOrder;
    }

    public void setCartOrder(Order cartOrder) {
        mCartOrder = cartOrder;
    }

    public PhotoworldProjectType getType() {
        return mType;
    }

    public void setType(PhotoworldProjectType type) {
        mType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Whether the user may change the number of copies (not for postcards).
     */
    public boolean isQuantityAllowed() {
        return mQuantityAllowed;
    }

    public void setQuantityAllowed(boolean quantityAllowed) {
        mQuantityAllowed = quantityAllowed;
    }

    public String getTotalPrice() {
        return mTotalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        mTotalPrice = totalPrice;
    }

    public int getMinimumQuantity() {
        return MIN_QUANTITY;
    }

    public int getMaximumQuantity() {
        return MAX_QUANTITY;
    }
}
