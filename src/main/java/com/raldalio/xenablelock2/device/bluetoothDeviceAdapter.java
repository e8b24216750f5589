/*
 * Gson adapter that wraps each bluetoothDevice in an object holding its runtime class name under
 * CLASSNAME and its fields under INSTANCE. That lets a value typed as the base class come back as
 * its concrete subclass. getGsonInstance builds one Gson with this adapter registered for the base
 * type and reuses it.
 */
package com.raldalio.xenablelock2.device;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class bluetoothDeviceAdapter implements JsonSerializer<bluetoothDevice>, JsonDeserializer<bluetoothDevice>
{
    private static final String CLASSNAME = "CLASSNAME";
    private static final String INSTANCE = "INSTANCE";

    private static Gson gsonInstance = null;

    /**
     * Built on the first call and reused on every later call.
     */
    public static Gson getGsonInstance() {
        if (gsonInstance == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(bluetoothDevice.class, new bluetoothDeviceAdapter());
            gsonInstance = builder.create();
        }
        return gsonInstance;
    }

    @Override
    public bluetoothDevice deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        JsonPrimitive prim = (JsonPrimitive)jsonObject.get(CLASSNAME);
        // The stored name must load through Class.forName; an unknown name is rethrown as
        // JsonParseException.
        String asString = prim.getAsString();
        Class klass = null;
        try {
            klass = Class.forName(asString);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new JsonParseException(e.getMessage());
        }
        // The adapter is registered for the exact base type only, so deserializing INSTANCE as a
        // subclass uses Gson's field-by-field handling instead of re-entering this method.
        return jsonDeserializationContext.deserialize(jsonObject.get(INSTANCE), klass);
    }

    @Override
    public JsonElement serialize(bluetoothDevice bluetoothDevice, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject retValue = new JsonObject();
        String className = bluetoothDevice.getClass().getName();
        retValue.addProperty(CLASSNAME, className);
        // Gson serializes with the object's runtime class, so a subclass instance is written field
        // by field without calling back into this adapter.
        JsonElement elem = jsonSerializationContext.serialize(bluetoothDevice);
        retValue.add(INSTANCE, elem);
        return retValue;
    }

}
