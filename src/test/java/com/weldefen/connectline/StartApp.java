package com.weldefen.connectline;

import com.weldefen.connectline.activity.NoConnectionActivity;
import com.weldefen.connectline.carousel.CarrouselActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, with Bluetooth on, and prints the screens it passes:
 * mvn test -Dtest=StartApp (add -Dstreamer=false to start it without the stand-in streamer).
 * A picture of the last screen is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // Only the exact value "false" starts the app without a streamer.
        if (!"false".equals(System.getProperty("streamer"))) {
            host.connectStreamer("Streamer 3");
        }
        host.launch();
        // Without a streamer, the launch ends on its own screens, so nothing is waited for.
        if (host.streamer != null) {
            // Stops either at a carousel whose status has been read or at the no-connection
            // screen, whichever comes.
            host.runUntil(() -> host.top() instanceof CarrouselActivity && host.statusRead()
                    || host.top() instanceof NoConnectionActivity, 30);
        }
        System.out.println("Screens: " + String.join(" -> ", host.screens));
        System.out.println("Screenshot: " + host.screenshot("start").getAbsolutePath());
    }
}
