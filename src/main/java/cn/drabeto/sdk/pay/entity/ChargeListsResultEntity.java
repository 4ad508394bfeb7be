/*
 * Holds one pay method's fields as they are set one by one. Only paymentId and paymentName have
 * getters in this class; the other fields can only be set here.
 */
package cn.drabeto.sdk.pay.entity;

/**
 * One pay method of the list.
 */
public class ChargeListsResultEntity {
    private int paymentId;
    private String paymentName;
    private String ext;
    private String item_desc;
    private double money;
    private String propsId;
    private String title;

    public int getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(int paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setItem_desc(String item_desc) {
        this.item_desc = item_desc;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setPropsId(String propsId) {
        this.propsId = propsId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
