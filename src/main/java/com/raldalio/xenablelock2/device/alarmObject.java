/*
 * Device record that adds a remote-alert string, empty by default, to the base fields; copy takes
 * all five fields from another instance, base ones through the superclass.
 */
package com.raldalio.xenablelock2.device;

/**
 * Extends bluetooth Device
 */
public class alarmObject extends bluetoothDevice {
    private String str_remote_alert = "";

    public void set_remote_alert(String str_remote_alert) {
        this.str_remote_alert = str_remote_alert;
    }

    public String get_remote_alert() {
        return str_remote_alert;
    }

    public void copy(alarmObject obj) {
        super.copy(obj);
        str_remote_alert = obj.get_remote_alert();
    }
}
