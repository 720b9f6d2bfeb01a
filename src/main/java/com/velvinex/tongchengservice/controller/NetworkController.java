package com.velvinex.tongchengservice.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velvinex.tongchengservice.TongchengApplication;
import com.velvinex.tongchengservice.model.BaseResponse;
import com.velvinex.tongchengservice.model.ChuxingConfig;
import com.velvinex.tongchengservice.model.ChuxingOrder;
import com.velvinex.tongchengservice.model.ChuxingOrderIndex;
import com.velvinex.tongchengservice.model.User;
import com.velvinex.tongchengservice.model.YuzhiAccount;
import com.velvinex.tongchengservice.utils.PreferencesManager;
import com.velvinex.tongchengservice.utils.okhttp.OkHttpUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's calls to its server. Each POSTs a form to HOST + path on OkHttp's thread and calls back on
 * the main thread with a Result whose retObj is the reply's data as a model (or ArrayList of models),
 * a BaseResponse when the server refuses or sends no data, and null when there is no answer.
 */
public class NetworkController {
    /** The server's address: one setting. Tests and the start command point it at the stand-in on 127.0.0.1. */
    public static String HOST = "https://service.example";

    private static final Gson GSON = new Gson();

    public interface OnResult {
        void onResult(Result result);
    }

    public static class Result {
        public Object retObj;
    }

    public static void getCodeReg(Context ctx, String mobile, OnResult cb) {
        call("/Api/User/getcodereg", form("mobile", mobile), null, cb);
    }

    public static void getCode(Context ctx, String mobile, OnResult cb) {
        call("/Api/User/getcode", form("mobile", mobile), null, cb);
    }

    public static void Register(Context ctx, String mobile, String code, String password, String repassword,
                                String truename, OnResult cb) {
        call("/Api/User/register", form("mobile", mobile, "code", code, "password", password,
                "repassword", repassword, "truename", truename), User.class, cb);
    }

    public static void UserLogin(Context ctx, String username, String password, OnResult cb) {
        call("/Api/User/login", form("username", username, "password", password), User.class, cb);
    }

    public static void MobileLogin(Context ctx, String mobile, String code, OnResult cb) {
        call("/Api/User/mobilelogin", form("mobile", mobile, "code", code), User.class, cb);
    }

    public static void Getpasword(Context ctx, String mobile, String code, String password, String repassword,
                                  OnResult cb) {
        call("/Api/User/getpassword", form("mobile", mobile, "code", code, "password", password,
                "repassword", repassword), null, cb);
    }

    public static void Editpasword(Context ctx, String code, String password, String repassword, OnResult cb) {
        call("/Api/User/editpassword", form("userid", uid(), "code", code, "password", password,
                "repassword", repassword), null, cb);
    }

