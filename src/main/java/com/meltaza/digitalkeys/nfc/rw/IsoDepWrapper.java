/*
 * Wraps an IsoDep connection so that each IOException from connect, close and transceive becomes
 * an unchecked CardMakerException. transceive also throws when a response does not end in the
 * success status 9000. Callers therefore receive only successful responses, with the status word
 * still attached, and need no status check of their own.
 */
package com.meltaza.digitalkeys.nfc.rw;

import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.Arrays;

public class IsoDepWrapper {

    final private static byte[] SW_SUCCESS = CardMaker.HexStringToByteArray("9000");

    private IsoDep isoDep;
    public IsoDepWrapper(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    public void connect() {
        try {
            isoDep.connect();
        } catch (IOException e) {
            throw new CardMakerException(e);
        }
    }

    public void close() {
        try {
            isoDep.close();
        } catch (IOException e) {
            throw new CardMakerException(e);
        }
    }

    public boolean isConnected() {
        return isoDep.isConnected();
    }

    public byte[] transceive(byte[] src) {
        try {
            byte[] response = isoDep.transceive(src);
            // The response text is placed in the message, so the failing status word shows in the
            // exception.
            if(isResponseFail(response)) {
                throw new CardMakerException("NFC Card respond a failed state word. The response is " +
                        CardMaker.ByteArrayToHexString(response));
            }
            return response;
        } catch (IOException e) {
            throw new CardMakerException(e);
        }
    }

    /**
     * Only the last two bytes are compared. A response ending in any other pair, or one shorter
     * than two bytes, counts as failure.
     */
    private boolean isResponseSuccess(byte[] response) {
        if(response.length < 2) {
            return false;
        } else {
            byte[] sw = CardMaker.SliceArray(response, response.length - 2, 2);
            return Arrays.equals(sw, SW_SUCCESS);
        }
    }

    private boolean isResponseFail(byte[] response) {
        return !isResponseSuccess(response);
    }
}
