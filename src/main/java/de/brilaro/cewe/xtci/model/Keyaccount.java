package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Date;

@Root(name = "keyaccount")
public class Keyaccount implements Serializable {
    @Attribute(name = "id")
    private int id;
    @Attribute(name = "short_name")
    private String shortName;
    @Attribute(name = "ad_description")
    private String adDescription;
    @Attribute(name = "landscape_logo_url")
    private String landscapeLogoURL;
    @Attribute(name = "landscape_logo_url_last_changed")
    private Date landscapeLogoUrlLastChanged;
    @Attribute(name = "square_logo_url")
    private String squareLogoURL;
    @Attribute(name = "square_logo_url_last_changed")
    private Date squareLogoUrlLastChanged;
    @Attribute(name = "menubar_logo_url")
    private String menubarLogoUrl;
    @Attribute(name = "menubar_logo_url_last_changed")
    private Date menubarLogoUrlLastChanged;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public void setAdDescription(String adDescription) {
        this.adDescription = adDescription;
    }

    public String getLandscapeLogoURL() {
        return landscapeLogoURL;
    }

    public void setLandscapeLogoURL(String landscapeLogoURL) {
        this.landscapeLogoURL = landscapeLogoURL;
    }

    public Date getLandscapeLogoUrlLastChanged() {
        return landscapeLogoUrlLastChanged;
    }

    public void setLandscapeLogoUrlLastChanged(Date landscapeLogoUrlLastChanged) {
        this.landscapeLogoUrlLastChanged = landscapeLogoUrlLastChanged;
    }

    public String getSquareLogoURL() {
        return squareLogoURL;
    }

    public void setSquareLogoURL(String squareLogoURL) {
        this.squareLogoURL = squareLogoURL;
    }

    public Date getSquareLogoUrlLastChanged() {
        return squareLogoUrlLastChanged;
    }

    public void setSquareLogoUrlLastChanged(Date squareLogoUrlLastChanged) {
        this.squareLogoUrlLastChanged = squareLogoUrlLastChanged;
    }

    public String getMenubarLogoUrl() {
        return menubarLogoUrl;
    }

    public void setMenubarLogoUrl(String menubarLogoUrl) {
        this.menubarLogoUrl = menubarLogoUrl;
    }

    public Date getMenubarLogoUrlLastChanged() {
        return menubarLogoUrlLastChanged;
    }

    public void setMenubarLogoUrlLastChanged(Date menubarLogoUrlLastChanged) {
        this.menubarLogoUrlLastChanged = menubarLogoUrlLastChanged;
    }

}
