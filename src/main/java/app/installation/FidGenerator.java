/*
 * Builds a random 22-character Base64 identifier from a UUID whose first byte gets a fixed high
 * nibble.
 */
package app.installation;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

public class FidGenerator {

    public static final byte HEADER_BITS = Byte.parseByte("01110000", 2);
    public static final byte LOW_NIBBLE_MASK = Byte.parseByte("00001111", 2);

    public String generateFid() {
        UUID randomUuid = UUID.randomUUID();
        ByteBuffer buffer = ByteBuffer.wrap(new byte[17]);

        buffer.putLong(randomUuid.getMostSignificantBits());
        buffer.putLong(randomUuid.getLeastSignificantBits());

        byte[] uuidBytes = buffer.array();
        // The original first byte is saved into the extra seventeenth byte before byte 0 is
        // rewritten, so its high bits still feed the encoding.
        uuidBytes[16] = uuidBytes[0];

        // Keeps the low four bits of byte 0 and ORs in HEADER_BITS; for example, 0xAB becomes
        // 0x7B.
        uuidBytes[0] = (byte) ((uuidBytes[0] & LOW_NIBBLE_MASK) | HEADER_BITS);

        String base64UuidEncoding =
                new String(Base64.encode(uuidBytes, 11), Charset.defaultCharset());
        return base64UuidEncoding.substring(0, 22);
    }
}
