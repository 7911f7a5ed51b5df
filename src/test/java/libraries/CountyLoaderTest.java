/*
 * Tests CountyLoader.parseCounties on well-formed and broken XML, and AppHelper.mergeTitleLists,
 * which folds a second county list into the public one. Parsing turns county elements with nested
 * library elements into County objects holding CopyRecord entries.
 */
package libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import elvovio.android.bibliofil.libraryActivities.AppHelper;

import model.County;
import model.CopyRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class CountyLoaderTest {

    @Test
    public void parsesCountiesWithTheirLibraries() throws Exception {
        County[] counties = new CountyLoader().parseCounties("<counties><county name=\"Oslo\">"
                + "<library id=\"3010000\" name=\"Deichman\" url=\"https://oslo.example/cgi-bin/m2\" description=\"Folk\"/>"
                + "<library id=\"3010001\" name=\"Intern\" url=\"https://i.example/cgi-bin/m2\"/>"
                + "</county><county name=\"Tom\"/></counties>");
        assertEquals(2, counties.length);
        assertEquals("Oslo", counties[0].getName());
        CopyRecord first = counties[0].getLibraries()[0];
        assertEquals(3010000, first.getId());
        assertEquals("https://oslo.example/cgi-bin/m2", first.getUrl());
        // A library with no description attribute gets an empty string, a county without libraries
        // is kept with a count of zero, and an empty root gives an empty array.
        assertEquals("", counties[0].getLibraries()[1].getDescription());
        assertEquals(0, counties[1].getLibraryCount());
        assertEquals(0, new CountyLoader().parseCounties("<counties/>").length);
    }

    @Test
    public void rejectsListsItCannotRead() {
        // In order: a non-numeric id, a library outside any county, a library with no url, a wrong
        // root element and an unclosed document.
        String[] broken = {
                "<counties><county name=\"Oslo\"><library id=\"x\" name=\"a\" url=\"u\"/></county></counties>",
                "<counties><library id=\"1\" name=\"a\" url=\"u\"/></counties>",
                "<counties><county name=\"Oslo\"><library id=\"1\" name=\"a\"/></county></counties>",
                "<html><body>Not found</body></html>",
                "<counties><county name=\"Oslo\">"};
        for (String xml : broken) {
            try {
                new CountyLoader().parseCounties(xml);
                fail("read: " + xml);
            } catch (XmlPullParserException | java.io.IOException expected) {
                // refused
            }
        }
    }

    /**
     * Builds a county whose i-th library has id i, name plus i as its name, "u" as its URL and the
     * i-th description.
     */
    private static County county(String name, String... descriptions) {
        County county = new County(name);
        for (int i = 0; i < descriptions.length; i++) {
            county.addCopy(new CopyRecord(i, name + i, "u", descriptions[i]));
        }
        return county;
    }

    @Test
    public void mergeAddsOnlyInternLibrariesToTheirCountyOrANewOne() {
        Context context = RuntimeEnvironment.getApplication();
        County[] public_ = {county("Agder", "Folk"), county("Oslo", "Folk")};
        County[] second = {county("Bergen", "B - intern"), county("Oslo", "Skole", "O - intern"), county("Viken", "Folk")};
        // Only the two libraries described as intern are taken: "O - intern" joins the existing
        // Oslo county object, going from one library to two, and "B - intern" goes into a new
        // "Interne bibliotek" county added at the end, while Skole and the whole of Viken are left
        // out.
        County[] merged = AppHelper.mergeTitleLists(context, public_, second);
        assertEquals(3, merged.length);
        assertSame(public_[1], merged[1]);
        assertEquals(2, merged[1].getLibraryCount());
        assertEquals("O - intern", merged[1].getLibraries()[1].getDescription());
        assertEquals("Interne bibliotek", merged[2].getName());
        assertEquals("B - intern", merged[2].getLibraries()[0].getDescription());
        // When the second list has nothing to add, the same public array comes back.
        assertSame(public_, AppHelper.mergeTitleLists(context, public_, new County[]{county("Oslo", "Folk")}));
    }
}
