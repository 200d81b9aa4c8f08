/*
 * Robolectric tests that drive CardMaker against the StandInCard shadow of IsoDep, which records
 * every APDU sent and answers like a blank card. They check the exact command sequence for
 * provisioning, how authentication results are logged, that a refused status word stops the run,
 * that bad input is rejected, and the hex helpers. StandInCard keeps static state, so each test
 * starts from a reset.
 */
package com.meltaza.digitalkeys.nfc.rw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardMakerTest {

    /**
     * Eight bytes, the length make accepts; it ends up as the data of the final UPDATE BINARY
     * command "00D6810008".
     */
    private final static byte[] IDENTIFIER = CardMaker.HexStringToByteArray("0102030405060708");

    @Before
    public void setUp() {
        // Received APDUs, the key, the challenge and any forced reply are static and outlive a
        // test, so without this reset they would carry into the next one.
        StandInCard.reset();
    }

    private static CardMaker cardMaker(int technology) {
        // A mock tag listing one technology with one empty extras Bundle, so a test can choose
        // whether IsoDep is offered.
        return new CardMaker(Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{technology}, new Bundle[]{new Bundle()}, 0L));
    }

    private static List<String> received() {
        List<String> received = new ArrayList<>();
        for (byte[] apdu : StandInCard.received) {
            received.add(CardMaker.ByteArrayToHexString(apdu));
        }
        return received;
    }

    private static String authLog() {
        // Reads the third message logged under "CardMaker", which these tests expect to be the
        // external authentication result.
        return ShadowLog.getLogsForTag("CardMaker").get(2).msg;
    }

    @Test
    public void makeProvisionsCardWithNativeKeys() {
        cardMaker(TagTechnology.ISO_DEP).make(IDENTIFIER);

        List<String> received = received();
        // The third APDU carries a cryptogram of the random challenge, so only its length is
        // fixed: 26 hex chars is 13 bytes, a 5-byte header plus 8 bytes, and it is then cut to
        // "0082000008" for comparison.
        assertEquals(26, received.get(2).length());
        received.set(2, received.get(2).substring(0, 10));
        assertEquals(Arrays.asList(
                "00A4000000", "0084000008", "0082000008", "800E000000",
                "80E03F01183800FFF1FA00FFFFF06C656170696E2E646967696B657973",
                "00A4040010F06C656170696E2E646967696B657973",
                "80E00000073F00B001EFFFFF",
                "8023EFF396F152375495" + "494B0123456789ABCDEFFEDCBA987654",
                "80ED4091FDC14E63C9D4" + "454B1032547698BADCFEEFCDAB896745",
                "80E0000107280020FAFAFFFF",
                "00D6810008" + "0102030405060708"), received);
        assertEquals("MF external auth success", authLog());
        assertTrue(StandInCard.closed);
    }

    @Test
    public void makeGoesOnWhenCardRefusesAuthentication() {
        // A key other than the default, so the cryptogram no longer decrypts to the challenge and
        // the card answers 6300.
        StandInCard.mfKey = new byte[24];
        cardMaker(TagTechnology.ISO_DEP).make(IDENTIFIER);

        assertEquals("MF external auth failed", authLog());
        // The eleventh APDU is still the identifier write, so a refused authentication does not
        // end provisioning.
        assertEquals("00D68100080102030405060708", received().get(10));
    }

    @Test
    public void makeStopsAtRefusedCommand() {
        // The fifth command is refused; make throws, nothing after it is sent, and the card is
        // still closed.
        StandInCard.answer("80E03F01", CardMaker.HexStringToByteArray("6A86"));
        CardMakerException e = assertThrows(CardMakerException.class, () -> cardMaker(TagTechnology.ISO_DEP).make(IDENTIFIER));
        assertTrue(e.getMessage().endsWith("6A86"));
        assertEquals(5, StandInCard.received.size());
        assertTrue(StandInCard.closed);

        StandInCard.reset();
        // A one-byte reply, too short to be a status word, also fails right after the first
        // command.
        StandInCard.answer("00A4000000", new byte[]{(byte) 0x90});
        e = assertThrows(CardMakerException.class, () -> cardMaker(TagTechnology.ISO_DEP).make(IDENTIFIER));
        assertTrue(e.getMessage().endsWith(" 90"));
        assertEquals(1, StandInCard.received.size());
    }

    @Test
    public void refusesWrongIdentifierAndTagWithoutIsoDep() {
        assertThrows(CardMakerException.class, () -> cardMaker(TagTechnology.ISO_DEP).make(new byte[7]));
        assertTrue(StandInCard.received.isEmpty());
        // A tag without ISO-DEP is refused by the constructor, before make is ever called.
        assertThrows(CardMakerException.class, () -> cardMaker(TagTechnology.NFC_A));
    }

    @Test
    public void hexHelpers() {
        // 0x7F, 0x80 and 0xFF check that bytes print as unsigned two-digit uppercase hex.
        byte[] bytes = {0x00, 0x7F, (byte) 0x80, (byte) 0xFF};
        assertEquals("007F80FF", CardMaker.ByteArrayToHexString(bytes));
        assertArrayEquals(bytes, CardMaker.HexStringToByteArray("007F80FF"));
        assertThrows(IllegalArgumentException.class, () -> CardMaker.HexStringToByteArray("ABC"));
    }
}
