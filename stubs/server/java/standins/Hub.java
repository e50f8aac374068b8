// Stand-in for the home's hub device (and the devices behind it); not the real device.
// It takes each command on iot-2/type/Hub/id/<hub>/cmd/Events/fmt/json and answers with the
// matching event on iot-2/type/Hub/id/<hub>/evt/Events/fmt/json: the command's fields (deviceId,
// value, hubId, name, type ...) with "created" now as yyyyMMddHHmmss. A command to a water tank
// (its motor) carries no type; its event gets type "MotorStatus".
package standins;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

class Hub implements MqttCallback {
    static final String COMMANDS_TOPIC = "iot-2/type/Hub/id/+/cmd/Events/fmt/json";

    private final Function<String, String> deviceType;
    private MqttAsyncClient mqtt;   // asynchronous: it answers from inside messageArrived

    /** deviceType gives a device's type by its id (null when unknown). */
    Hub(Function<String, String> deviceType) {
        this.deviceType = deviceType;
    }

    void start() throws MqttException {
        mqtt = new MqttAsyncClient("tcp://127.0.0.1:1883", "standins-hub", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        mqtt.setCallback(this);
        mqtt.connect(options).waitForCompletion();
        mqtt.subscribe(COMMANDS_TOPIC, 0).waitForCompletion();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            JsonElement parsed = JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                return;
            }
            JsonObject event = parsed.getAsJsonObject().deepCopy();
            String deviceId = Store.str(event, "deviceId");
            if (deviceId == null) {
                return;
            }
            event.addProperty("created", Store.now());
            if (!event.has("type") && "WaterTank".equals(deviceType.apply(deviceId))) {
                event.addProperty("type", "MotorStatus");
            }
            String hub = topic.split("/")[4];
            mqtt.publish("iot-2/type/Hub/id/" + hub + "/evt/Events/fmt/json",
                    event.toString().getBytes(StandardCharsets.UTF_8), 0, false);
        } catch (RuntimeException | MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        cause.printStackTrace();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
