/*
 * Gson builds a list of these from the pending-orders reply. The string fields default to "" and
 * keep it when a key is missing.
 */
package com.velvinex.tongchengservice.model;

/** A pending order offered to drivers near a point; distances in km. */
public class ChuxingOrderIndex {
    private int id;
    private String expectprice = "";
    private String jiangli = "";
    private String reservationtime = "";
    private String sname = "";
    private String saddress = "";
    private String ename = "";
    /**
     * Distances stay as text, so nothing here compares or sorts them as numbers.
     */
    private String sdistance = "";
    private String edistance = "";
    private String user_beizhu = "";
    private String tags = "";
    /**
     * The only field with a setter, so callers can change it after parsing; false unless the reply
     * or a caller sets it.
     */
    private boolean isnew;

    public int getId() {
        return id;
    }

    public String getExpectprice() {
        return expectprice;
    }

    public String getJiangli() {
        return jiangli;
    }

    public String getReservationtime() {
        return reservationtime;
    }

    public String getSname() {
        return sname;
    }

    public String getSaddress() {
        return saddress;
    }

    public String getEname() {
        return ename;
    }

    public String getSdistance() {
        return sdistance;
    }

    public String getEdistance() {
        return edistance;
    }

    public String getUser_beizhu() {
        return user_beizhu;
    }

    public String getTags() {
        return tags;
    }

    public boolean isIsnew() {
        return isnew;
    }

    public void setIsnew(boolean isnew) {
        this.isnew = isnew;
    }
}
