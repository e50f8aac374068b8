// Stand-in for the app's REST backend, in memory; not the real service.
// HTTPS on 127.0.0.1:443 for every host name the app uses (paths /api/v1/organizations/...), and the
// recorder of device events: it subscribes to every device's MQTT events, keeps them, and pushes a
// water-level alert to the organization's users through the push service stand-in.
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import javax.net.ssl.SSLContext;

class Backend implements HttpHandler, MqttCallback {
    static final String EVENTS_TOPIC = "iot-2/type/+/id/+/evt/Events/fmt/json";
    /** System property holding the push delivery, a BiConsumer (user id, alert text). */
    static final String PUSH_KEY = "standins.push";

    private final Store store = new Store();
    private MqttClient mqtt;

    /** An HTTP status with its JSON body. */
    private static final class Answer {
        final int status;
        final JsonElement body;

        Answer(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    void start(SSLContext ssl) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        mqtt = new MqttClient("tcp://127.0.0.1:1883", "standins-backend", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        mqtt.setCallback(this);
        mqtt.connect(options);
        mqtt.subscribe(EVENTS_TOPIC, 0);
    }

    void reset() {
        synchronized (store) {
            store.clear();
        }
    }

    /** The type of a device, or null when unknown (for the hub stand-in). */
    String deviceType(String deviceId) {
        synchronized (store) {
            return Store.str(store.devices.get(deviceId), "type");
        }
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement parsed = body.trim().isEmpty() ? null : JsonParser.parseString(body);
            JsonObject in = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(segment);
                }
            }
            List<String[]> commands = new ArrayList<>();
            synchronized (store) {
                answer = route(exchange.getRequestMethod(), path, query, in,
                        exchange.getRequestHeaders().getFirst("Authorization"), commands);
            }
            for (String[] command : commands) {
                mqtt.publish(command[0], command[1].getBytes(StandardCharsets.UTF_8), 0, false);
            }
        } catch (Exception e) {
            answer = message(500, "Server error: " + e);
        }
        byte[] bytes = answer.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Answer ok(JsonElement body) {
        return new Answer(200, body);
    }

    private static Answer message(int status, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        return new Answer(status, body);
    }

    private static Answer signUpError(int status, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("error", text);
        return new Answer(status, body);
    }

    private static boolean is(List<String> path, String... segments) {
        return path.equals(Arrays.asList(segments));
    }

