package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

/**
 * One thing to change in the cart. Recommendations of the same type are equal, so a state holds each type
 * once (subclasses add what they are about).
 */
public class Recommendation {
    private final RecommendationType mType;

    public Recommendation(RecommendationType type) {
        mType = type;
    }

    public RecommendationType getRecommendationType() {
        return mType;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((Recommendation) o).mType == mType;
    }

    @Override
    public int hashCode() {
        return mType.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mType + ")";
    }
}
