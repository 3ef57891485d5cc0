/*
 * Phone details from the init JSON; Gson fills the fields by their names, so the JSON key is
 * phoneIsKnown even though the getter is isPhoneKnown.
 */
package com.evberel.mibefen_plugin.object.dto.parameter;

/**
 * What the backend knows about this phone model.
 */
public class InitParameterPhoneDetailsDto {
    /**
     * A primitive, so an absent key leaves it false.
     */
    public boolean phoneIsKnown;
    public boolean supported;
    public String marketingName;
    public Integer categoryId;

    public void setPhoneIsKnown(boolean phoneIsKnown) {
        this.phoneIsKnown = phoneIsKnown;
    }

    public boolean isPhoneKnown() {
        return phoneIsKnown;
    }

    public boolean isSupported() {
        return supported;
    }

    public String getMarketingName() {
        return marketingName;
    }

    public Integer getCategoryId() {
        return categoryId;
    }
}