    /** path is the request path split at '/'; commands collects MQTT messages {topic, payload} to send. */
    private Answer route(String method, List<String> path, Map<String, String> query, JsonObject in,
                         String authorization, List<String[]> commands) {
        if (path.size() < 3 || !is(path.subList(0, 3), "api", "v1", "organizations")) {
            return message(404, "Not found");
        }
        List<String> p = path.subList(3, path.size());
        int n = p.size();
        if (method.equals("POST") && n == 0) {
            return signUp(in);
        }
        if (method.equals("POST") && is(p, "users", "login")) {
            return login(in);
        }
        // The app sends this one without its token (ModesFragment's plain JsonArrayRequest).
        if (method.equals("POST") && n == 3 && p.get(0).equals("modes") && p.get(2).equals("activate")) {
            return activate(p.get(1), commands);
        }

        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
        String userId = token == null ? null : store.tokens.get(token);
        if (userId == null || !store.users.containsKey(userId)) {
            return message(401, "session expire");
        }
        String org = Store.str(store.users.get(userId), "organizationId");

        if (method.equals("POST") && is(p, "users")) {
            return addUser(org, in);
        }
        if (method.equals("PUT") && n == 2 && p.get(0).equals("users")) {
            return changePassword(org, p.get(1), in);
        }
        if (method.equals("GET") && is(p, "me")) {
            return ok(store.organization(org));
        }
        if (n >= 1 && p.get(0).equals("rooms")) {
            if (method.equals("GET") && n == 1) {
                return ok(store.rooms(org));
            }
            if (method.equals("POST") && n == 1) {
                return addRoom(org, in);
            }
            if (method.equals("POST") && is(p, "rooms", "devices")) {
                return addDevice(org, in);
            }
            if (method.equals("POST") && is(p, "rooms", "devices", "alerts")) {
                return addAlert(org, in);
            }
            if (method.equals("DELETE") && is(p, "rooms", "devices", "alerts")) {
                return deleteAlert(org, query.get("deviceId"), query.get("criteria"));
            }
            if (n >= 3 && p.get(1).equals("devices")) {
                String deviceId = p.get(2);
                if (!org.equals(store.orgOfDevice(deviceId))) {
                    return message(404, "Device not found");
                }
                if (method.equals("PUT") && n == 3) {
                    return updateDevice(deviceId, in);
                }
                if (method.equals("GET") && n == 4 && p.get(3).equals("events")) {
                    return ok(store.events(deviceId, query));
                }
                if (method.equals("GET") && n == 6 && p.get(3).equals("events") && p.get(4).equals("power")) {
                    int digits = p.get(5).equals("hourly") ? 10 : p.get(5).equals("daily") ? 8 : p.get(5).equals("monthly") ? 6 : 0;
                    return digits == 0 ? message(404, "Not found") : ok(store.power(deviceId, digits, query));
                }
                if (method.equals("GET") && n == 6 && p.get(3).equals("events") && p.get(4).equals("water")
                        && p.get(5).equals("dailyConsumption")) {
                    return ok(store.waterDailyConsumption(deviceId));
                }
            }
            if (n >= 2 && !p.get(1).equals("devices")) {
                String roomId = p.get(1);
                if (!org.equals(store.orgOfRoom(roomId))) {
                    return message(404, "Room not found");
                }
                if (method.equals("PUT") && n == 2) {
                    return updateRoom(roomId, in);
                }
                if (method.equals("GET") && n == 4 && p.get(2).equals("devices") && p.get(3).equals("events")) {
                    return ok(store.latestStates(roomId));
                }
            }
        }
        if (n >= 1 && p.get(0).equals("modes")) {
            if (method.equals("POST") && n == 1) {
                return addMode(org, in);
            }
            if (method.equals("POST") && is(p, "modes", "settings")) {
                return addSetting(org, in);
            }
            if (method.equals("DELETE") && n == 2) {
                JsonObject mode = store.modes.get(p.get(1));
                if (mode == null || !org.equals(Store.str(mode, "organizationId"))) {
                    return message(404, "Mode not found");
                }
                store.modes.remove(p.get(1));
                return ok(mode);
            }
        }
        return message(404, "Not found");
    }

    private Answer signUp(JsonObject in) {
        String org = Store.str(in, "_id");
        JsonObject user = in.has("user") && in.get("user").isJsonObject() ? in.getAsJsonObject("user") : null;
        String userId = Store.str(user, "_id");
        String password = Store.str(user, "password");
        if (org == null || org.isEmpty() || userId == null || userId.isEmpty() || password == null || password.isEmpty()) {
            return signUpError(400, "Organization, user name and password are required");
        }
        if (store.orgs.containsKey(org)) {
            return signUpError(409, "Organization already exists");
        }
        if (store.users.containsKey(userId)) {
            return signUpError(409, "User already exists");
        }
        JsonObject organization = new JsonObject();
        organization.addProperty("_id", org);
        organization.addProperty("name", Store.str(in, "name") != null ? Store.str(in, "name") : org);
        organization.addProperty("description", Store.str(in, "description") != null ? Store.str(in, "description") : "");
        organization.addProperty("schema", "Organization");
        organization.addProperty("created", Store.now());
        store.orgs.put(org, organization);
        return ok(newUser(org, user));
    }

    /** Keeps the user and answers it without its password. */
    private JsonObject newUser(String org, JsonObject in) {
        JsonObject user = in.deepCopy();
        user.addProperty("organizationId", org);
        user.addProperty("schema", "User");
        user.addProperty("created", Store.now());
        store.users.put(Store.str(in, "_id"), user);
        JsonObject answer = user.deepCopy();
        answer.remove("password");
        return answer;
    }

