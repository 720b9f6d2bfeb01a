package com.velvinex.tongchengservice.utils.okhttp.callback;

import java.lang.reflect.ParameterizedType;

import okhttp3.Call;

/**
 * Callback of OkHttpUtils whose body is turned into T by the serializer; T is read from the
 * anonymous subclass (new GenericsCallback&lt;Version&gt;(..) { .. }). Both methods run on the main thread.
 */
public abstract class GenericsCallback<T> {
    private final IGenericsSerializator serializator;

    public GenericsCallback(IGenericsSerializator serializator) {
        this.serializator = serializator;
    }

    /** Called on OkHttp's thread with the body of a successful reply. */
    @SuppressWarnings("unchecked")
    public T parseNetworkResponse(String body) {
        Class<T> type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        return serializator.transform(body, type);
    }

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
