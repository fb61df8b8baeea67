/*
 * Runs the app end to end under Robolectric and prints what it reaches. It first stores the server
 * and account in the default preferences, then broadcasts boot completed and creates each service
 * that this started. It then prints the registration state and the text shown by a fully set-up
 * Main.
 */
package au.com.melteto;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;

import au.com.melteto.dialer.Main;
import au.com.melteto.util.RegstateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The start (mvn -q test -Dtest=Start): boots the phone and opens Main. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Username and password come from system properties when given (for example
        // -Dusername=bob), else alice and secret. commit writes synchronously, so they are stored
        // before the boot broadcast reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", "localhost")
                .putString("username", System.getProperty("username", "alice"))
                .putString("password", System.getProperty("password", "secret")).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        // Robolectric only records started services, so each one is resolved to its class and
        // created here. The loop stops when the queue is empty.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
            String name = app.getPackageManager().resolveService(started, 0).serviceInfo.name;
            System.out.println("Starting " + name);
            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
        }
        // Idling again delivers broadcasts sent while the services were created, so the
        // registration state is current when it is read.
        shadowOf(app.getMainLooper()).idle();
        System.out.println("Registered: " + RegstateHelper.getIsRegistered());

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        System.out.println("Main shows: " + shadowOf(main.getWindow().getDecorView()).innerText());
    }
}
