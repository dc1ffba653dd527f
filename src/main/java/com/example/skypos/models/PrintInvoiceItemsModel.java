/*
 * Holds one line of a printed invoice (quantity, unit price, discount, tax, line amount, item name
 * and unit of measure) as public fields that can be read or changed freely.
 */
package com.example.skypos.models;

public class PrintInvoiceItemsModel {

    public float qty = 0;
    public float unitPrice = 0;
    public float itemDiscount = 0;
    public float itemTaxAmount = 0;
    public float amount = 0;
    public String itemName = "";
    public String uom = "";

    /**
     * Package-private, so only classes in this package can build rows; it stores each argument as
     * given and does not derive amount from qty, unitPrice, discount or tax.
     */
    PrintInvoiceItemsModel(
            float qty,
            float unitPrice,
            float itemDiscount,
            float itemTaxAmount,
            float amount,
            String itemName,
            String uom) {

        this.qty = qty;
        this.unitPrice = unitPrice;
        this.itemDiscount = itemDiscount;
        this.itemTaxAmount = itemTaxAmount;
        this.amount = amount;
        this.itemName = itemName;
        this.uom = uom;
    }

}
