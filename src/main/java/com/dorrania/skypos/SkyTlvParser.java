/*
 * Frames text for the terminal link as BER-TLV. toBytes(String, int) splits the UTF-8 bytes into
 * numbered container packages, toBytes(BerTlv) turns one package into wire bytes, and parseMessage
 * rebuilds the text from the bytes received so far.
 */
package com.dorrania.skypos;

import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Cuts a message into packages, one {@link SkyPosDriver.Tags#container} each, and joins them again.
 */
class SkyTlvParser {

    /** Room for a container's tags and lengths beside its chunk. */
    private static final int OVERHEAD = 32;

    static BerTlvs toBytes(String message, int chunkSize) {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        // Ceiling of length over chunk size, at least one. For example, 600 bytes at 256 give 3
        // packages of 256, 256 and 88 bytes, and an empty message still yields one package with an
        // empty message tag.
        int total = Math.max(1, (bytes.length + chunkSize - 1) / chunkSize);
        BerTlvBuilder builder = new BerTlvBuilder(null, new byte[bytes.length + total * OVERHEAD], 0, 0);
        for (int number = 1; number <= total; number++) {
            int from = (number - 1) * chunkSize;
            // Number and total each travel as a single byte.
            builder.add(BerTlvBuilder.template(SkyPosDriver.Tags.container, chunkSize + OVERHEAD)
                    .addByte(SkyPosDriver.Tags.packageNumber, (byte) number)
                    .addByte(SkyPosDriver.Tags.packageTotal, (byte) total)
                    .addBytes(SkyPosDriver.Tags.message, bytes, from, Math.min(chunkSize, bytes.length - from)));
        }
        return builder.buildTlvs();
    }

    static byte[] toBytes(BerTlv berTlv) {
        // Adds OVERHEAD once, then each child's value length plus OVERHEAD. A container with two
        // one-byte counters and a 256-byte chunk gets 32 + 33 + 33 + 288 = 386.
        int size = OVERHEAD;
        for (BerTlv value : berTlv.getValues()) {
            size += value.getBytesValue().length + OVERHEAD;
        }
        return BerTlvBuilder.from(berTlv, size).buildArray();
    }

    /**
     * Returns the message once all its packages are here; throws while any is missing or cut.
     */
    static String parseMessage(byte[] bytes) {
        List<BerTlv> packages = new BerTlvParser().parse(bytes).getList();
        // Only the first package's total is compared with the count parsed; a frame cut short
        // makes the parser itself throw, as the tests expect.
        if (packages.isEmpty() || packages.get(0).find(SkyPosDriver.Tags.packageTotal).getIntValue() != packages.size()) {
            throw new IllegalStateException("incomplete message: " + packages.size() + " packages");
        }
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // Chunks are joined in the order parsed and decoded only after joining, so a UTF-8
        // character split across two packages comes back whole.
        for (BerTlv tlv : packages) {
            byte[] chunk = tlv.find(SkyPosDriver.Tags.message).getBytesValue();
            message.write(chunk, 0, chunk.length);
        }
        return new String(message.toByteArray(), StandardCharsets.UTF_8);
    }
}
