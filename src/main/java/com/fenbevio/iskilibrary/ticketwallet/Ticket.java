/*
 * A plain bean whose field names are the JSON keys that Gson maps. MibeFenHelperModule.readTicket
 * decodes the icon from Base64 into a bitmap. It also copies the dates, psnr, product, area and
 * category names into MibeFenTicket.Builder, and it hands barcode and validInCompanyIds to build.
 * readTicket does not read downloadedTimestamp, downloadUrl or validInCompanies.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import com.evberel.mibefen_plugin.object.dto.logging.CompanyIdDto;

import java.util.Date;
import java.util.List;

/**
 * Ticket data as stored in a file. activateTicket parses it with Gson and builds a
 * MibeFenTicket from it.
 */
public class Ticket {
    /**
     * readTicket parses the dates with a default Gson, so a stored date string must be in a format
     * that Gson can read back.
     */
    private Date validFrom;
    /**
     * This is the ticket number. AlarmReceiver and ListAdapter compare it ignoring case, and
     * readTicket takes a ticket number as the file name to open.
     */
    private String psnr;
    private Date validTo;
    /**
     * Holds the Base64 text of an image. readTicket decodes it with Base64.DEFAULT and
     * BitmapFactory, so the value must not be null there.
     */
    private String icon;
    private String barcode;
    private String consumerCategoryName;

    /**
     * A primitive field, so it stays 0 when the key is missing from the JSON.
     */
    private long downloadedTimestamp;
    private String downloadUrl;

    private String productName;
    private String validAreaId;
    private String validAreaName;
    /**
     * Only validInCompanyIds is passed when the MibeFenTicket is built. This list is kept
     * alongside it.
     */
    private List<CompanyIdDto> validInCompanies;
    /**
     * Handed to MibeFenTicket.Builder.build together with barcode.
     */
    private List<String> validInCompanyIds;

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public String getPsnr() {
        return psnr;
    }

    public void setPsnr(String psnr) {
        this.psnr = psnr;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getConsumerCategoryName() {
        return consumerCategoryName;
    }

    public void setConsumerCategoryName(String consumerCategoryName) {
        this.consumerCategoryName = consumerCategoryName;
    }

    public long getDownloadedTimestamp() {
        return downloadedTimestamp;
    }

    public void setDownloadedTimestamp(long downloadedTimestamp) {
        this.downloadedTimestamp = downloadedTimestamp;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getValidAreaId() {
        return validAreaId;
    }

    public void setValidAreaId(String validAreaId) {
        this.validAreaId = validAreaId;
    }

    public String getValidAreaName() {
        return validAreaName;
    }

    public void setValidAreaName(String validAreaName) {
        this.validAreaName = validAreaName;
    }

    public List<CompanyIdDto> getValidInCompanies() {
        return validInCompanies;
    }

    public void setValidInCompanies(List<CompanyIdDto> validInCompanies) {
        this.validInCompanies = validInCompanies;
    }

    public List<String> getValidInCompanyIds() {
        return validInCompanyIds;
    }

    public void setValidInCompanyIds(List<String> validInCompanyIds) {
        this.validInCompanyIds = validInCompanyIds;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
