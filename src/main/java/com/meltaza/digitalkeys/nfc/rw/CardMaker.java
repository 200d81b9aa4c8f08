/*
 * Provisions an ISO-DEP smart card over NFC. The constructor wraps the tag's IsoDep in an
 * IsoDepWrapper, and make then sends a fixed sequence of command APDUs: it selects the root, tries
 * a DESede challenge-response authentication, erases the card and builds an application folder
 * with a key file, loads two keys from the native library, and writes an 8-byte user identifier.
 * Every command goes through IsoDepWrapper.transceive, which turns transport errors and non-9000
 * status words into CardMakerException. A failure at any step except the external authentication
 * command therefore stops the remaining steps. The static hex and array helpers are shared with
 * IsoDepWrapper.
 */
package com.meltaza.digitalkeys.nfc.rw;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CardMaker {

    private final static String TAG = "CardMaker";

    static {
        // The native library is loaded once, when the class initializes and before getIK or getEK
        // can run; if it cannot be loaded, class initialization fails.
        System.loadLibrary("digitalkeysbuddy");
    }

    /**
     * Each command is parsed from hex once, at class load. Constants whose names end in an
     * underscore are prefixes, and make appends their data bytes.
     */
    private final static byte[] SELECT_MF = HexStringToByteArray("00A4000000");
    private final static byte[] ERASE_DF = HexStringToByteArray("800E000000");
    private final static byte[] GET_CHALLENGE = HexStringToByteArray("0084000008");
    private final static byte[] EXTERNAL_AUTH_MF_ = HexStringToByteArray("0082000008");
    private final static byte[] CREATE_APP_FOLDER = HexStringToByteArray("80E03F01183800FFF1FA00FFFFF06C656170696E2E646967696B657973");
    private final static byte[] SELECT_APP_FOLDER = HexStringToByteArray("00A4040010F06C656170696E2E646967696B657973");
    private final static byte[] CREATE_KEY_STORE_FILE = HexStringToByteArray("80E00000073F00B001EFFFFF");
    private final static byte[] ADD_INTERNAL_AUTH_KEY_ = HexStringToByteArray("80B2C0979E3D73CF0102");
    private final static byte[] ADD_EXTERNAL_AUTH_KEY_ = HexStringToByteArray("809859FEFAA1FFF6617D");
    private final static byte[] CREATE_USER_IDENTIFIER_FILE = HexStringToByteArray("80E0000107280020FAFAFFFF");
    private final static byte[] WRITE_USER_IDENTIFIER_ = HexStringToByteArray("00D6810008");

    /**
     * A 24-byte DESede key, used only to encrypt the card's challenge in make.
     */
    private final static byte[] DEFAULT_EXTERNAL_KEY = HexStringToByteArray(
            "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"
    );

    /**
     * The byte arrays returned by these native methods are appended unchanged to the two
     * key-install commands.
     */
    private native byte[] getIK();
    private native byte[] getEK();

    private IsoDepWrapper isoDep;

    /**
     * Throws when the tag does not support IsoDep, so a constructed CardMaker always holds a
     * wrapper.
     */
    public CardMaker(Tag tag) {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            throw new CardMakerException("IsoDep tech can't be resolved from system.");
        } else {
            this.isoDep = new IsoDepWrapper(isoDep);
        }
    }

    public void make(byte[] userIdentifier) {

        // The length is checked before any connection is made, so an identifier of the wrong size
        // never reaches the card.
        if (userIdentifier.length != 8) {
            throw new CardMakerException("The identifier must be 8 bytes data.");
        }

        if (!isoDep.isConnected()) {
            isoDep.connect();
        }

        // The finally block closes the connection whether the sequence completes or throws part
        // way.
        try {
            Log.d(TAG, "Select MF " + ByteArrayToHexString(isoDep.transceive(SELECT_MF)));

            // authenticate MF using external authenticate key.
            byte[] challenge = isoDep.transceive(GET_CHALLENGE);
            Log.d(TAG, "Get challenge " + ByteArrayToHexString(challenge));
            byte[] encryption_response;
            try {
                SecretKeySpec key = new SecretKeySpec(DEFAULT_EXTERNAL_KEY, "DESede");
                Cipher encryptor = Cipher.getInstance("DESede/ECB/NoPadding");
                encryptor.init(Cipher.ENCRYPT_MODE, key);
                // The challenge response holds the challenge followed by the two status bytes, so
                // only the first 8 bytes (one DES block, as NoPadding requires) are encrypted. For
                // example, a 10-byte response gives an 8-byte block and an 8-byte cryptogram. A
                // shorter response makes SliceArray throw, and the catch below wraps that error.
                encryption_response = encryptor.doFinal(SliceArray(challenge, 0, 8));
            } catch (Exception e) {
                throw new CardMakerException(e);
            }
            // A rejected authentication is only logged, and the sequence carries on to the erase
            // command.
            try {
                isoDep.transceive(ConcatArrays(EXTERNAL_AUTH_MF_, encryption_response));
                Log.d(TAG, "MF external auth success");
            } catch (CardMakerException ignored) {
                Log.d(TAG, "MF external auth failed");
            }

            Log.d(TAG, "Erase MF " + ByteArrayToHexString(isoDep.transceive(ERASE_DF)));
            Log.d(TAG, "Create app folder " + ByteArrayToHexString(isoDep.transceive(CREATE_APP_FOLDER)));
            // The key file, the keys and the identifier file are created after this select, while
            // the new folder is the current one.
            Log.d(TAG, "Select app folder " + ByteArrayToHexString(isoDep.transceive(SELECT_APP_FOLDER)));
            Log.d(TAG, "Create keystore file " + ByteArrayToHexString(isoDep.transceive(CREATE_KEY_STORE_FILE)));

            // install internal and external authentication keys.
            isoDep.transceive(ConcatArrays(ADD_INTERNAL_AUTH_KEY_, getIK()));
            // This response is not logged, but a failure status still throws from the wrapper.
            isoDep.transceive(ConcatArrays(ADD_EXTERNAL_AUTH_KEY_, getEK()));
            Log.d(TAG, "Create app file " + ByteArrayToHexString(isoDep.transceive(CREATE_USER_IDENTIFIER_FILE)));
            Log.d(TAG, "Write app file " + ByteArrayToHexString(isoDep.transceive(
                    ConcatArrays(WRITE_USER_IDENTIFIER_, userIdentifier)
            )));
        } finally {
            // If close throws, its CardMakerException replaces any exception already propagating
            // from the try block.
            isoDep.close();
        }
    }

    /**
     * Produces two uppercase characters per byte, high nibble first. For example, {(byte)0x90,
     * 0x00} becomes "9000", and an empty array gives "".
     */
    static public String ByteArrayToHexString(byte[] bytes){
        final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2]; // Each byte has two hex characters (nibbles)
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF; // Cast bytes[j] to int, treating as unsigned value
            hexChars[j * 2] = hexArray[v >>> 4]; // Select hex character from upper nibble
            hexChars[j * 2 + 1] = hexArray[v & 0x0F]; // Select hex character from lower nibble
        }
        return new String(hexChars);
    }

    /**
     * Reads characters in pairs, high nibble first, so "9000" becomes {(byte)0x90, 0x00}.
     * Character.digit accepts both letter cases.
     */
    static public byte[] HexStringToByteArray(String data) throws IllegalArgumentException {
        int length = data.length();
        if (length % 2 == 1) {
            throw new IllegalArgumentException("Hex string must have even number of characters");
        }
        byte[] results = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            results[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4) + Character.digit(data.charAt(i + 1), 16));
        }

        return results;
    }

    /**
     * Arrays.copyOf enlarges srcArray to the total length, and the loop then fills the tail in
     * argument order. For example, a 5-byte prefix and 8 data bytes give 13 bytes.
     */
    static public byte[] ConcatArrays(byte[] srcArray, byte[] ... moreArrays){
        int length = srcArray.length;
        for (byte[] array:moreArrays){
            length += array.length;
        }
        byte[] result = Arrays.copyOf(srcArray, length);

        int offset = srcArray.length;
        for (byte[] array:moreArrays){
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }

        return result;
    }

    /**
     * An offset or length outside srcArray makes System.arraycopy throw IndexOutOfBoundsException.
     */
    static public byte[] SliceArray(byte[] srcArray, int offset, int length){
        byte[] result = new byte[length];
        System.arraycopy(srcArray, offset, result, 0, length);
        return result;
    }

    /**
     * Masks off sign extension, so (byte)0xF0 gives 240 instead of -16.
     */
    static public  int UnsignedByteToInt(byte byteValue){
        return byteValue & 0x000000FF;
    }
}
