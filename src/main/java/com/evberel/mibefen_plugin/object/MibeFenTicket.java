/*
 * Holds one downloaded ticket as a serializable value, assembled through the nested Builder: the
 * builder collects optional fields, and build supplies the barcode and company ids and calls the
 * private constructor. On construction the icon Bitmap is turned into a Base64 PNG string so the
 * object serializes, and getIcon decodes it back into a new Bitmap on each call. Company ids stay
 * strings inside the ticket and become CompanyIdDto values only when getValidInCompanies is
 * called.
 */
package com.evberel.mibefen_plugin.object;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.evberel.mibefen_plugin.object.dto.logging.CompanyIdDto;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class MibeFenTicket implements Serializable {
    /**
     * Stored as the list the builder was given, without a copy, so addValidInCompanyId and callers
     * of getValidInCompanyIds all change the same list; an unmodifiable list makes
     * addValidInCompanyId throw.
     */
    private List<String> validInCompanyIds;
    private String validAreaId;
    private String validAreaName;
    private String consumerCategoryName;
    private String barcode;
    /**
     * Validity bounds are the Date objects passed in, not copies, so later changes to those
     * objects show in the ticket.
     */
    private Date validFrom;
    private Date validTo;
    private String psnr;
    private String productName;
    // icon is stored as Base64 String, so it can be serialized
    private String icon;
    /**
     * Milliseconds since the epoch at construction time; no setter changes it.
     */
    private long downloadedTimestamp;

    /**
     * Creates a new ticket.
     *
     * @param validInCompanyIds   Array of companyIds for which this ticket is valid
     * @param validAreaId         String ID of the Area for which this ticket is valid
     * @param validAreaName       String name of the Area for which this ticket is valid
     * @param consumerCategoryName String name of the consumer category for which this ticket is valid
     * @param barcode             String barcode of the ticket
     * @param validFrom           Start of ticket validity
     * @param validTo             End of ticket validity
     * @param psnr                String PSNR
     * @param productName         String product name
     * @param icon                Bitmap of the icon associated with the ticket
     */
    private MibeFenTicket(List<String> validInCompanyIds, String validAreaId, String barcode,
                             Date validFrom, Date validTo, String psnr, String productName,
                             String validAreaName, Bitmap icon, String consumerCategoryName) {
        this.validInCompanyIds = validInCompanyIds;
        this.barcode = barcode;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.validAreaId = validAreaId;
        this.psnr = psnr;
        this.productName = productName;
        this.validAreaName = validAreaName;
        // A null icon stays null here, which decodeBase64 later reads as no icon.
        this.icon = encodeBase64(icon);
        this.downloadedTimestamp = System.currentTimeMillis();
        this.consumerCategoryName = consumerCategoryName;
    }

    /**
     * Add company Id for which ticket is valid.
     *
     * @param companyId String ID of the company for which this ticket is valid
     */
    public void addValidInCompanyId(String companyId) {
        // Duplicates are not checked, so adding an id twice yields two DTOs from
        // getValidInCompanies.
        validInCompanyIds.add(companyId);
    }

    public String getBarcode() {
        return barcode;
    }

    public String getConsumerCategoryName() {
        return consumerCategoryName;
    }

    public long getDownloadedTimestamp() {
        return downloadedTimestamp;
    }

    public Bitmap getIcon() {
        return decodeBase64(this.icon);
    }

    public String getProductName() {
        return productName;
    }

    public String getPsnr() {
        return psnr;
    }

    public String getValidAreaId() {
        return validAreaId;
    }

    public String getValidAreaName() {
        return validAreaName;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public List<CompanyIdDto> getValidInCompanies() {
        return validInCompanyIds
                .stream()
                .map(id -> new CompanyIdDto(Integer.parseInt(id), validAreaName))
                .collect(Collectors.toList());
    }

    public List<String> getValidInCompanyIds() {
        return validInCompanyIds;
    }

    public Date getValidTo() {
        return validTo;
    }

    /**
     * No check that validFrom precedes validTo is made here or in the builder.
     */
    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    @Override
    public String toString() {
        return "MibeFenTicket{" +
                "validInCompanyIds=" + validInCompanyIds +
                ", validAreaId='" + validAreaId + '\'' +
                ", validAreaName='" + validAreaName + '\'' +
                ", consumerCategoryName='" + consumerCategoryName + '\'' +
                ", barcode='" + barcode + '\'' +
                ", validFrom=" + validFrom +
                ", validTo=" + validTo +
                ", psnr='" + psnr + '\'' +
                ", productName='" + productName + '\'' +
                ", downloadedTimestamp=" + downloadedTimestamp +
                '}';
    }

    private Bitmap decodeBase64(String input) {
        // no icon was set
        if (input == null) {
            return null;
        }
        // Drops everything up to the first comma, so a prefixed value like "header,QUJD" decodes
        // only "QUJD"; with no comma indexOf returns -1 and the whole string is decoded, as
        // happens for strings from encodeBase64.
        byte[] decodedBytes = Base64.decode(
                input.substring(input.indexOf(",") + 1),
                Base64.DEFAULT
        );

        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    private String encodeBase64(Bitmap input) {
        String iconEncoded = null;
        if (input != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the output.
            input.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArray = baos.toByteArray();
            // Base64.DEFAULT inserts line breaks, which decoding with Base64.DEFAULT accepts.
            iconEncoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        }

        return iconEncoded;
    }

    /**
     * Every field left unset stays null in the built ticket; barcode and company ids are given
     * only to build.
     */
    public static class Builder {
        private String validAreaId;
        private String validAreaName;
        private String consumerCategoryName;
        private Date validFrom;
        private Date validTo;
        private String psnr;
        private String productName;
        private Bitmap icon;

        public Builder consumerCategoryName(String consumerCategoryName) {
            this.consumerCategoryName = consumerCategoryName;
            return this;
        }

        @Deprecated
        public MibeFenTicket build(String barcode, String validAreaId, List<String> validInCompanyIds) {
            return new MibeFenTicket(validInCompanyIds, validAreaId, barcode, validFrom,
                    validTo, psnr, productName, validAreaName, icon, consumerCategoryName);
        }

        /**
         * Each call creates a new ticket with a fresh download timestamp, so one builder can build
         * several tickets that share its settings.
         */
        public MibeFenTicket build(String barcode, List<String> validInCompanyIds) {
            return new MibeFenTicket(validInCompanyIds, validAreaId, barcode, validFrom,
                    validTo, psnr, productName, validAreaName, icon, consumerCategoryName);
        }

        /**
         * The Bitmap is only kept here; it is compressed to PNG when build runs.
         */
        public Builder icon(Bitmap icon) {
            this.icon = icon;
            return this;
        }

        public Builder productName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder psnr(String psnr) {
            this.psnr = psnr;
            return this;
        }

        public Builder validAreaId(String validAreaId) {
            this.validAreaId = validAreaId;
            return this;
        }

        public Builder validAreaName(String validAreaName) {
            this.validAreaName = validAreaName;
            return this;
        }

        public Builder validFrom(Date validFrom) {
            this.validFrom = validFrom;
            return this;
        }

        public Builder validTo(Date validTo) {
            this.validTo = validTo;
            return this;
        }
    }
}
