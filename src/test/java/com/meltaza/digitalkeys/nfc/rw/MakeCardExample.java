/*
 * Runs one provisioning pass against StandInCard and prints every APDU the card received, in
 * order.
 */
package com.meltaza.digitalkeys.nfc.rw;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Makes the stand-in card a digital key: mvn -B test -Dtest=MakeCardExample -Dcard.id=0102030405060708
@RunWith(RobolectricTestRunner.class)
public class MakeCardExample {

    @Test
    public void makeCard() {
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        // The card.id system property supplies the identifier in hex; it defaults to the same
        // eight bytes the tests use.
        new CardMaker(tag).make(CardMaker.HexStringToByteArray(System.getProperty("card.id", "0102030405060708")));
        for (byte[] apdu : StandInCard.received) {
            System.out.println("card received " + CardMaker.ByteArrayToHexString(apdu));
        }
    }
}
