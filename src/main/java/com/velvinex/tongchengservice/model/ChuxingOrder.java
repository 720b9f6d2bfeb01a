/*
 * Gson fills this in NetworkController, from the data of the order-info reply and as a list from
 * the order-list reply, matching fields to JSON keys by name. Gson builds it through the implicit
 * no-argument constructor. So the string fields start as "" and keep it when a key is absent,
 * while the numeric fields start at 0.
 */
package com.velvinex.tongchengservice.model;

/** A delivery order taken by the driver: pick-up (s...) and drop-off (e...) details, times and money. */
public class ChuxingOrder {
    /**
     * Order id from the server; stays 0 when the reply has no id key.
     */
    private int id;
    private int status;
    /**
     * Pick-up point in degrees; elat and elng are the drop-off point. Absent keys leave 0.0, so a
     * zero pair means the server sent no position.
     */
    private double slat;
    private double slng;
    private double elat;
    private double elng;
    private String sn = "";
    private String format_status = "";
    private String sname = "";
    private String smenpai = "";
    private String struename = "";
    private String smobile = "";
    private String saddress = "";
    private String ename = "";
    private String emenpai = "";
    private String etruename = "";
    private String emobile = "";
    private String eaddress = "";
    private String servicetype = "";
    private String weight = "";
    /**
     * Times are kept as the strings the server sends; nothing here parses them.
     */
    private String addtime = "";
    private String user_beizhu = "";
    private String reservationtime = "";
    private String expectedtime = "";
    private String overtime = "";
    /**
     * Money is kept as text. Gson's string adapter also accepts a JSON number here, so an amount
     * sent as 12.5 is stored as "12.5" and the client does no rounding.
     */
    private String amount = "";
    private String xiaofei_amount = "";
    private String order_amount = "";

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public double getSlat() {
        return slat;
    }

    public double getSlng() {
        return slng;
    }

    public double getElat() {
        return elat;
    }

    public double getElng() {
        return elng;
    }

    public String getSn() {
        return sn;
    }

    public String getFormat_status() {
        return format_status;
    }

    public String getSname() {
        return sname;
    }

    public String getSmenpai() {
        return smenpai;
    }

    public String getStruename() {
        return struename;
    }

    public String getSmobile() {
        return smobile;
    }

    public String getSaddress() {
        return saddress;
    }

    public String getEname() {
        return ename;
    }

    public String getEmenpai() {
        return emenpai;
    }

    public String getEtruename() {
        return etruename;
    }

    public String getEmobile() {
        return emobile;
    }

    public String getEaddress() {
        return eaddress;
    }

    public String getServicetype() {
        return servicetype;
    }

    public String getWeight() {
        return weight;
    }

    public String getAddtime() {
        return addtime;
    }

    public String getUser_beizhu() {
        return user_beizhu;
    }

    public String getReservationtime() {
        return reservationtime;
    }

    public String getExpectedtime() {
        return expectedtime;
    }

    public String getOvertime() {
        return overtime;
    }

    public String getAmount() {
        return amount;
    }

    public String getXiaofei_amount() {
        return xiaofei_amount;
    }

    public String getOrder_amount() {
        return order_amount;
    }
}