    private Answer login(JsonObject in) {
        JsonObject user = store.users.get(String.valueOf(Store.str(in, "_id")));
        String password = Store.str(in, "password");
        if (user == null || password == null || !password.equals(Store.str(user, "password"))) {
            return message(401, "Invalid user name or password");
        }
        String token = UUID.randomUUID().toString();
        store.tokens.put(token, Store.str(user, "_id"));
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        return ok(answer);
    }

    private Answer addUser(String org, JsonObject in) {
        String userId = Store.str(in, "_id");
        String password = Store.str(in, "password");
        if (userId == null || userId.isEmpty() || password == null || password.isEmpty()) {
            return message(400, "User name and password are required");
        }
        if (store.users.containsKey(userId)) {
            return message(409, "User already exists");
        }
        return ok(newUser(org, in));
    }

    private Answer changePassword(String org, String userId, JsonObject in) {
        JsonObject user = store.users.get(userId);
        if (user == null || !org.equals(Store.str(user, "organizationId"))) {
            return message(404, "User not found");
        }
        String password = Store.str(in, "password");
        if (password == null || password.isEmpty()) {
            return message(400, "Password is required");
        }
        user.addProperty("password", password);
        JsonObject answer = user.deepCopy();
        answer.remove("password");
        return ok(answer);
    }

    private Answer addRoom(String org, JsonObject in) {
        String id = Store.str(in, "_id");
        if (id == null || id.isEmpty()) {
            return message(400, "Room id is required");
        }
        String roomId = org + "_" + id;
        if (store.rooms.containsKey(roomId)) {
            return message(409, "Room already exists");
        }
        JsonObject room = new JsonObject();
        room.addProperty("_id", roomId);
        room.addProperty("name", Store.str(in, "name") != null ? Store.str(in, "name") : id);
        room.addProperty("type", Store.str(in, "type") != null ? Store.str(in, "type") : "");
        room.addProperty("description", Store.str(in, "description") != null ? Store.str(in, "description") : "");
        room.addProperty("organizationId", org);
        room.addProperty("schema", "Room");
        room.addProperty("created", Store.now());
        store.rooms.put(roomId, room);
        return ok(store.room(roomId));
    }

    private Answer updateRoom(String roomId, JsonObject in) {
        JsonObject room = store.rooms.get(roomId);
        for (String key : new String[]{"name", "type", "description"}) {
            if (Store.str(in, key) != null) {
                room.addProperty(key, Store.str(in, key));
            }
        }
        return ok(store.room(roomId));
    }

    /** A hub registers a device: {_id, roomId, type, name, hubId, description, metadata}. */
    private Answer addDevice(String org, JsonObject in) {
        String id = Store.str(in, "_id");
        String roomId = Store.str(in, "roomId");
        String type = Store.str(in, "type");
        if (id == null || id.isEmpty() || type == null || type.isEmpty()) {
            return message(400, "Device id and type are required");
        }
        if (roomId == null || !org.equals(store.orgOfRoom(roomId))) {
            return message(404, "Room not found");
        }
        String deviceId = id.startsWith(roomId + "_") ? id : roomId + "_" + id;
        if (store.devices.containsKey(deviceId)) {
            return message(409, "Device already exists");
        }
        JsonObject device = new JsonObject();
        device.addProperty("_id", deviceId);
        device.addProperty("roomId", roomId);
        if (Store.str(in, "hubId") != null) {
            device.addProperty("hubId", Store.str(in, "hubId"));
        }
        device.addProperty("type", type);
        device.addProperty("name", Store.str(in, "name") != null ? Store.str(in, "name") : id);
        device.addProperty("description", Store.str(in, "description") != null ? Store.str(in, "description") : "");
        if (in.has("metadata") && in.get("metadata").isJsonObject()) {
            device.add("metadata", in.getAsJsonObject("metadata").deepCopy());
        }
        device.addProperty("schema", "Device");
        device.addProperty("created", Store.now());
        store.devices.put(deviceId, device);
        return ok(device.deepCopy());
    }

