package testsupport;

import java.nio.charset.StandardCharsets;

import standins.StandInTag;

/** Writes item data into a stand-in tag's memory the way the app's reader expects it. */
public final class TagData {

    public static final int CHECKED_IN = 0xC2;
    public static final int CHECKED_OUT = 0x07;

    private static int next = 1;

    private TagData() {
    }

    public static byte[] newUid() {
        return new byte[]{(byte) next++, 0x11, 0x22, 0x33, 0x44, 0x55, 0x04, (byte) 0xE0};
    }

    /**
     * The standard item format: version 1, usage 1, one part; item id in bytes 3-18, CRC-16 in
     * 19-20, country in 21-22 and library code from byte 23, running into block 8 when long.
     */
    public static StandInTag item(String itemId, String country, String libraryCode, int afi) {
        byte[] memory = new byte[40];
        memory[0] = 0x11;
        memory[1] = 1;
        memory[2] = 1;
        put(memory, 3, itemId);
        put(memory, 21, country);
        put(memory, 23, libraryCode);
        writeCrc(memory);
        StandInTag tag = new StandInTag(newUid(), 28, afi, 0);
        tag.write(0, memory);
        return tag;
    }

    /** CRC-16 (0x1021, from 0xFFFF) over bytes 0-18 and 21-31, then block 8's first two bytes or zeros. */
    public static void writeCrc(byte[] memory) {
        int crc = 0xFFFF;
        for (int i = 0; i < 34; i++) {
            if (i == 19 || i == 20) {
                continue;
            }
            int value = i < 32 || memory[31] != 0 ? memory[i] & 0xff : 0;
            crc = update(value, crc);
        }
        memory[19] = (byte) crc;
        memory[20] = (byte) (crc >> 8);
    }

    private static int update(int data, int crc) {
        data <<= 8;
        for (int i = 0; i < 8; i++) {
            boolean carry = ((crc ^ data) & 0x8000) != 0;
            crc <<= 1;
            if (carry) {
                crc ^= 0x1021;
            }
            data <<= 1;
        }
        return crc & 0xFFFF;
    }

    /**
     * The extended short format: bytes 3-4 hold 0x01 0x00 and the item id follows from block 10,
     * with block 8 bytes 2-3 (block bound and length) and block 9 as header; every extended byte
     * read XORs to zero.
     */
    public static StandInTag extended(String itemId, String country, String libraryCode, boolean xorRight) {
        byte[] memory = new byte[112];
        memory[0] = 0x11;
        memory[1] = 1;
        memory[2] = 1;
        memory[3] = 0x01;
        put(memory, 21, country);
        put(memory, 23, libraryCode);
        byte[] chars = (itemId + "\0").getBytes(StandardCharsets.US_ASCII);
        int blocks = (chars.length + 1 + 3) / 4;
        System.arraycopy(chars, 0, memory, 40, chars.length);
        memory[34] = (byte) (6 + 4 * blocks);
        memory[35] = (byte) itemId.length();
        int xor = memory[34] ^ memory[35];
        for (int i = 0; i <= chars.length; i++) {
            xor ^= memory[40 + i];
        }
        memory[39] = (byte) (xorRight ? xor : xor ^ 0x5A);
        writeCrc(memory);
        StandInTag tag = new StandInTag(newUid(), 28, CHECKED_IN, 0);
        tag.write(0, memory);
        return tag;
    }

    /** A message tag: version 7 with the given usage, the text from byte 1 up to a NUL. */
    public static StandInTag message(String text, int usage) {
        byte[] memory = new byte[40];
        memory[0] = (byte) (0x70 | usage);
        put(memory, 1, text);
        StandInTag tag = new StandInTag(newUid(), 10, CHECKED_IN, 0);
        tag.write(0, memory);
        return tag;
    }

    private static void put(byte[] memory, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, memory, offset, bytes.length);
    }
}
