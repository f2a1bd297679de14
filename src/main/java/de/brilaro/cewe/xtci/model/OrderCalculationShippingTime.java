package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * When a shipping group's parcel arrives: earliest and latest date (yyyy-MM-dd'T'HH:mm:ss), express or not.
 */
@Root(name = "shipping_time")
public class OrderCalculationShippingTime implements Serializable {
    @Attribute(name = "group")
    private int group;
    @Attribute(name = "express")
    private int express;
    @Attribute(name = "min_time")
    private String minTime;
    @Attribute(name = "max_time")
    private String maxTime;

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getExpress() {
        return express;
    }

    public void setExpress(int express) {
        this.express = express;
    }

    public String getMinTime() {
        return minTime;
    }

    public void setMinTime(String minTime) {
        this.minTime = minTime;
    }

    public String getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(String maxTime) {
        this.maxTime = maxTime;
    }

}
