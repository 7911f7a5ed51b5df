/*
 * Stand-in for an ISO 15693 (NfcV) library tag and the phone's reader, neither of which is on this
 * machine. A StandInTag holds a UID, a memory image of 4-byte blocks, an AFI and a DSFID, and
 * answers the commands the app sends, parsed from their bytes: read single block (0x20), get
 * system info (0x2B) and write AFI (0x27), addressed (flag 0x20 + UID) or not. A tag taken away
 * answers as lost. ShadowNfcV hands NfcV.transceive to it.
 */
package standins;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.os.Bundle;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInTag {

    private static final int NFC_V = 5;
    private static final Map<String, StandInTag> present = new ConcurrentHashMap<>();

    private final byte[] uid;
    private final byte[] memory;
    private final int dsfid;
    private volatile int afi;
    private volatile boolean takenAway;
    private volatile boolean afiLocked;

    /** uid as Tag.getId gives it: least significant byte first, as it goes over the air. */
    public StandInTag(byte[] uid, int blockCount, int afi, int dsfid) {
        this.uid = uid.clone();
        this.memory = new byte[blockCount * 4];
        this.afi = afi;
        this.dsfid = dsfid;
    }

    /** Writes bytes into the memory image from the given byte offset. */
    public void write(int offset, byte... bytes) {
        System.arraycopy(bytes, 0, memory, offset, bytes.length);
    }

    public int getAfi() {
        return afi;
    }

    /** A locked AFI refuses to be written, as on a tag whose AFI was locked. */
    public void lockAfi() {
        afiLocked = true;
    }

    public void takeAway() {
        takenAway = true;
    }

    /** The tag as the system hands it to the app, held in front of the reader. */
    public Tag tag() {
        present.put(Arrays.toString(uid), this);
        Bundle extras = new Bundle();
        extras.putByte("respflags", (byte) 0);
        extras.putByte("dsfid", (byte) dsfid);
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, uid.clone()),
                ClassParameter.from(int[].class, new int[]{NFC_V}),
                ClassParameter.from(Bundle[].class, new Bundle[]{extras}),
                ClassParameter.from(long.class, 1L));
    }

    static StandInTag find(byte[] uid) {
        return present.get(Arrays.toString(uid));
    }

    byte[] answer(byte[] command) throws IOException {
        if (takenAway) {
            throw new TagLostException("Tag was lost.");
        }
        int flags = command[0] & 0xff;
        int parameters = 2;
        if ((flags & 0x20) != 0) {
            // Addressed: the UID follows the command code, least significant byte first.
            if (command.length < 10 || !Arrays.equals(Arrays.copyOfRange(command, 2, 10), uid)) {
                throw new IOException("Transceive failed: no tag answered");
            }
            parameters = 10;
        }
        switch (command[1] & 0xff) {
            case 0x20: {
                int block = command[parameters] & 0xff;
                if (block * 4 >= memory.length) {
                    return new byte[]{0x01, 0x10};
                }
                byte[] response = new byte[5];
                System.arraycopy(memory, block * 4, response, 1, 4);
                return response;
            }
            case 0x2B: {
                byte[] response = new byte[15];
                response[1] = 0x0F; // DSFID, AFI, memory size and IC reference follow
                System.arraycopy(uid, 0, response, 2, 8);
                response[10] = (byte) dsfid;
                response[11] = (byte) afi;
                response[12] = (byte) (memory.length / 4 - 1);
                response[13] = 3;
                return response;
            }
            case 0x27:
                if (afiLocked) {
                    return new byte[]{0x01, 0x12};
                }
                afi = command[parameters] & 0xff;
                return new byte[]{0x00};
            default:
                return new byte[]{0x01, 0x01};
        }
    }
}
