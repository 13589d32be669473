/*
 * A Serializable record of one forecast entry, with every field already held as a display string.
 */
package fr.garretor.meteo.model;

import java.io.Serializable;

public class ForecastWeather implements Serializable {

    /**
     * Fixed so instances serialized earlier still deserialize after this class changes.
     */
    private static final long serialVersionUID = 1L;

    public String date;

    public String cloudiness;

    public String wind;

    public String temps;

    public String icon;

    public String description;
}
