package com.evberel.mibefen_plugin.object.dto.parameter;

import com.evberel.mibefen_plugin.enums.LogLevel;

import java.time.LocalDate;
import java.util.List;

/**
 * Init parameters from GET /data/v2/init, mapped by Gson from the JSON field names below.
 */
public class InitParameterDto {
    /**
     * A LogLevel name, for example "INFO"; null when not configured.
     */
    public String logLevel;
    /**
     * ISO date (yyyy-MM-dd) from which this plugin version is outdated; null when none is set.
     */
    public String deprecationDate;
    public List<InitParameterCompanyDto> companies;
    public InitParameterPhoneDetailsDto phoneDetails;
    public InitParameterAlgorithmDto algorithmParameter;
    public InitParameterConnectionDto connectionParameter;

    public LogLevel getLogLevel() {
        return logLevel == null ? null : LogLevel.valueOf(logLevel);
    }

    public LocalDate getDeprecationDateAsDate() {
        return deprecationDate == null ? null : LocalDate.parse(deprecationDate);
    }

    public List<InitParameterCompanyDto> getCompanies() {
        return companies;
    }

    public InitParameterPhoneDetailsDto getPhoneDetails() {
        return phoneDetails;
    }

    public InitParameterAlgorithmDto getAlgorithmParameter() {
        return algorithmParameter;
    }

    public InitParameterConnectionDto getConnectionParameter() {
        return connectionParameter;
    }
}
