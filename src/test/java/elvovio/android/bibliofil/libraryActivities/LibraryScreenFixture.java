/*
 * Before each test, starts a ListServer with a user name and password, builds osloUrl from its
 * address and declares NFC and a camera present; after each test, closes the server.
 */
package elvovio.android.bibliofil.libraryActivities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standins.ListServer;

/** A phone with NFC and a camera, the list-server stand-in, and the library screen opened on Oslo. */
abstract class LibraryScreenFixture {

    ListServer server;
    final Context context = RuntimeEnvironment.getApplication();
    String osloUrl;
    ActivityController<AtLibraryActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = ListServer.start("tester", "hemmelig");
        osloUrl = server.url() + "/oslo/cgi-bin/m2";
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    @After
    public void tearDown() {
        server.close();
    }

    AtLibraryActivity open(String url) {
        Intent intent = new Intent(context, AtLibraryActivity.class)
                .putExtra("elvovio.android.webapp.picked_library", "Deichman Oslo")
                .putExtra("elvovio.android.webapp.picked_library_url", url)
                .putExtra("elvovio.android.webapp.picked_library_id", 3010000);
        // Builds the activity through its full lifecycle, and each call replaces controller, so
        // later pause and resume act on the most recently opened activity.
        controller = Robolectric.buildActivity(AtLibraryActivity.class, intent).setup();
        return controller.get();
    }
}
