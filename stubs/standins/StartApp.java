/*
 * Starts the app the way this host runs it: the list-server stand-in on this machine, then
 * StartActivity under Robolectric in the device's place. It waits for the library list, prints what
 * the screen shows and writes a screenshot to target/start-screen.png. Not a test: run it with
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standins;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.Support.find;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import elvovio.android.bibliofil.startUp.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        try (ListServer ignored = ListServer.start("tester", "testpassord")) {
            StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            List<Spinner> spinners = List.of();
            View root = activity.getWindow().getDecorView();
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                spinners = find(root, Spinner.class);
                if (!spinners.isEmpty() && spinners.get(0).getCount() > 0) {
                    break;
                }
            }
            for (Spinner spinner : spinners) {
                StringBuilder line = new StringBuilder("Spinner:");
                for (int i = 0; i < spinner.getCount(); i++) {
                    line.append(i == 0 ? " " : " | ").append(spinner.getItemAtPosition(i));
                }
                System.out.println(line);
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start-screen.png");
        }
    }
}
