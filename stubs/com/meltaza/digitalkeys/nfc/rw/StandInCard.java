/*
 * Stand-in for a blank ISO-DEP card held to the reader: no card or reader exists on these machines.
 * A Robolectric shadow of IsoDep that keeps each APDU it receives and answers it as such a card would.
 */
package com.meltaza.digitalkeys.nfc.rw;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shadows IsoDep so transceive reaches no tag, unlike Android, which sends the APDU to one: it
 * logs each APDU and replies with the answer set for a matching hex prefix, eight random bytes
 * plus 9000 for instruction 0x84, 9000 or 6300 for 0x82 by a 3DES check, else 9000.
 */
@Implements(IsoDep.class)
public class StandInCard extends ShadowIsoDep {

    private final static byte[] SW_SUCCESS = CardMaker.HexStringToByteArray("9000");
    private final static byte[] SW_AUTH_FAILED = CardMaker.HexStringToByteArray("6300");

    public final static List<byte[]> received = new ArrayList<>();
    public static byte[] mfKey;
    private static byte[] challenge;
    private static String namedCommand;
    private static byte[] namedReply;
    public static boolean closed;

    static {
        reset();
    }

    public static void reset() {
        received.clear();
        mfKey = new byte[24];
        Arrays.fill(mfKey, (byte) 0xFF);
        challenge = null;
        namedCommand = null;
        closed = false;
    }

    // answers the command starting with this hex with the given reply
    public static void answer(String command, byte[] reply) {
        namedCommand = command;
        namedReply = reply;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        received.add(apdu);
        if (namedCommand != null && CardMaker.ByteArrayToHexString(apdu).startsWith(namedCommand)) {
            return namedReply;
        }
        if (apdu[1] == (byte) 0x84) {
            challenge = new byte[8];
            new SecureRandom().nextBytes(challenge);
            return CardMaker.ConcatArrays(challenge, SW_SUCCESS);
        }
        if (apdu[1] == (byte) 0x82) {
            try {
                Cipher decryptor = Cipher.getInstance("DESede/ECB/NoPadding");
                decryptor.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mfKey, "DESede"));
                byte[] decrypted = decryptor.doFinal(CardMaker.SliceArray(apdu, 5, 8));
                return Arrays.equals(decrypted, challenge) ? SW_SUCCESS : SW_AUTH_FAILED;
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return SW_SUCCESS;
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        closed = true;
    }
}
