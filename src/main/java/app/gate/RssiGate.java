package app.gate;

import com.evberel.corealgorithm.MaxRssiAlgorithm;
import com.evberel.mibefen_plugin.enums.GateType;
import com.evberel.mibefen_plugin.enums.LogLevel;

import app.ble.AlgorithmProvider;
import app.ble.DataLogger;
import app.ble.PluginState;

/**
 * Our Gate Object, containing ReaderId, ReaderName as Strings, and the Algorithm
 */

public final class RssiGate extends AbstractGate
{

    public final MaxRssiAlgorithm rssiAlgorithm;
    public final PluginState rssiStore;

    @Override
    public final String getReaderId()
    {
        return readerId;
    }

    @Override
    public final String getReaderName()
    {
        return readerName;
    }

    // Main Constuctor
    public RssiGate(GateType gateType, String deviceId, String companyId)
    {
        // companyId becomes readerId, and deviceId is cut to its low 16 bits to form readerName. For
        // example, "70000" gives 70000 & 0xffff = 4464, and "-1" gives 65535. A null or
        // non-numeric deviceId throws NumberFormatException.
        super(gateType, companyId, String.valueOf(Long.parseLong(deviceId) & 0xffffL));

        this.rssiStore = PluginState.getInstance();
        this.rssiAlgorithm = AlgorithmProvider.INSTANCE.createAlgorithm();

        // Every algorithm result is logged at TRACE with this gate as the request context.
        // isPassed is not logged.
        this.rssiAlgorithm.setAlgorithmCallback((reason, isPassed, details) ->
            DataLogger.
                    getInstance()
                    .    logWithRequest(LogLevel.TRACE, "Algorithm result: " + reason + " | " + details, this));
    }

    public final void clearRssi()
    {
        this.rssiAlgorithm.clearRssiQueues();
    }

}
