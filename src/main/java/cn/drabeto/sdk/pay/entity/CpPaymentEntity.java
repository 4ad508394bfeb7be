/*
 * Holds one order from the game: the amount in fen, plus title, description, extra data, prop id
 * and game data, each set before payment and read back by the pay views. The amount is stored as
 * given and only discounted when read, through the stored discount rate.
 */
package cn.drabeto.sdk.pay.entity;

import android.content.Context;

import cn.drabeto.sdk.utils.MoneyDiscountHelper;

/**
 * The order the game asked for. Money is in fen (100 = 1 yuan).
 */
public class CpPaymentEntity {
    /**
     * Kept as a double although setMoney only accepts whole fen, so getMoney always returns a
     * whole number.
     */
    private double money;
    private String titleStr;
    private String item_desc;
    private String ext;
    private String propsId;
    private String cpData;

    public void setMoney(int money) {
        this.money = money;
    }

    public double getMoney() {
        return money;
    }

    /** The money after the login data's discount rate, still in fen. */
    public double getDiscountMoney(Context context) {
        return money * MoneyDiscountHelper.getDiscount(context);
    }

    public int getDiscountMoneyInt(Context context) {
        // Rounds the discounted fen to the nearest whole fen: 48 at a rate of 0.8 gives 38.4,
        // which becomes 38, and halves round up.
        return (int) Math.round(getDiscountMoney(context));
    }

    public String getTitleStr() {
        return titleStr;
    }

    public void setTitleStr(String titleStr) {
        this.titleStr = titleStr;
    }

    public String getItem_desc() {
        return item_desc;
    }

    public void setItem_desc(String item_desc) {
        this.item_desc = item_desc;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getPropsId() {
        return propsId;
    }

    public void setPropsId(String propsId) {
        this.propsId = propsId;
    }

    public String getCpData() {
        return cpData;
    }

    public void setCpData(String cpData) {
        this.cpData = cpData;
    }
}
