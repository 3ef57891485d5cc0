/*
 * Describes a row of a forecast list. The type decides which of the other fields ListAdapter
 * reads, and the unused fields may stay null. Temperatures are formatted on demand through one
 * static UnitsModule, so all items share the same units, and setUnitsModule must run before any
 * row showing a temperature is bound.
 */
package com.fenbevio.iskilibrary.weatherforecast.model;

import com.fenbevio.iskilibrary.helper.UnitsModule;
import com.fenbevio.iskilibrary.model.ItemMenu;

/**
 * One row of a forecast list; its type tells which of the fields it shows.
 */
public class ListItem {
    /**
     * Static, so the latest setUnitsModule call applies to every ListItem in the process,
     * including items in lists built earlier.
     */
    private static UnitsModule unitsModule;

    private Type type;
    private Day day;
    private Hour hour;
    private String temperatureWindChill;
    private Warning warning;
    private ItemMenu banner;
    private Diagram diagram;
    private String heading;

    /**
     * Writes the temperatures of all items; set before getTemperature is called.
     */
    public static void setUnitsModule(UnitsModule unitsModule) {
        ListItem.unitsModule = unitsModule;
    }

    /**
     * The hour's temperature, or the day's highest and lowest.
     */
    public String getTemperature() {
        // An hour wins over a day, so an item with both shows the hour's value. Otherwise the item
        // must carry a day with a temperature. For example, max 5 and min -2 give the two
        // formatted values joined as max first, in the shape "5 / -2" before units formatting.
        if (hour != null) {
            return unitsModule.getTemperature(hour.getTemperature());
        }
        return unitsModule.getTemperature(day.getTemperature().getMax()) + " / " + unitsModule.getTemperature(day.getTemperature().getMin());
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Day getDay() {
        return day;
    }

    public void setDay(Day day) {
        this.day = day;
    }

    public Hour getHour() {
        return hour;
    }

    public void setHour(Hour hour) {
        this.hour = hour;
    }

    public String getTemperatureWindChill() {
        return temperatureWindChill;
    }

    public void setTemperatureWindChill(String temperatureWindChill) {
        this.temperatureWindChill = temperatureWindChill;
    }

    public Warning getWarning() {
        return warning;
    }

    public void setWarning(Warning warning) {
        this.warning = warning;
    }

    public ItemMenu getBanner() {
        return banner;
    }

    public void setBanner(ItemMenu banner) {
        this.banner = banner;
    }

    public Diagram getDiagram() {
        return diagram;
    }

    public void setDiagram(Diagram diagram) {
        this.diagram = diagram;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }
}
