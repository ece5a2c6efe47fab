/*
 * Kinds of operation a Transaction can record, one for each operation method of SkyPos.
 */
package com.dorrania.skypos;

public enum TransactionType {
    PURCHASE,
    REVERSAL,
    REVERSAL_LAST,
    REFUND,
    RECONCILIATION,
    SERVICE_MENU,
    TEST_CONNECTION,
    TEST_HOST_CONNECTION,
    TMS_SESSION,
    ACTIVATION,
    REBOOT,
    SHORT_REPORT,
    FULL_REPORT,
    UPLOAD_LOGS
}
