/*
 * A read-only VIP plan with id, name, price and info; the price is kept as text, such as 68.
 */
package com.vallanex.dsr.model;

public class VipType {
    private int id;
    private String name;
    private String money;
    private String info;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMoney() {
        return money;
    }

    public String getInfo() {
        return info;
    }
}
