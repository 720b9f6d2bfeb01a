package com.velvinex.tongchengservice.model;

/** The driver's wallet: the balance that can be withdrawn. */
public class YuzhiAccount {
    private double keyuzhijine;

    public double getKeyuzhijine() {
        return keyuzhijine;
    }
}
