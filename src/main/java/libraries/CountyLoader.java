/*
 * Downloads the library list over HTTP and turns its XML into an array of County objects, each
 * holding its CopyRecord libraries. loadCounties(boolean) builds the list URL from the server
 * base, and loadCounties(String) fetches that URL's body as UTF-8 text. parseCounties then walks
 * the text with a pull parser, keeping one current county that each library element is added to.
 * fetch has package access and is also used by LibraryLookup.
 */
package libraries;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import model.County;
import model.CopyRecord;

/**
 * Fetches the library list from the list server and parses it. The list is XML:
 * <pre>
 * &lt;counties&gt;
 *   &lt;county name="..."&gt;
 *     &lt;library id="..." name="..." url="..." description="..."/&gt;
 *   &lt;/county&gt;
 * &lt;/counties&gt;
 * </pre>
 */
public class CountyLoader {

    /**
     * The system property that points the app at another list server.
     */
    public static final String SERVER_PROPERTY = "bibliofil.listserver";

    /**
     * Where the list server lives: https://app.example unless the setting names another.
     */
    public static String getServerUrl() {
        // The default applies only while the property is unset.
        return System.getProperty(SERVER_PROPERTY, "https://app.example");
    }

    /**
     * @param internal false: the public list; true: the second list, with the "- intern" entries
     */
    public County[] loadCounties(boolean internal) throws IOException, XmlPullParserException {
        // The path starts with '/', so a server value that ends in '/' gives a doubled slash.
        return loadCounties(getServerUrl() + "/cgi-bin/webappwrapper?op="
                + (internal ? "getliblistintern" : "getliblist"));
    }

    public County[] loadCounties(String url) throws IOException, XmlPullParserException {
        return parseCounties(fetch(url));
    }

    public County[] parseCounties(String xml) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        ArrayList<County> counties = new ArrayList<>();
        County county = null;
        boolean listComplete = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // This is checked before the START_TAG filter below because it tests an end tag. Only
            // reaching </counties> marks the list as whole, so a body cut off partway is rejected
            // after the loop.
            if (event == XmlPullParser.END_TAG && "counties".equals(parser.getName())) {
                listComplete = true;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            // Elements other than county and library, including the counties root, fall to default
            // and are ignored.
            switch (parser.getName()) {
                case "county":
                    // Each county element becomes the current county, so the libraries that follow
                    // it are filed under it until the next county starts.
                    county = new County(requireAttribute(parser, "name"));
                    counties.add(county);
                    break;
                case "library":
                    if (county == null) {
                        throw new XmlPullParserException("library outside a county", parser, null);
                    }
                    int id;
                    try {
                        // For example, id="12" gives 12, while id="x" or id="99999999999" (too
                        // large for an int) throws NumberFormatException. That exception is
                        // rethrown as a parse error with the cause kept.
                        id = Integer.parseInt(requireAttribute(parser, "id"));
                    } catch (NumberFormatException e) {
                        throw new XmlPullParserException("library id is not a number", parser, e);
                    }
                    // Description is optional and becomes an empty string when missing, while
                    // name, url and id are required.
                    String description = parser.getAttributeValue(null, "description");
                    county.addCopy(new CopyRecord(id, requireAttribute(parser, "name"),
                            requireAttribute(parser, "url"), description == null ? "" : description));
                    break;
                default:
                    break;
            }
        }
        // A document that ends before </counties>, or has no such element, fails here even if some
        // counties were already parsed.
        if (!listComplete) {
            throw new XmlPullParserException("no complete counties element");
        }
        return counties.toArray(new County[0]);
    }

    private static String requireAttribute(XmlPullParser parser, String name) throws XmlPullParserException {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            throw new XmlPullParserException(parser.getName() + " without " + name, parser, null);
        }
        return value;
    }

    /**
     * Reads the body of a GET request; any answer but 200 is an IOException.
     */
    static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each time out after 15 seconds, and a timeout surfaces as an
        // IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads in 4096-byte chunks until read returns -1. The whole body is buffered
                // before decoding, so a multi-byte UTF-8 character split across two chunks still
                // decodes correctly.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // This runs on every path, including the non-200 throw, so the connection is always
            // released.
            connection.disconnect();
        }
    }
}
