package com.velvinex.tongchengservice.model;

import java.util.List;

/** Settings from the server: the reasons a driver may give for cancelling an order. */
public class ChuxingConfig {
    private List<String> ordercancelreason;

    public List<String> getOrdercancelreason() {
        return ordercancelreason;
    }
}
