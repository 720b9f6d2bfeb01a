/*
 * Turns a response string into an object of the given class by handing both to one Gson instance
 * that each serializer creates for itself.
 */
package com.velvinex.tongchengservice.utils;

import com.google.gson.Gson;
import com.velvinex.tongchengservice.utils.okhttp.callback.IGenericsSerializator;

/** IGenericsSerializator backed by Gson. */
public class JsonGenericsSerializator implements IGenericsSerializator {
    private final Gson gson = new Gson();

    @Override
    public <T> T transform(String response, Class<T> classOfT) {
        return gson.fromJson(response, classOfT);
    }
}
