package com.tordazo.host;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command's run (README: build/start.sh): the manifest's launcher activity on the device
 * host, with the server stand-in (ServerStandIn): -Dsteps plays a user's steps (DeviceHost.play), then
 * it runs for -Dseconds of real time (default 30); -Doffline=true starts the device without network.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartHost {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File[] old = new File("target/screens").listFiles(); // this run's screens only
        if (old != null) for (File png : old) png.delete();
        DeviceHost host = new DeviceHost();
        if (Boolean.getBoolean("offline")) host.setOnline(false);
        host.launch(launcher);
        if (System.getProperty("steps") != null) host.play(System.getProperty("steps"));
        host.run(Long.getLong("seconds", 30) * 1000);
    }
}