    /** Uploads the picture at filePath as the part "avatar". */
    public static void EditAvatar(Context ctx, String filePath, OnResult cb) {
        File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("userid", uid())
                .addFormDataPart("avatar", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();
        call("/Api/User/editavatar", body, null, cb);
    }

    public static void GetUserinfo(Context ctx, OnResult cb) {
        call("/Api/User/getuserinfo", form("userid", uid()), User.class, cb);
    }

    public static void UpdateDeviceToken(Context ctx, String token, OnResult cb) {
        call("/Api/User/updatedevicetoken", form("userid", uid(), "devicetoken", token), null, cb);
    }

    public static void YuzhiAccount(Context ctx, OnResult cb) {
        call("/Api/Chuxing/yuzhiaccount", form("userid", uid()), YuzhiAccount.class, cb);
    }

    public static void getChuxingOrderList(Context ctx, int page, int status, OnResult cb) {
        call("/Api/Chuxing/orderlist", form("userid", uid(), "page", String.valueOf(page),
                "status", String.valueOf(status)), new TypeToken<ArrayList<ChuxingOrder>>() {}.getType(), cb);
    }

    public static void getCurrentOrderInfo(Context ctx, int order_id, OnResult cb) {
        call("/Api/Chuxing/orderinfo", form("userid", uid(), "order_id", String.valueOf(order_id)),
                ChuxingOrder.class, cb);
    }

    public static void ChangeOrderToArrivals(Context ctx, int order_id, double lat, double lng, OnResult cb) {
        call("/Api/Chuxing/arrivals", step(order_id, lat, lng), null, cb);
    }

    public static void ChangeOrderToStart(Context ctx, int order_id, double lat, double lng, OnResult cb) {
        call("/Api/Chuxing/start", step(order_id, lat, lng), null, cb);
    }

    public static void ChangeOrderToEnd(Context ctx, int order_id, double lat, double lng, OnResult cb) {
        call("/Api/Chuxing/end", step(order_id, lat, lng), null, cb);
    }

    public static void ChangeOrderToPickup(Context ctx, int order_id, OnResult cb) {
        call("/Api/Chuxing/pickup", form("userid", uid(), "order_id", String.valueOf(order_id)), null, cb);
    }

    /** The callback comes before the order and the reason here, as OrderInfoActivity calls it. */
    public static void ChuxingCancelOrder(Context ctx, OnResult cb, int order_id, String reason) {
        call("/Api/Chuxing/cancel", form("userid", uid(), "order_id", String.valueOf(order_id),
                "reason", reason), null, cb);
    }

    public static void ChuxingShensu(Context ctx, int order_id, String content, OnResult cb) {
        call("/Api/Chuxing/shensu", form("userid", uid(), "order_id", String.valueOf(order_id),
                "content", content), null, cb);
    }

    /** A page (10 a page) of the pending orders near the point, filtered by the vehicle type and fee filter saved in 接单设置. */
    public static void getPendingOrder(Context ctx, int page, double lat, double lng, OnResult cb) {
        PreferencesManager pm = PreferencesManager.getInstance(ctx);
        call("/Api/Chuxing/pending", form("userid", uid(), "page", String.valueOf(page), "lat", String.valueOf(lat), "lng", String.valueOf(lng),
                "vehicletype", String.valueOf(pm.getVehicleType()),
                "orderfeetype", String.valueOf(pm.getOrderFeeType())),
                new TypeToken<ArrayList<ChuxingOrderIndex>>() {}.getType(), cb);
    }

    public static void VieOrder(Context ctx, String order_id, OnResult cb) {
        call("/Api/Chuxing/vie", form("userid", uid(), "order_id", order_id), null, cb);
    }

    public static void GetChuxingConfig(Context ctx, OnResult cb) {
        call("/Api/Chuxing/config", form("userid", uid()), ChuxingConfig.class, cb);
    }

    private static String uid() {
        return String.valueOf(TongchengApplication.getInstance().getUserid());
    }

    private static RequestBody step(int order_id, double lat, double lng) {
        return form("userid", uid(), "order_id", String.valueOf(order_id), "lat", String.valueOf(lat),
                "lng", String.valueOf(lng));
    }

    /** A form from name, value pairs; a null value is sent as "". */
    private static RequestBody form(String... pairs) {
        FormBody.Builder b = new FormBody.Builder();
        for (int i = 0; i < pairs.length; i += 2) {
            b.add(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return b.build();
    }

    /**
     * POSTs body to HOST + path and hands cb the reply on the main thread. data is the model type of a
     * successful reply (null when the call has none); a list type (parameterized) gives null, never a
     * BaseResponse, on refusal.
     */
    private static void call(String path, RequestBody body, final Type data, final OnResult cb) {
        final Handler main = new Handler(Looper.getMainLooper());
        final Result result = new Result();
        Request request = new Request.Builder().url(HOST + path).post(body).build();
        OkHttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> cb.onResult(result));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (r.isSuccessful()) {
                        JsonObject envelope = JsonParser.parseString(r.body().string()).getAsJsonObject();
                        if (envelope.get("result").getAsBoolean() && data != null) {
                            result.retObj = GSON.fromJson(envelope.get("data"), data);
                        } else if (!(data instanceof ParameterizedType)) {
                            result.retObj = GSON.fromJson(envelope, BaseResponse.class);
                        }
                    }
                } catch (Exception e) {
                    // Bad JSON or a lost body counts as no answer: retObj stays null.
                }
                main.post(() -> cb.onResult(result));
            }
        });
    }
}
