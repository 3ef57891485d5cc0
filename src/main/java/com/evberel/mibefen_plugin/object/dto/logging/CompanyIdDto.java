package com.evberel.mibefen_plugin.object.dto.logging;

/**
 * A company a ticket is valid in, with the ticket's area name.
 */
public class CompanyIdDto {
    private final int companyId;
    private final String areaName;

    public CompanyIdDto(int companyId, String areaName) {
        this.companyId = companyId;
        this.areaName = areaName;
    }
}
