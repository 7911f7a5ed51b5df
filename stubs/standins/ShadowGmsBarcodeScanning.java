/*
 * Stand-in for Google's code scanner (Google Play services), which is not on this machine: a
 * Robolectric shadow of GmsBarcodeScanning.getClient whose scan yields the barcode that a test or
 * a try holds up to the camera with holdUp; with nothing held up the scan fails.
 */
package standins;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Proxy;

@Implements(value = GmsBarcodeScanning.class, isInAndroidSdk = false)
public class ShadowGmsBarcodeScanning {

    private static String heldUp;

    /** The barcode in front of the camera at the next scan; null for none. */
    public static void holdUp(String rawValue) {
        heldUp = rawValue;
    }

    @Resetter
    public static void reset() {
        heldUp = null;
    }

    @Implementation
    protected static GmsBarcodeScanner getClient(Context context) {
        return scanner();
    }

    @Implementation
    protected static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return scanner();
    }

    private static GmsBarcodeScanner scanner() {
        return (GmsBarcodeScanner) Proxy.newProxyInstance(GmsBarcodeScanner.class.getClassLoader(),
                new Class<?>[]{GmsBarcodeScanner.class}, (proxy, method, args) -> {
                    if (!"startScan".equals(method.getName())) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    String rawValue = heldUp;
                    return rawValue == null
                            ? Tasks.forException(new IllegalStateException("no barcode in front of the camera"))
                            : Tasks.forResult(new Barcode(source(rawValue)));
                });
    }

    private static BarcodeSource source(String rawValue) {
        return (BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(),
                new Class<?>[]{BarcodeSource.class}, (proxy, method, args) -> {
                    if ("getRawValue".equals(method.getName())) {
                        return rawValue;
                    }
                    Class<?> type = method.getReturnType();
                    return type == int.class ? 0 : type == boolean.class ? false : null;
                });
    }
}
