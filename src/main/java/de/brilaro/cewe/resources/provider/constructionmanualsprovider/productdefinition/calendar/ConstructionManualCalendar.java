package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.calendar;

public class ConstructionManualCalendar {
}
