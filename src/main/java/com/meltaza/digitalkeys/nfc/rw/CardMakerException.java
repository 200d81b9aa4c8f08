/*
 * Unchecked exception that CardMaker and IsoDepWrapper use to report card, transport, cipher and
 * input failures.
 */
package com.meltaza.digitalkeys.nfc.rw;

public class CardMakerException extends RuntimeException {
    public CardMakerException() {
    }

    public CardMakerException(String message) {
        super(message);
    }

    public CardMakerException(Throwable cause) {
        super(cause);
    }
}
