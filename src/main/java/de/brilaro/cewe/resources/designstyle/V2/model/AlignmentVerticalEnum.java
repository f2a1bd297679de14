package de.brilaro.cewe.resources.designstyle.V2.model;

public enum AlignmentVerticalEnum {
}
