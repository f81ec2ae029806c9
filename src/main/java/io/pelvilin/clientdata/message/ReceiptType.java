package io.pelvilin.clientdata.message;

/** DELIVERY, READ and VIEWED carry the names of the receipt message's types. */
public enum ReceiptType {
    /**
     * getV returns the ordinal, SENT 0 through VIEWED 3, so reordering changes it.
     */
    SENT, DELIVERY, READ, VIEWED;

    public int getV() {
        return ordinal();
    }
}
