/*
 * Stand-in for Google Play services' module installer, which is not on this machine: a Robolectric
 * shadow of ModuleInstall.getClient whose client installs at once, unless a test has made the
 * install fail.
 */
package standins;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Proxy;

@Implements(value = ModuleInstall.class, isInAndroidSdk = false)
public class ShadowModuleInstall {

    private static boolean installFails;

    public static void setInstallFails(boolean fails) {
        installFails = fails;
    }

    @Resetter
    public static void reset() {
        installFails = false;
    }

    @Implementation
    protected static ModuleInstallClient getClient(Activity activity) {
        return client();
    }

    @Implementation
    protected static ModuleInstallClient getClient(Context context) {
        return client();
    }

    private static ModuleInstallClient client() {
        return (ModuleInstallClient) Proxy.newProxyInstance(ModuleInstallClient.class.getClassLoader(),
                new Class<?>[]{ModuleInstallClient.class}, (proxy, method, args) -> {
                    // Every client method except installModules throws here, unlike Google Play
                    // services, whose client also answers areModulesAvailable; installModules
                    // ignores its request and completes at once without downloading anything.
                    if (!"installModules".equals(method.getName())) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return installFails
                            ? Tasks.forException(new IllegalStateException("module could not be installed"))
                            : Tasks.forResult(new ModuleInstallResponse(0, true));
                });
    }
}
