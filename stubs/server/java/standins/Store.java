// Stand-in for the app's backend database, in memory; not the real service.
// Organizations, users with passwords, login tokens, rooms, devices, modes with settings, alerts
// and device events, kept as the JSON objects the API answers with. Callers lock the store.
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class Store {
    final Map<String, JsonObject> orgs = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();     // with password and organizationId
    final Map<String, String> tokens = new HashMap<>();              // token -> user id
    final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    final Map<String, JsonObject> devices = new LinkedHashMap<>();
    final Map<String, JsonObject> modes = new LinkedHashMap<>();     // each with its "settings" array
    final Map<String, List<JsonObject>> alerts = new HashMap<>();    // device id -> alerts
    final Map<String, List<JsonObject>> events = new HashMap<>();    // device id -> events, in arrival order
    int lastId;

    void clear() {
        orgs.clear();
        users.clear();
        tokens.clear();
        rooms.clear();
        devices.clear();
        modes.clear();
        alerts.clear();
        events.clear();
        lastId = 0;
    }

    /** Now as the number yyyyMMddHHmmss, the form of every "created". */
    static long now() {
        return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static Double num(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        try {
            return Double.parseDouble(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static long created(JsonObject event) {
        Double d = num(event.get("created"));
        return d == null ? 0 : d.longValue();
    }

    String orgOfRoom(String roomId) {
        JsonObject room = rooms.get(roomId);
        return room == null ? null : str(room, "organizationId");
    }

    String orgOfDevice(String deviceId) {
        JsonObject device = devices.get(deviceId);
        return device == null ? null : orgOfRoom(str(device, "roomId"));
    }

    /** The organization with its rooms (each with its devices) and its modes (each with settings). */
    JsonObject organization(String orgId) {
        JsonObject org = orgs.get(orgId).deepCopy();
        org.add("rooms", rooms(orgId));
        JsonArray modeArray = new JsonArray();
        for (JsonObject mode : modes.values()) {
            if (orgId.equals(str(mode, "organizationId"))) {
                modeArray.add(mode.deepCopy());
            }
        }
        org.add("modes", modeArray);
        return org;
    }

    JsonArray rooms(String orgId) {
        JsonArray roomArray = new JsonArray();
        for (JsonObject room : rooms.values()) {
            if (orgId.equals(str(room, "organizationId"))) {
                roomArray.add(room(str(room, "_id")));
            }
        }
        return roomArray;
    }

    JsonObject room(String roomId) {
        JsonObject room = rooms.get(roomId).deepCopy();
        JsonArray deviceArray = new JsonArray();
        for (JsonObject device : devices.values()) {
            if (roomId.equals(str(device, "roomId"))) {
                deviceArray.add(device.deepCopy());
            }
        }
        room.add("devices", deviceArray);
        return room;
    }

    /** The newest event with a number value (a state) of each device of the room. */
    JsonArray latestStates(String roomId) {
        JsonArray answer = new JsonArray();
        for (JsonObject device : devices.values()) {
            if (!roomId.equals(str(device, "roomId"))) {
                continue;
            }
            JsonObject latest = null;
            for (JsonObject event : events.getOrDefault(str(device, "_id"), new ArrayList<>())) {
                if (num(event.get("value")) != null && (latest == null || created(event) >= created(latest))) {
                    latest = event;
                }
            }
            if (latest != null) {
                answer.add(latest.deepCopy());
            }
        }
        return answer;
    }

    /**
     * A device's events: type=X, value=$gt:a,$lt:b (also $gte, $lte, $eq) on number values,
     * sorted by created (order=asc, else newest first), at most limit.
     */
    JsonArray events(String deviceId, Map<String, String> query) {
        List<JsonObject> list = new ArrayList<>();
        String type = query.get("type");
        String value = query.get("value");
        for (JsonObject event : events.getOrDefault(deviceId, new ArrayList<>())) {
            if (type != null && !type.equals(str(event, "type"))) {
                continue;
            }
            if (value != null && !valueMatches(num(event.get("value")), value)) {
                continue;
            }
            list.add(event);
        }
        Comparator<JsonObject> byCreated = Comparator.comparingLong(Store::created);
        if ("asc".equals(query.get("order"))) {
            list.sort(byCreated);
        } else {
            Collections.reverse(list);   // so that, within one second, the later event comes first
            list.sort(byCreated.reversed());
        }
        JsonArray answer = new JsonArray();
        int limit = limit(query);
        for (JsonObject event : list) {
            if (answer.size() == limit) {
                break;
            }
            answer.add(event.deepCopy());
        }
        return answer;
    }

    private static boolean valueMatches(Double v, String conditions) {
        if (v == null) {
            return false;
        }
        for (String condition : conditions.split(",")) {
            String[] parts = condition.trim().split(":", 2);
            Double bound = parts.length == 2 ? num(new JsonPrimitive(parts[1])) : null;
            if (bound == null) {
                return false;
            }
            switch (parts[0]) {
                case "$gt": if (!(v > bound)) return false; break;
                case "$gte": if (!(v >= bound)) return false; break;
                case "$lt": if (!(v < bound)) return false; break;
                case "$lte": if (!(v <= bound)) return false; break;
                case "$eq": if (!(v.doubleValue() == bound)) return false; break;
                default: return false;
            }
        }
        return true;
    }

    /** The leading digits of limit (Integer.MAX_VALUE when none). */
    static int limit(Map<String, String> query) {
        String limit = query.get("limit");
        String digits = limit == null ? "" : limit.replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(digits);
    }

    /**
     * Sums of energy1..3 and energyT (energyT being the sum of the three when an event lacks it)
     * per hour, day or month ("created" yyyyMMddHH, yyyyMMdd or yyyyMM), newest first; events
     * from startDate to endDate (yyyyMMdd, or yyyyMM for whole months; both included) only; at
     * most limit.
     */
    JsonArray power(String deviceId, int digits, Map<String, String> query) {
        long start = dayParam(query.get("startDate"), 0, "01");
        long end = dayParam(query.get("endDate"), Long.MAX_VALUE, "31");
        TreeMap<Long, double[]> sums = new TreeMap<>(Comparator.reverseOrder());
        for (JsonObject event : events.getOrDefault(deviceId, new ArrayList<>())) {
            JsonElement value = event.get("value");
            if (value == null || !value.isJsonObject()) {
                continue;
            }
            JsonObject v = value.getAsJsonObject();
            Double e1 = num(v.get("energy1")), e2 = num(v.get("energy2")), e3 = num(v.get("energy3")), eT = num(v.get("energyT"));
            if (e1 == null && e2 == null && e3 == null && eT == null) {
                continue;
            }
            String created = String.valueOf(created(event));
            if (created.length() < 14) {
                continue;
            }
            long day = Long.parseLong(created.substring(0, 8));
            if (day < start || day > end) {
                continue;
            }
            double[] sum = sums.computeIfAbsent(Long.parseLong(created.substring(0, digits)), k -> new double[4]);
            sum[0] += e1 == null ? 0 : e1;
            sum[1] += e2 == null ? 0 : e2;
            sum[2] += e3 == null ? 0 : e3;
            sum[3] += eT != null ? eT : (e1 == null ? 0 : e1) + (e2 == null ? 0 : e2) + (e3 == null ? 0 : e3);
        }
        JsonArray answer = new JsonArray();
        int limit = limit(query);
        for (Map.Entry<Long, double[]> entry : sums.entrySet()) {
            if (answer.size() == limit) {
                break;
            }
            JsonObject bucket = new JsonObject();
            bucket.addProperty("created", entry.getKey());
            bucket.addProperty("energy1", round(entry.getValue()[0]));
            bucket.addProperty("energy2", round(entry.getValue()[1]));
            bucket.addProperty("energy3", round(entry.getValue()[2]));
            bucket.addProperty("energyT", round(entry.getValue()[3]));
            answer.add(bucket);
        }
        return answer;
    }

    private static long dayParam(String value, long otherwise, String dayOfMonth) {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        digits = digits.length() == 6 ? digits + dayOfMonth : digits;
        return digits.length() >= 8 ? Long.parseLong(digits.substring(0, 8)) : otherwise;
    }

    /**
     * Per day (created yyyyMMdd), oldest first, from the tank's WaterLevel events (level in %):
     * consumption = the falls of the level that day, volume = the level at the day's last
     * reading, both in litres of the tank's capacity. The capacity is length x width x height
     * (cm) / 1000 from the device metadata when it has them, else 100 (then both are in %).
     */
    JsonArray waterDailyConsumption(String deviceId) {
        JsonObject metadata = devices.get(deviceId).has("metadata") && devices.get(deviceId).get("metadata").isJsonObject()
                ? devices.get(deviceId).getAsJsonObject("metadata") : new JsonObject();
        Double length = num(metadata.get("length")), width = num(metadata.get("width")), height = num(metadata.get("height"));
        double capacity = length != null && width != null && height != null ? length * width * height / 1000 : 100;

        List<JsonObject> levels = new ArrayList<>();
        for (JsonObject event : events.getOrDefault(deviceId, new ArrayList<>())) {
            if ("WaterLevel".equals(str(event, "type")) && num(event.get("value")) != null) {
                levels.add(event);
            }
        }
        levels.sort(Comparator.comparingLong(Store::created));

        TreeMap<Long, double[]> days = new TreeMap<>();   // day -> {consumption, volume}
        Double previous = null;
        for (JsonObject event : levels) {
            double level = num(event.get("value"));
            String created = String.valueOf(created(event));
            long day = Long.parseLong(created.length() >= 8 ? created.substring(0, 8) : created);
            double[] totals = days.computeIfAbsent(day, k -> new double[2]);
            if (previous != null && level < previous) {
                totals[0] += (previous - level) * capacity / 100;
            }
            totals[1] = level * capacity / 100;
            previous = level;
        }
        JsonArray answer = new JsonArray();
        for (Map.Entry<Long, double[]> entry : days.entrySet()) {
            JsonObject day = new JsonObject();
            day.addProperty("created", entry.getKey());
            day.addProperty("consumption", round(entry.getValue()[0]));
            day.addProperty("volume", round(entry.getValue()[1]));
            answer.add(day);
        }
        return answer;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
