package de.brilaro.cewe.wdyppm.v1;

/**
 * What a plane stands for; see {@link PlaneType#getCategory()}.
 */
public enum PlaneCategory {
    Cut, Bleed, Safe, Other
}
