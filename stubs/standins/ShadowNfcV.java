/*
 * Stand-in for the phone's NfcV reader: a Robolectric shadow of android.nfc.tech.NfcV (Robolectric
 * has none) that hands each transceive to the StandInTag held in front of it. As on a phone, a tag
 * takes one connection at a time until it is closed.
 */
package standins;

import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {

    @RealObject
    private NfcV realNfcV;

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (!realNfcV.getTag().setConnectedTechnology(TagTechnology.NFC_V)) {
            throw new IOException("Only one TagTechnology can be connected at a time.");
        }
        super.connect();
    }

    @Implementation
    @Override
    protected void close() {
        realNfcV.getTag().setTechnologyDisconnected();
        super.close();
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        StandInTag tag = StandInTag.find(realNfcV.getTag().getId());
        if (tag == null) {
            throw new TagLostException("Tag was lost.");
        }
        return tag.answer(data);
    }

    @Implementation
    protected int getMaxTransceiveLength() {
        return 253;
    }
}
