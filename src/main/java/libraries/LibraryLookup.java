package libraries;

import android.net.Uri;

import java.io.IOException;

import model.NfcInfo;

/**
 * Asks a library's server whether it holds a tag's item. The server answers
 * {@code <base>cgi-bin/m2?mode=nfcoppslag&strek=<item id>} with a plain number: the item's status
 * there, or -1 when the library does not hold it.
 */
public class LibraryLookup {

    /**
     * Records the answer on the item; -1 when the library does not hold it or cannot be asked.
     */
    public void lookup(NfcInfo item, String libraryUrl) {
        String base = libraryUrl.contains("cgi-bin")
                ? libraryUrl.substring(0, libraryUrl.indexOf("cgi-bin")) : libraryUrl;
        if (!base.endsWith("/")) {
            base += "/";
        }
        int status = -1;
        try {
            status = Integer.parseInt(CountyLoader.fetch(base + "cgi-bin/m2?mode=nfcoppslag&strek="
                    + Uri.encode(item.getBarcode())).trim());
        } catch (IOException | NumberFormatException e) {
            // Not reachable or no plain answer: the library is taken not to hold the item.
        }
        item.setLookupStatus(status);
    }
}
