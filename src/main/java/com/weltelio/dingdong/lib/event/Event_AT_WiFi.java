/*
 * Event wrapping one message string, set in the constructor and only read afterwards.
 */
package com.weltelio.dingdong.lib.event;

public class Event_AT_WiFi {
    private String msg = "";

    public Event_AT_WiFi(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
