/*
 * Gathers the timestamps and reader evaluations of one antenna connection; LogDto's five-argument
 * constructor attaches it as the connection part of a log record.
 */
package com.evberel.mibefen_plugin.object.dto.logging;

import com.evberel.mibefen_plugin.enums.ConnectionStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The course of one antenna connection, filled in step by step while it runs. Steps that did not
 * happen stay null.
 */
public class ConnectionDto {
    public Long gateAccessTriggeredTimestamp;
    public Integer antennaId;
    public Long scanTimestamp;
    public Long connectedTimestamp;
    public Long connectionEstablishedTimestamp;
    public Long ticketTransmissionTimestamp;
    public Long ackTimestamp;
    public Long ticketValidTimestamp;
    public Long ticketValidationResponseTimestamp;
    public Long passageCompletedTimestamp;
    public Integer readerEvaluationRssi;
    public ReaderEvaluationResult readerEvaluationResult;
    /**
     * Final and created empty, so addReaderEvaluationResult appends evaluations in call order and
     * keeps duplicates, while readerEvaluationRssi and readerEvaluationResult hold a single value
     * each.
     */
    public final List<ReaderEvaluation> readerEvaluationResults = new ArrayList<>();
    /**
     * Stays null until assigned; the enum has no value for a connection that is still running.
     */
    public ConnectionStatus connectionStatus;

    public void setGateAccessTriggeredTimestamp(Long gateAccessTriggeredTimestamp) {
        this.gateAccessTriggeredTimestamp = gateAccessTriggeredTimestamp;
    }

    public void setAntennaId(Integer antennaId) {
        this.antennaId = antennaId;
    }

    public void addReaderEvaluationResult(ReaderEvaluation readerEvaluation) {
        readerEvaluationResults.add(readerEvaluation);
    }
}
