package com.valvotix.visioncomponent.Widget;

/**
 * One expense typed into the widget: its category, the amount and an attached image's path, kept
 * in the "localdata" preferences as JSON until the app syncs it.
 */
public class ExpenseEntry {
    private String categoryCode;
    private String categoryDescr;
    private String amount;
    private String filePath;

    public ExpenseEntry(String categoryCode, String categoryDescr, String amount, String filePath) {
        this.categoryCode = categoryCode;
        this.categoryDescr = categoryDescr;
        this.amount = amount;
        this.filePath = filePath;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getCategoryDescr() {
        return categoryDescr;
    }

    public String getAmount() {
        return amount;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setImagePath(String filePath) {
        this.filePath = filePath;
    }
}
