package com.evberel.mibefen_plugin.util;

import com.evberel.mibefen_plugin.object.dto.logging.LogDto;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import app.gate.AbstractGate;

/**
 * Writes a LogDto for the backend's log collector: its parts with Gson's default mapping, and the
 * gates it names by their plain fields only (a gate also holds its algorithm and the plugin state,
 * which must not go into the log).
 */
public class JsonTicketSerializer implements JsonSerializer<LogDto> {

    @Override
    public JsonElement serialize(LogDto src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new Gson().toJsonTree(src).getAsJsonObject();
        if (src.getGates() != null) {
            JsonArray gates = new JsonArray();
            for (AbstractGate gate : src.getGates()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("readerId", gate.readerId);
                entry.addProperty("readerName", gate.readerName);
                entry.addProperty("gateType", gate.gateType == null ? null : gate.gateType.name());
                entry.addProperty("extraId", gate.extraId);
                entry.addProperty("timestamp", gate.timestamp);
                gates.add(entry);
            }
            json.add("gates", gates);
        }
        return json;
    }
}
