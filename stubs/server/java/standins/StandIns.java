// Stand-ins for the app's servers and devices, started in-process on 127.0.0.1; not the real services:
// the MQTT broker (Moquette: tcp 1883, ssl 8883), the REST backend with its recorder of device events
// (HTTPS 443), and the hub device. TLS uses the keystore named by -Djavax.net.ssl.trustStore
// (password changeit), the same file the JVM trusts.
package standins;

import com.ibm.mobilefirstplatform.clientsdk.android.push.api.MFPPush;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.File;
import java.security.KeyStore;
import java.util.Properties;
import java.util.function.BiConsumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    // Kept in the system properties, so that they are once per JVM even when Robolectric loads
    // this class again in another sandbox.
    private static final String STARTED_KEY = "standins.started";
    private static final String RESET_KEY = "standins.reset";
    private static final String PASSWORD = "changeit";

    private StandIns() {
    }

    /** Starts the broker, the backend and the hub once per JVM; safe to call from every test. */
    public static void start() {
        Properties system = System.getProperties();
        synchronized (system) {
            if (system.get(STARTED_KEY) == null) {
                try {
                    String keystore = System.getProperty("javax.net.ssl.trustStore");
                    if (keystore == null) {
                        throw new IllegalStateException("-Djavax.net.ssl.trustStore (the stand-ins' keystore) is not set");
                    }

                    Properties broker = new Properties();
                    broker.setProperty("host", "127.0.0.1");
                    broker.setProperty("port", "1883");
                    broker.setProperty("ssl_port", "8883");
                    broker.setProperty("jks_path", new File(keystore).getAbsolutePath());
                    broker.setProperty("key_store_type", "jks");
                    broker.setProperty("key_store_password", PASSWORD);
                    broker.setProperty("key_manager_password", PASSWORD);
                    broker.setProperty("allow_anonymous", "true");
                    broker.setProperty("persistence_enabled", "false");
                    broker.setProperty("telemetry_enabled", "false");
                    broker.setProperty("websocket_port", "disabled");
                    new Server().startServer(new MemoryConfig(broker));

                    KeyStore keys = KeyStore.getInstance(new File(keystore), PASSWORD.toCharArray());
                    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    keyManagers.init(keys, PASSWORD.toCharArray());
                    SSLContext ssl = SSLContext.getInstance("TLS");
                    ssl.init(keyManagers.getKeyManagers(), null, null);

                    Backend backend = new Backend();
                    backend.start(ssl);
                    new Hub(backend::deviceType).start();
                    system.put(RESET_KEY, (Runnable) backend::reset);
                    system.put(STARTED_KEY, "true");
                } catch (Exception e) {
                    throw new IllegalStateException("Could not start the stand-ins", e);
                }
            }
            // The push service delivers to this class loader's MFPPush (the app's current one).
            system.put(Backend.PUSH_KEY, (BiConsumer<String, String>) MFPPush::deliver);
        }
    }

    /** Clears the backend's memory (organizations, users, rooms, devices, modes, alerts, events). */
    public static void reset() {
        Object reset = System.getProperties().get(RESET_KEY);
        if (reset instanceof Runnable) {
            ((Runnable) reset).run();
        }
    }
}
