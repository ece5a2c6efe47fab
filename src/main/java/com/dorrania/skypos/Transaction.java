/*
 * Holds the result each SkyPos operation returns. The package-private fulfill methods copy fields
 * from parsed terminal answers, so only code in this package fills it in. Each of them overwrites
 * the fields it names, even with null.
 */
package com.dorrania.skypos;

import com.dorrania.skypos.data.ActivationResult;
import com.dorrania.skypos.data.ReconciliationResult;
import com.dorrania.skypos.data.TmsResult;
import com.dorrania.skypos.data.TransactionResult;

/**
 * The outcome of one operation on the terminal. It stays unfinished when the terminal did not
 * answer with a final result.
 */
public class Transaction {

    public final TransactionType type;
    public boolean finished;
    public String message;
    public String slip;
    public String state;
    /** Retrieval reference number: names this operation for a later reversal or refund. */
    public String rrn;
    public String tms;
    public String keys;

    public Transaction(TransactionType type) {
        this.type = type;
    }

    void fulfillActivation(ActivationResult result) {
        tms = result.getTms();
        keys = result.getKeys();
    }

    void fulfillSessionTms(TmsResult result) {
        state = result.getState();
    }

    /**
     * A result without Rrn sets rrn to null, as the tests expect for declined and cancelled
     * operations.
     */
    void fulfillTransaction(TransactionResult result) {
        state = result.getState();
        rrn = result.getRrn();
    }

    void fulfillState(String state) {
        this.state = state;
    }

    void fulfillReconciliation(ReconciliationResult result) {
        state = result.getState();
    }
}
