/*
 * Immutable record of the active ticket, its validity window, the companies it covers and when it
 * was downloaded, set only by the constructor.
 */
package com.evberel.mibefen_plugin.object.dto.logging;

import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterCompanyDto;

import java.util.List;

/**
 * The active ticket. Missing validity dates are -1.
 */
public class TicketDto {
    private final String barcode;
    private final String product;
    private final String psnr;
    private final long validFrom;
    private final long validTo;
    /**
     * The list reference is kept as passed, so later changes the caller makes to that list show up
     * here too.
     */
    private final List<InitParameterCompanyDto> companies;
    private final long downloadedTimestamp;

    public TicketDto(String barcode, String product, String psnr, long validFrom, long validTo, List<InitParameterCompanyDto> companies, long downloadedTimestamp) {
        this.barcode = barcode;
        this.product = product;
        this.psnr = psnr;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.companies = companies;
        this.downloadedTimestamp = downloadedTimestamp;
    }
}
