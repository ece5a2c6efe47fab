/*
 * Checks that a long text split into 256-byte packages is rebuilt only when every byte of every
 * package has arrived. The Cyrillic words and ruble signs take several UTF-8 bytes each, so chunk
 * boundaries can fall inside a character.
 */
package com.dorrania.skypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.payneteasy.tlv.BerTlv;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class SkyTlvParserTest {

    @Test
    public void messageOverSeveralPackagesComesBackWholeOnlyWhenAllArrived() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            text.append("сумма ").append(i).append(" ₽; ");
        }
        List<BerTlv> packages = SkyTlvParser.toBytes(text.toString(), 256).getList();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (BerTlv tlv : packages) {
            assertThrows(RuntimeException.class, () -> SkyTlvParser.parseMessage(bytes.toByteArray()));
            byte[] frame = SkyTlvParser.toBytes(tlv);
            // All but the last byte is written first, so a frame cut short by one byte must also
            // be rejected.
            bytes.write(frame, 0, frame.length - 1);
            assertThrows(RuntimeException.class, () -> SkyTlvParser.parseMessage(bytes.toByteArray()));
            bytes.write(frame, frame.length - 1, 1);
        }
        assertEquals(text.toString(), SkyTlvParser.parseMessage(bytes.toByteArray()));
        // Confirms that the text really needed more than one package.
        assertTrue(packages.size() > 1);
    }
}
