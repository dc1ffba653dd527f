/*
 * Gathers everything one printed receipt shows (header, party, company details, line items and
 * totals) as public fields that callers fill in before printing. Line items go into itemsList as
 * PrintInvoiceItemsModel rows, while the totals are separate floats that nothing here computes
 * from those rows.
 */
package com.example.skypos.models;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PrintInvoiceModel {


    public String rowDivider = "- - - - - - - - - - - - - - - - ";
    public String receiptNumber = "";
    public String companyLogoPath = "";
    public String invoiceDate = "";
    public String partyInfo = "";
    public String partyType = "";
    public String invoiceStatus = "";
    public String currencyUnit = "";
    public String userFullName = "";

    /**
     * Field initializers run in declaration order, so these three fields must stay above
     * printDate, which reads them; hh gives a 12-hour clock and a adds the AM/PM marker.
     */
    String strDateFormat = "dd-MM-yyyy hh:mm a"; //format for date
    Date currentTime = Calendar.getInstance().getTime();
    DateFormat dateFormat = new SimpleDateFormat(strDateFormat); //format date using declared format
    /**
     * Fixed once, when the object is constructed, using the default time zone and locale, and not
     * refreshed later.
     */
    public String printDate = dateFormat.format(currentTime);

    public String companyName = "";
    public String addressLine1 = "";
    public String addressLine2 = "";
    public String addressTitle = "";
    public String countryName = "";
    public String mobileNumber = "";
    public String faxNumber = "";
    public String email = "";
    public String postalCode = "";
    public String trn = "";
    public String thankYou = "Thank you, please visit again";
    public String poweredBy = "Powered by: www.retailsoft.example";

    /**
     * Starts empty and is mutable; callers add rows directly.
     */
    public List<PrintInvoiceItemsModel> itemsList = new ArrayList<>();

    /**
     * All totals default to zero and stay independent of itemsList.
     */
    public float totalDiscount = 0;
    public float netTotal = 0;
    public float taxAmount = 0;
    public float grandTotal = 0;
    public float paidAmount = 0;
    public float outstandingAmount = 0;
    public float changeAmount = 0;

}
