/*
 * Holds channel and AUX bus names from two sources, live connection snapshots passed to acceptLive
 * and a saved catalog passed to acceptSaved, and answers name lookups. While connected, live names
 * come first, then saved names, then generated labels such as "Input 5" or "AUX 3". Live names are
 * cleared when a snapshot reports a disconnect and are rescanned at most every 1.5 s. Saved names
 * are replaced all at once, and only when a catalog yields both input and AUX names. statusText
 * and source summarise this state for display.
 */
package org.symedex.mixercontrol;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class MixerNameStore {

    /**
     * Saved names, keyed by channel key prefix such as "i.0." and by AUX bus id 1..10.
     */
    private final Map<String, String> inputs = new LinkedHashMap<>();
    private final Map<Integer, String> aux = new LinkedHashMap<>();

    /**
     * Names from the current connection; lookups use them only while connected is true.
     */
    private final Map<String, String> liveInputs = new LinkedHashMap<>();
    private final Map<Integer, String> liveAux = new LinkedHashMap<>();

    private boolean connected = false;
    /**
     * elapsedRealtime in milliseconds of the last accepted live scan, used to throttle rescans.
     */
    private long lastLiveScan = 0;
    private String syncedAt = "Not synced";
    private String error = "";

    void acceptLive(JSONObject json) {
        // A null snapshot counts as a disconnect. Live names are cleared only on the change from
        // connected to disconnected, so repeated disconnected snapshots do no work.
        if (json == null || !json.optBoolean("connected")) {
            if (connected) {
                connected = false;
                liveInputs.clear();
                liveAux.clear();
            }

            return;
        }

        // Rescan live names at most every 1.5 seconds while connected.
        long now = SystemClock.elapsedRealtime();
        if (connected && now - lastLiveScan < 1500) return;

        // Live entries are only added or overwritten here, never removed, so a name that
        // disappears from the snapshot keeps its old value until the next disconnect.
        lastLiveScan = now;
        connected = true;

        JSONArray channels = json.optJSONArray("channels");
        if (channels != null) {
            for (int index = 0; index < channels.length(); index++) {
                JSONObject channel = channels.optJSONObject(index);
                if (channel == null) continue;

                String key = channel.optString("key");
                // Takes the leading type letter, 1 to 3 digits and both dots from the key; for
                // example, "i.4.mix" gives "i.4.". Keys without this prefix are skipped.
                Matcher matcher = Pattern.compile("^([ilpfsav]\\.[0-9]{1,3}\\.)").matcher(key);
                if (!matcher.find()) continue;

                String name = channel.optString("name", "").trim();
                if (!name.isEmpty()) liveInputs.put(matcher.group(1), name);
            }
        }

        JSONArray buses = json.optJSONArray("buses");
        if (buses != null) {
            for (int index = 0; index < buses.length(); index++) {
                JSONObject bus = buses.optJSONObject(index);
                if (bus == null) continue;

                int bus_id = bus.optInt("id", -1);
                String name = bus.optString("name", "").trim();
                // Bus ids outside 1..10, including the default -1 for a missing id, are ignored,
                // as are blank names.
                if (bus_id >= 1 && bus_id <= 10 && !name.isEmpty()) liveAux.put(bus_id, name);
            }
        }
    }

    /**
     * Returns true only when the saved names were replaced. The names are read from a "catalog"
     * object nested inside the top-level "catalog" object, and both its channel and bus arrays
     * must be non-empty.
     */
    boolean acceptSaved(JSONObject json) {
        JSONObject settings = json == null ? null : json.optJSONObject("catalog");
        JSONObject catalog = settings == null ? null : settings.optJSONObject("catalog");
        if (catalog == null) return false;

        JSONArray channels = catalog.optJSONArray("channels");
        JSONArray buses = catalog.optJSONArray("buses");
        if (channels == null || buses == null || channels.length() == 0 || buses.length() == 0) return false;

        Map<String, String> savedInputs = new LinkedHashMap<>();
        Map<Integer, String> savedAux = new LinkedHashMap<>();

        for (int index = 0; index < channels.length(); index++) {
            JSONObject channel = channels.optJSONObject(index);
            if (channel == null) continue;

            String key = channel.optString("key");
            String name = channel.optString("name", "").trim();
            // Unlike the live path, which uses a key prefix, the whole key must match the pattern
            // here; "i.4.mix" is rejected.
            if (key.matches("[ilpfsav]\\.[0-9]{1,3}\\.") && !name.isEmpty()) savedInputs.put(key, name);
        }

        for (int index = 0; index < buses.length(); index++) {
            JSONObject bus = buses.optJSONObject(index);
            if (bus == null) continue;

            int bus_id = bus.optInt("id", -1);
            String name = bus.optString("name", "").trim();
            if (bus_id >= 1 && bus_id <= 10 && !name.isEmpty()) savedAux.put(bus_id, name);
        }

        // Only replace the saved names when both inputs and AUX names are present.
        if (savedInputs.isEmpty() || savedAux.isEmpty()) return false;

        inputs.clear();
        inputs.putAll(savedInputs);
        aux.clear();
        aux.putAll(savedAux);
        // Prefers the outer object's updated_at, then the inner catalog's scanned_at, then a
        // placeholder text.
        syncedAt = settings.optString("updated_at", catalog.optString("scanned_at", "Time unavailable"));
        error = "";
        return true;
    }

    void noteError(String value) {
        error = value;
    }

    String error() {
        return error;
    }

    String syncedAt() {
        return syncedAt;
    }

    int savedChannelCount() {
        return inputs.size();
    }

    int savedAuxCount() {
        return aux.size();
    }

    boolean hasSavedNames() {
        return !inputs.isEmpty() && !aux.isEmpty();
    }

    String source() {
        if (connected) return "Live Soundcraft names";
        return hasSavedNames() ? "Last verified Supabase sync" : "No names synced yet";
    }

    /**
     * Empty strings count as missing at each step; for example, with no live or saved name, bus 3
     * becomes "AUX 3".
     */
    String auxName(int id) {
        String value = connected ? liveAux.get(id) : null;
        if (value == null || value.isEmpty()) value = aux.get(id);
        return value == null || value.isEmpty() ? "AUX " + id : value;
    }

    String channelName(String key) {
        String value = connected ? liveInputs.get(key) : null;
        if (value == null || value.isEmpty()) value = inputs.get(key);
        if (value != null && !value.isEmpty()) return value;

        // Falls back to the second key segment plus one, so "i.4." gives "Input 5"; a non-numeric
        // segment returns the key as it is.
        String[] parts = key.split("\\.");
        if (parts.length >= 2) {
            try {
                return "Input " + (Integer.parseInt(parts[1]) + 1);
            } catch (Exception ignored) {
                return key;
            }
        }

        return key;
    }

    /**
     * Always starts with "i.0." through "i.23." in numeric order, then adds any other saved or
     * live keys. The extra keys are sorted as strings, so "i.100." comes before "i.24.", and
     * "l.0." follows both.
     */
    ArrayList<String> inputKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (int index = 0; index < 24; index++) keys.add("i." + index + ".");

        ArrayList<String> extra = new ArrayList<>();
        for (String key : inputs.keySet()) {
            if (!keys.contains(key)) extra.add(key);
        }

        for (String key : liveInputs.keySet()) {
            if (!keys.contains(key) && !extra.contains(key)) extra.add(key);
        }

        Collections.sort(extra);
        keys.addAll(extra);
        return new ArrayList<>(keys);
    }

    String friendlyID(String id) {
        // Maps the type letter and the one-based number to a label; "a", "v" and any other letter
        // fall to "Channel n", and a non-numeric number returns the id unchanged.
        String[] parts = id.split("\\.");
        if (parts.length < 2) return id;
        try {
            int channel = Integer.parseInt(parts[1]) + 1;
            switch (parts[0]) {
                case "i":
                    return "Input " + channel;
                case "l":
                    return "Line " + channel;
                case "p":
                    return "Player " + channel;
                case "f":
                    return "FX " + channel;
                case "s":
                    return "Subgroup " + channel;
                default:
                    return "Channel " + channel;
            }
        } catch (Exception ignored) {
            return id;
        }
    }

    /**
     * Combines the source, the last sync time and the saved counts on separate lines, adding the
     * last error on a final line only when one is set.
     */
    String statusText() {
        return source()
                + "\nLast sync: " + syncedAt
                + "\nSaved: " + savedChannelCount() + " input/channel names and "
                + savedAuxCount() + " AUX names"
                + (error.isEmpty() ? "" : "\n" + error);
    }
}
