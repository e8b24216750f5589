/*
 * Bridge device record that adds two string lists, locks and pagers, to the base fields. Setters
 * keep the caller's list and getters return the held list itself, so edits made through either
 * side are shared.
 */
package com.raldalio.xenablelock2.device;

import java.util.ArrayList;

/**
 * Extends bluetooth Device
 */
public class bridgeObject extends bluetoothDevice {
    private ArrayList<String> arrLock = new ArrayList<>();
    private ArrayList<String> arrPager = new ArrayList<>();

    public ArrayList<String> getArrPager() {
        return this.arrPager;
    }

    public void setArrPager(ArrayList<String> arr) { this.arrPager = arr; }

    public void setArrLock(ArrayList<String> arr) {
        this.arrLock = arr;
    }

    public ArrayList<String> getArrLock() {
        return this.arrLock;
    }
}
