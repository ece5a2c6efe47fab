/*
 * Re-serialises a JSON string with pretty printing, so that a compact service reply becomes
 * readable text.
 */
package ru.melrano.upos;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class GsonTools {

    public GsonTools() {

    }

    public final String parseGsonResponse(String data) {

        String resultData = null;

        // A null input returns null without parsing.
        if (data != null) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            JsonElement json = new JsonParser().parse(data);
            resultData = gson.toJson(json);
        }

        return resultData;
    }
}
