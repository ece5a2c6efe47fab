/*
 * Request body Gson writes for a card operation: its name, the amount, the currency and, for
 * reversal or refund, the rrn of the earlier operation. Unset fields stay null, which Gson leaves
 * out by default. For example, 12.34 with exponent 2 is sent as the string 1234.
 */
package com.dorrania.skypos.data;

import com.google.gson.annotations.SerializedName;

public class TransactionParams {

    @SerializedName("Operation")
    private String operation;
    /** In minor units. */
    @SerializedName("Amount")
    private String amount;
    @SerializedName("Currency")
    private Currency currency;
    @SerializedName("Rrn")
    private String rrn;

    public static class Currency {
        @SerializedName("Code")
        private final int code;
        @SerializedName("Name")
        private final String name;
        /**
         * Number of digits after the decimal point for this currency.
         */
        @SerializedName("Exponent")
        private final int exponent;

        public Currency(int code, String name, int exponent) {
            this.code = code;
            this.name = name;
            this.exponent = exponent;
        }
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }
}
