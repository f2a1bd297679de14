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
    @Attribute(name = "logo_landscape_url")
    private String logoLandscapeUrl;
    @Attribute(name = "logo_landscape_last_changed")
    private Date logoLandscapeLastChanged;
    @Attribute(name = "logo_square_url")
    private String logoSquareUrl;
    @Attribute(name = "logo_square_last_changed")
    private Date logoSquareLastChanged;
    @Attribute(name = "logo_menubar_url")
    private String logoMenubarUrl;
    @Attribute(name = "logo_menubar_last_changed")
    private Date logoMenubarLastChanged;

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

    public String getLogoLandscapeUrl() {
        return logoLandscapeUrl;
    }

    public void setLogoLandscapeUrl(String logoLandscapeUrl) {
        this.logoLandscapeUrl = logoLandscapeUrl;
    }

    public Date getLogoLandscapeLastChanged() {
        return logoLandscapeLastChanged;
    }

    public void setLogoLandscapeLastChanged(Date logoLandscapeLastChanged) {
        this.logoLandscapeLastChanged = logoLandscapeLastChanged;
    }

    public String getLogoSquareUrl() {
        return logoSquareUrl;
    }

    public void setLogoSquareUrl(String logoSquareUrl) {
        this.logoSquareUrl = logoSquareUrl;
    }

    public Date getLogoSquareLastChanged() {
        return logoSquareLastChanged;
    }

    public void setLogoSquareLastChanged(Date logoSquareLastChanged) {
        this.logoSquareLastChanged = logoSquareLastChanged;
    }

    public String getLogoMenubarUrl() {
        return logoMenubarUrl;
    }

    public void setLogoMenubarUrl(String logoMenubarUrl) {
        this.logoMenubarUrl = logoMenubarUrl;
    }

    public Date getLogoMenubarLastChanged() {
        return logoMenubarLastChanged;
    }

    public void setLogoMenubarLastChanged(Date logoMenubarLastChanged) {
        this.logoMenubarLastChanged = logoMenubarLastChanged;
    }

}
