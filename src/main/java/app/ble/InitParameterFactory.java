package app.ble;

import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterAlgorithmDto;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterConnectionDto;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterDto;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterPhoneDetailsDto;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The default init parameters, and the last ones received from the backend, kept in the plugin's
 * preferences for when the backend can't be reached.
 */
public final class InitParameterFactory {

    private static final String KEY = "SHARED_PREFERENCES_KEY_INIT_PARAMETERS";

    public static InitParameterFactory instance;

    public static InitParameterFactory getInstance() {
        if (instance == null) {
            instance = new InitParameterFactory();
        }
        return instance;
    }

    /**
     * Without algorithm parameters (id -1), for a phone counted as supported.
     */
    public InitParameterDto createDefault() {
        InitParameterDto initParameters = new InitParameterDto();
        initParameters.companies = new ArrayList<>();
        initParameters.phoneDetails = new InitParameterPhoneDetailsDto();
        initParameters.phoneDetails.supported = true;
        initParameters.algorithmParameter = new InitParameterAlgorithmDto();
        initParameters.algorithmParameter.algorithmParameterId = -1;
        initParameters.connectionParameter = new InitParameterConnectionDto();
        return initParameters;
    }

    public void save(InitParameterDto initParameters) {
        ((PreferencesProvider) PreferencesProvider.getInstance()).preferences.edit()
                .putString(KEY, new Gson().toJson(initParameters)).apply();
    }

    /**
     * The saved parameters, or the defaults when none were saved.
     */
    public InitParameterDto load() {
        String json = ((PreferencesProvider) PreferencesProvider.getInstance()).preferences.getString(KEY, null);
        return json == null ? createDefault() : new Gson().fromJson(json, InitParameterDto.class);
    }
}
