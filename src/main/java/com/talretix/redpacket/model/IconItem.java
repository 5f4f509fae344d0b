/*
 * Plain holder for one ranking row, read by RankAdapter, which shows the amount divided by 100
 * with two decimals.
 */
package com.talretix.redpacket.model;

/**
 * One ranking entry: avatar url, WeChat name and balance in cents.
 */
public class IconItem {

    private String icon;
    private String name;
    /**
     * Cents, so 1250 shows as 12.50.
     */
    private int amount;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
