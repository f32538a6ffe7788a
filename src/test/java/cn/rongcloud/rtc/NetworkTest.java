/*
 * Checks that a joined client runs a new media server exchange each time the active network really
 * changes. network() sets the network that Robolectric's ConnectivityManager reports and
 * broadcasts the connectivity change. exchanges() counts the exchange requests the test server has
 * logged, so each reconnect shows up as one more.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkTest extends RtcTestBase {

    /** Makes the given network type (or none, with -1) the active one and tells the app. */
    private void network(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // -1 stands for no network and sets a null active NetworkInfo. Any other value becomes a
        // connected network of that type.
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is run before returning, so the receiver has seen the change when the
        // caller goes on.
        idle();
    }

    private static int exchanges() {
        int count = 0;
        for (String request : server.requests()) {
            if (request.startsWith("/exchange ")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void reconnectsWhenTheNetworkChanges() throws Exception {
        join();
        network(-1);
        // This baseline is taken while offline; coming back on Wi-Fi must add exactly one
        // exchange.
        int before = exchanges();
        network(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> exchanges() == before + 1);

        // The same network again is no change; mobile data is.
        network(ConnectivityManager.TYPE_WIFI);
        network(ConnectivityManager.TYPE_MOBILE);
        // Exchanges run one after another, so once this publish is done every earlier one is in.
        Result published = new Result();
        CenterManager.getInstance().getLocalUser().publishDefaultAVStream(published);
        assertTrue(published.await());
        // before + 3 counts one exchange for Wi-Fi coming back, one for the switch to mobile and
        // one for the publish; the repeated Wi-Fi adds none.
        assertEquals(before + 3, exchanges());
    }
}
