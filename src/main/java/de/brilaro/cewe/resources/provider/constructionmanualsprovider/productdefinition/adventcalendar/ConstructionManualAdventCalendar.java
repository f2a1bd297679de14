package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar;

public class ConstructionManualAdventCalendar {
}