    /** {name, description} and/or {metadata: {...}}, metadata merged into the device's. */
    private Answer updateDevice(String deviceId, JsonObject in) {
        JsonObject device = store.devices.get(deviceId);
        for (String key : new String[]{"name", "description"}) {
            if (Store.str(in, key) != null) {
                device.addProperty(key, Store.str(in, key));
            }
        }
        if (in.has("metadata") && in.get("metadata").isJsonObject()) {
            if (!device.has("metadata") || !device.get("metadata").isJsonObject()) {
                device.add("metadata", new JsonObject());
            }
            for (Map.Entry<String, JsonElement> entry : in.getAsJsonObject("metadata").entrySet()) {
                device.getAsJsonObject("metadata").add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return ok(device.deepCopy());
    }

    /** {criteria: Higher|Lower, value, deviceId}; a new alert replaces the device's one of that criteria. */
    private Answer addAlert(String org, JsonObject in) {
        String deviceId = Store.str(in, "deviceId");
        String criteria = Store.str(in, "criteria");
        Double value = Store.num(in.get("value"));
        if (deviceId == null || !org.equals(store.orgOfDevice(deviceId))) {
            return message(404, "Device not found");
        }
        if (!"Higher".equals(criteria) && !"Lower".equals(criteria) || value == null) {
            return message(400, "criteria (Higher or Lower) and value are required");
        }
        List<JsonObject> deviceAlerts = store.alerts.computeIfAbsent(deviceId, k -> new ArrayList<>());
        deviceAlerts.removeIf(alert -> criteria.equals(Store.str(alert, "criteria")));
        JsonObject alert = new JsonObject();
        alert.addProperty("_id", deviceId + "_alert" + (++store.lastId));
        alert.addProperty("deviceId", deviceId);
        alert.addProperty("criteria", criteria);
        alert.add("value", in.get("value").deepCopy());
        alert.addProperty("created", Store.now());
        deviceAlerts.add(alert);
        return ok(alert.deepCopy());
    }

    /** Removes the device's alert of that criteria; answers it. */
    private Answer deleteAlert(String org, String deviceId, String criteria) {
        List<JsonObject> deviceAlerts = org.equals(store.orgOfDevice(deviceId)) ? store.alerts.get(deviceId) : null;
        JsonObject alert = deviceAlerts == null ? null : deviceAlerts.stream()
                .filter(a -> Objects.equals(criteria, Store.str(a, "criteria"))).findFirst().orElse(null);
        if (alert == null) {
            return message(404, "Alert not found");
        }
        deviceAlerts.remove(alert);
        return ok(alert);
    }

    private Answer addMode(String org, JsonObject in) {
        String id = Store.str(in, "_id");
        if (id == null || id.isEmpty()) {
            return message(400, "Mode id is required");
        }
        String modeId = org + "_" + id;
        if (store.modes.containsKey(modeId)) {
            return message(409, "Mode already exists");
        }
        JsonObject mode = new JsonObject();
        mode.addProperty("_id", modeId);
        mode.addProperty("name", Store.str(in, "name") != null ? Store.str(in, "name") : id);
        mode.addProperty("organizationId", org);
        mode.addProperty("schema", "Mode");
        mode.addProperty("created", Store.now());
        mode.add("settings", new JsonArray());
        store.modes.put(modeId, mode);
        return ok(mode.deepCopy());
    }

    /** {modeId, deviceId, hubId, value}: the device's setting in the mode (replacing an earlier one); answers the organization. */
    private Answer addSetting(String org, JsonObject in) {
        String modeId = Store.str(in, "modeId");
        String deviceId = Store.str(in, "deviceId");
        JsonObject mode = modeId == null ? null : store.modes.get(modeId);
        if (mode == null || !org.equals(Store.str(mode, "organizationId"))) {
            return message(404, "Mode not found");
        }
        if (deviceId == null || !org.equals(store.orgOfDevice(deviceId))) {
            return message(404, "Device not found");
        }
        String hubId = Store.str(in, "hubId") != null ? Store.str(in, "hubId") : Store.str(store.devices.get(deviceId), "hubId");
        Double value = Store.num(in.get("value"));
        JsonArray settings = mode.getAsJsonArray("settings");
        for (Iterator<JsonElement> it = settings.iterator(); it.hasNext(); ) {
            if (deviceId.equals(Store.str(it.next().getAsJsonObject(), "deviceId"))) {
                it.remove();
            }
        }
        JsonObject setting = new JsonObject();
        setting.addProperty("_id", modeId + "_setting" + (++store.lastId));
        setting.addProperty("modeId", modeId);
        setting.addProperty("deviceId", deviceId);
        setting.addProperty("hubId", hubId != null ? hubId : "");
        setting.addProperty("value", value == null ? 0 : value.intValue());
        settings.add(setting);
        return ok(store.organization(org));
    }

    /** Sends each setting of the mode to its hub as a command; answers the settings. */
    private Answer activate(String modeId, List<String[]> commands) {
        JsonObject mode = store.modes.get(modeId);
        if (mode == null) {
            return message(404, "Mode not found");
        }
        JsonArray settings = mode.getAsJsonArray("settings");
        for (JsonElement element : settings) {
            JsonObject setting = element.getAsJsonObject();
            String deviceId = Store.str(setting, "deviceId");
            JsonObject command = new JsonObject();
            command.addProperty("hubId", Store.str(setting, "hubId"));
            command.addProperty("deviceId", deviceId);
            if (store.devices.containsKey(deviceId)) {
                command.addProperty("name", Store.str(store.devices.get(deviceId), "name"));
            }
            command.add("value", setting.get("value").deepCopy());
            command.addProperty("createdBy", modeId);
            commands.add(new String[]{"iot-2/type/Hub/id/" + Store.str(setting, "hubId") + "/cmd/Events/fmt/json", command.toString()});
        }
        return ok(settings.deepCopy());
    }

    // ---- MQTT events ----

    /** Records a device event (of the device its deviceId names, else the topic's id). */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            JsonElement parsed = JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                return;
            }
            JsonObject event = parsed.getAsJsonObject();
            if (Store.str(event, "deviceId") == null) {
                event.addProperty("deviceId", topic.split("/")[4]);
            }
            if (!event.has("created") || event.get("created").isJsonNull()) {
                event.addProperty("created", Store.now());
            }
            String deviceId = Store.str(event, "deviceId");
            List<String[]> pushes = new ArrayList<>();
            synchronized (store) {
                store.events.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(event);
                Double level = Store.num(event.get("value"));
                String org = store.orgOfDevice(deviceId);
                if ("WaterLevel".equals(Store.str(event, "type")) && level != null && org != null) {
                    for (JsonObject alert : store.alerts.getOrDefault(deviceId, new ArrayList<>())) {
                        Double bound = Store.num(alert.get("value"));
                        String criteria = Store.str(alert, "criteria");
                        if (bound != null && ("Higher".equals(criteria) && level > bound || "Lower".equals(criteria) && level < bound)) {
                            String text = "Water level of " + Store.str(store.devices.get(deviceId), "name")
                                    + " is " + event.get("value").getAsString() + "%";
                            for (JsonObject user : store.users.values()) {
                                if (org.equals(Store.str(user, "organizationId"))) {
                                    pushes.add(new String[]{Store.str(user, "_id"), text});
                                }
                            }
                            break;
                        }
                    }
                }
            }
            @SuppressWarnings("unchecked")
            BiConsumer<String, String> push = (BiConsumer<String, String>) System.getProperties().get(PUSH_KEY);
            for (String[] p : pushes) {
                if (push != null) {
                    push.accept(p[0], p[1]);
                }
            }
        } catch (RuntimeException e) {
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
