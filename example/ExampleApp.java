import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import kr.co.zenvenix.vguard2.VGuardClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * An app's start-up with the SDK, run on the host under Robolectric against the server stand-in
 * (see README.md). The app's licence key would be its asset vguard.key.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // The host's part: Robolectric's device has no connected network until one is set.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The app's part.
        VGuardClient.endpoint = "localhost";
        VGuardClient.httpPort = 8080;
        VGuardClient.httpsPort = 8443;

        try {
            System.out.println("VGuardClient.init returned " + VGuardClient.init(context));
        } catch (Exception e) {
            System.out.println("VGuardClient.init threw " + e);
        }
    }
}
