package com.evberel.mibefen_plugin.object.dto.parameter;

/**
 * A company named in the init parameters.
 */
public class InitParameterCompanyDto {
    public Integer companyId;
    public String name;
}
