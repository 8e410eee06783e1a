package com.valrorio.meridian.tags;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.util.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores information about a Tag.
 */
public class TagBeacon implements Serializable {
    /**
     * All fields except mac are filled or overwritten by the parse methods, so an instance read
     * from a stream can change after it is handed out.
     */
    private static final MeridianLogger LOG = MeridianLogger.forTag("TagBeacon").andFeature(MeridianLogger.Feature.TAGS);

    /**
     * The only identity of a beacon: equals and hashCode use mac alone, which is how TagStream
     * finds the stored instance for an update or delete.
     */
    private final String mac;

    private String name;
    private String imageURL;
    private String locationId;
    private String externalId;
    private String mapId;

    private String mapName;
    private String groupName;
    private List<String> labelIds;
    private List<String> labels;

    private double locationX;
    private double locationY;
    private boolean controlTag;

    private double timestamp;
    private double confidence;

    // region Constructors
    private TagBeacon(String mac) {
        this.mac = mac;
    }
    // endregion

    // region Parsing
    private void parseLocation(JSONObject jsonObject) {
        // Location is read only from calculations.default.location. A missing level leaves every
        // location field as it was. A JSONException is logged and swallowed, so fields assigned
        // before the failure stay changed.
        if (jsonObject.optJSONObject("calculations") != null) {
            try {
                JSONObject calculations = jsonObject.getJSONObject("calculations");

                if (calculations.optJSONObject("default") != null) {
                    JSONObject locationData = calculations.getJSONObject("default");

                    if (locationData.optJSONObject("location") != null) {
                        JSONObject location = locationData.getJSONObject("location");
                        // getString throws when map_id is absent. An empty value becomes null so
                        // getLocation reports no location.
                        mapId = location.getString("map_id");
                        if (Strings.isNullOrEmpty(mapId)) {
                            mapId = null;
                        }
                        locationId = location.getString("location_id");
                        if (Strings.isNullOrEmpty(locationId)) {
                            locationId = null;
                        }

                        // optDouble yields NaN when x or y is absent, so a location can carry NaN
                        // coordinates.
                        locationX = location.optDouble("x");
                        locationY = location.optDouble("y");
                        // Confidence and timestamp come from the "default" object, not from
                        // "location".
                        confidence = locationData.optDouble("confidence");
                        timestamp = locationData.optDouble("timestamp");
                    }
                }
            }
            catch (JSONException e) {
                LOG.e("Error parsing location", e);
            }
        }
    }

