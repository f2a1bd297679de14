package de.brilaro.cewe.resources.provider.postalcodeprovider;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One city of a postal code. The key "country|code" is what lookups ask for; a code can have
 * several cities, so the row id is key and city together.
 */
@DatabaseTable(tableName = "PostalCode")
public class PostalCode {

    @DatabaseField(id = true, columnName = "id")
    private String id;
    @DatabaseField(columnName = "countrypostalcode", index = true)
    private String countryPostalCode;
    @DatabaseField(columnName = "city")
    private String city;

    public String getCountryPostalCode() {
        return countryPostalCode;
    }

    public void setCountryPostalCode(String countryPostalCode) {
        this.countryPostalCode = countryPostalCode;
        id = countryPostalCode + "|" + city;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
        id = countryPostalCode + "|" + city;
    }
}
