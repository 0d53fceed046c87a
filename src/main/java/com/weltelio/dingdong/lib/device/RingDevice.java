/*
 * Holds the settings and state of one ring device, named from the SSID it was built with. Gson
 * turns it to and from JSON, with each Java field name used as its key. Because a no-argument
 * constructor exists, Gson starts from that constructor's values, and JSON keys then overwrite
 * them.
 */
package com.weltelio.dingdong.lib.device;

import com.google.gson.Gson;

public class RingDevice {
    private String ssid = "";
    private String name = "";
    private String mac = "";
    private String ip = "";
    private String volt="";

    private boolean is_recever_ring = true;
    private boolean is_auto_pop = true;
    private boolean is_only_new = false;
    private boolean is_auto_play_sound = true;
    private boolean is_ring_keep = false;

    private long read_time = 0l;
    private long creat_time = 0l;

    private int ring_per_sec = 0;
    private int shotdown_sec=0;

    /**
     * Default state: ssid and name both read "no ssid" and creat_time stays 0. toClass also
     * returns this state when parsing fails.
     */
    public RingDevice() {
        this.ssid = "no ssid";
        this.name = "no ssid";
    }

    /**
     * The name is the second underscore-separated part, so "RING_Door_1" gives "Door". "_abc"
     * keeps the whole SSID because its underscore is at index 0. "ab_" also keeps "ab_", because
     * split drops the trailing empty part and leaves one element. A null ssid throws
     * NullPointerException. creat_time is set to the current time in milliseconds.
     */
    public RingDevice(String ssid) {
        this.ssid = ssid;
        this.name = ssid;
        if (ssid.indexOf("_") > 0) {
            String temp[] = ssid.split("_");
            if (temp.length > 1) {
                this.name = temp[1];
            }
        }
        creat_time = System.currentTimeMillis();
    }

    /**
     * Writes every non-transient field, including read_time and creat_time, which has no setter.
     */
    public String toJsonString() {
        return (new Gson()).toJson(this);
    }

    /**
     * Malformed JSON is caught and gives a default RingDevice instead of an exception. A null or
     * empty string makes Gson return null, which is passed back as is.
     */
    public static RingDevice toClass(String jsonString) {
        try {
            return (new Gson()).fromJson(jsonString, RingDevice.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new RingDevice();
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean is_recever_ring() {
        return is_recever_ring;
    }

    public void setIs_recever_ring(boolean is_recever_ring) {
        this.is_recever_ring = is_recever_ring;
    }

    public boolean is_auto_pop() {
        return is_auto_pop;
    }

    public void setIs_auto_pop(boolean is_auto_pop) {
        this.is_auto_pop = is_auto_pop;
    }

    public boolean is_auto_play_sound() {
        return is_auto_play_sound;
    }

    public void setIs_auto_play_sound(boolean is_auto_play_sound) {
        this.is_auto_play_sound = is_auto_play_sound;
    }

    public boolean is_ring_keep() {
        return is_ring_keep;
    }

    public void setIs_ring_keep(boolean is_ring_keep) {
        this.is_ring_keep = is_ring_keep;
    }

    public boolean is_only_new() {
        return is_only_new;
    }

    public void setIs_only_new(boolean is_only_new) {
        this.is_only_new = is_only_new;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getRing_per_sec() {
        return ring_per_sec;
    }

    public void setRing_per_sec(int ring_per_sec) {
        this.ring_per_sec = ring_per_sec;
    }

    public int getShotdown_sec() {
        return shotdown_sec;
    }

    public void setShotdown_sec(int shotdown_sec) {
        this.shotdown_sec = shotdown_sec;
    }

    public String getVolt() {
        return volt;
    }

    public void setVolt(String volt) {
        this.volt = volt;
    }

    public long getRead_time() {
        return read_time;
    }

    public void setRead_time(long read_time) {
        this.read_time = read_time;
    }

    public long getCreat_time() {
        return creat_time;
    }
}