    /**
     * Editor fields may arrive nested under editor_data or flat at the top level; both go through
     * here. optString gives "" rather than null for a missing name, image_url or external_id.
     */
    private void parseEditorData(JSONObject jsonObject) throws JSONException {
        name = jsonObject.optString("name");
        imageURL = jsonObject.optString("image_url");
        externalId = jsonObject.optString("external_id");

        // An explicit is_control_tag wins. Otherwise any numeric control_x or control_y marks a
        // control tag. If none of these keys is present, controlTag keeps its previous value.
        if (jsonObject.has("is_control_tag")) {
            controlTag = jsonObject.getBoolean("is_control_tag");
        }
        else if ((jsonObject.has("control_x") && !Double.isNaN(jsonObject.optDouble("control_x"))) ||
                (jsonObject.has("control_y") && !Double.isNaN(jsonObject.optDouble("control_y")))) {
            controlTag = true;
        }

        // Labels are rebuilt on every call, so an update replaces the old labels instead of
        // appending to them.
        labels = new ArrayList<>();
        labelIds = new ArrayList<>();

        if (jsonObject.has("tags")) {
            JSONArray tags = jsonObject.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                // Entries lacking either name or id are skipped, which keeps labels and labelIds
                // the same length and index-aligned.
                if (tag.has("name") && tag.has("id")) {
                    labels.add(tag.getString("name"));
                    labelIds.add(tag.getString("id"));
                }
            }
        }
    }

    private void parseMapData(JSONObject jsonObject) {
        mapName = jsonObject.optString("name");
        groupName = jsonObject.optString("group_name");
    }

    /**
     * Returns null when there is no mac. A JSONException from the editor fields propagates to the
     * caller, while location errors are only logged. Map data is optional.
     */
    public static TagBeacon fromJSON(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.has("mac")) {
            return null;
        }

        TagBeacon tag = new TagBeacon(jsonObject.getString("mac"));

        if (jsonObject.optJSONObject("editor_data") != null) {
            tag.parseEditorData(jsonObject.getJSONObject("editor_data"));
        } else {
            tag.parseEditorData(jsonObject);
        }

        tag.parseLocation(jsonObject);

        if (jsonObject.optJSONObject("map") != null) {
            tag.parseMapData(jsonObject.getJSONObject("map"));
        }

        return tag;
    }

    /**
     * Returns null for a missing or empty mac, or when editor_data fails to parse. Never throws
     * JSONException, and fills fields only when editor_data is present.
     */
    public static TagBeacon fromUpdateJSON(JSONObject jsonObject) {
        String mac = jsonObject.optString("mac");
        if (Strings.isNullOrEmpty(mac)) {
            return null;
        }

        TagBeacon tag = new TagBeacon(mac);
        return tag.updateFrom(jsonObject);
    }

    /**
     * Mac is compared ignoring case, and a missing mac ("" from optString) also throws. Without
     * editor_data nothing changes, not even the location. On a parse error this returns null and
     * the beacon may be partly updated.
     */
    TagBeacon updateFrom(JSONObject jsonObject) {
        String mac = jsonObject.optString("mac");
        if (!mac.equalsIgnoreCase(this.mac)) {
            throw new IllegalArgumentException("MAC address must be the same when updating.");
        }

        if (jsonObject.optJSONObject("editor_data") != null) {
            try {
                parseEditorData(jsonObject.getJSONObject("editor_data"));
                parseLocation(jsonObject);
            }
            catch (JSONException e) {
                LOG.e("Error parsing editor data", e);
                return null;
            }
        }

        return this;
    }
    // endregion

    // region Overrides
    @Override
    public boolean equals(Object other) {
        // Mac comparison here is exact, so case matters.
        return other instanceof TagBeacon && ((TagBeacon)other).getMac().equals(this.mac);
    }

    @Override
    public int hashCode () {
        return this.mac.hashCode();
    }

    @Override
    public String toString() {
        return "TagBeacon{" +
                "mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", imageURL='" + imageURL + '\'' +
                ", locationId='" + locationId + '\'' +
                ", externalId='" + externalId + '\'' +
                ", mapId='" + mapId + '\'' +
                ", labels=" + labels +
                ", x=" + locationX +
                ", y=" + locationY +
                ", isControlTag=" + controlTag +
                ", timestamp=" + timestamp +
                ", confidence=" + confidence +
                '}';
    }
    // endregion

    /**
     * Get the external identifier of this tag, useful when interfacing with another system.
     *
     * @return the external identifier of this tag.
     */
    public String getExternalId() {
        return externalId;
    }

    /**
     * Get the group name of the map this tags location resides on.
     *
     * @return the group name.
     */
    public String getGroupName() { return groupName; }

    /**
     * Get the image URL of this tag.
     *
     * @return the image URL.
     */
    public String getImageURL() {
        return imageURL;
    }

    /**
     * Get the label IDs assigned this tag.
     *
     * @return a List of label ids.
     */
    public List<String> getLabelIDs() {
        return labelIds;
    }

    /**
     * Get the label titles assigned to this tag.
     *
     * @return a List of label titles.
     */
    public List<String> getLabels() {
        return labels;
    }

    /**
     * Get the current location as a {@link MeridianLocation}.
     *
     * @return the current MeridianLocation for this tag.
     */
    public MeridianLocation getLocation() {
        if (mapId == null) {
            return null;
        }

        // Builds a new MeridianLocation on each call, so callers never share one.
        MeridianLocation ml = new MeridianLocation();
        ml.setMap(EditorKey.forMap(mapId, locationId));
        ml.setPoint(new PointF((float)locationX, (float)locationY));
        ml.setAccuracy(confidence);
        // Timestamp is in seconds and is scaled to milliseconds. For example, timestamp 1000.5
        // gives 1,000,500 ms; at a current time of 1,000,900 ms the age is 400 ms. A NaN timestamp
        // casts to 0.
        ml.setAgeMillis((long) ((System.currentTimeMillis() - (timestamp * 1000))));
        return ml;
    }

    /**
     * Gets the mac address of this TagBeacon.
     *
     * @return mac address.
     */
    public String getMac() {
        return mac;
    }

    /**
     * Gets the mapId of the map this TagBeacon is currently on.
     *
     * @return map id
     */
    public String getMapId() {
        return mapId;
    }

    /**
     * Gets the map name of the map this TagBeacon is currently on.
     *
     * @return map name
     */
    public String getMapName() {
        return mapName;
    }

    /**
     * The name of this Tag.
     *
     * @return the name of this Tag.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the title string with fallback to last 4 of MAC if no name is available.
     *
     * @return a title string
     */
    public String getTitle() {
        // Example: with an empty name and mac "AA:BB:CC:DD:EE:FF" the title is "E:FF". With a mac
        // shorter than 4 characters, name is returned as is, even if null or empty.
        return (Strings.isNullOrEmpty(name) && mac.length() >= 4) ? mac.substring(mac.length() - 4) : name;
    }

    /**
     * Returns whether this is a control tag.
     *
     * @return if this is a control tag.
     */
    public boolean isControlTag() {
        return controlTag;
    }

    public void setName(String name) {
        this.name = name;
    }
}
