/*
 * Holds one single-sign-on configuration (identity endpoints, client id, domain and a timestamp),
 * which is built from JSON and written back to it. fromJson reads each string key only when it is
 * present and non-empty, so absent or empty keys leave the field null. toJson writes back only
 * non-empty fields, with the same key names except that the client id is always written as
 * client_id. Equality and hash code depend on the id alone, so two configs with the same id but
 * different endpoints count as equal in sets and maps. Instances come only from fromJson or
 * fromJsonChecked because the constructor is private. Setters allow later changes to every field
 * but the timestamp.
 */
package com.valrorio.appviewer.models;

import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.util.Strings;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An SSO Config object.
 */
public class SsoConfig {
    private static final MeridianLogger LOG = MeridianLogger.forTag("SsoConfig");

    private String id;
    private String authEndpoint;
    private String tokenEndpoint;
    private String userInfoEndpoint;
    private String clientId;
    private String publicKeyEndpoint;
    private String domain;
    /**
     * Set on every parse, from the timestamp key in epoch milliseconds or from the parse time when
     * the key is absent. It has neither a setter nor a getter and is not part of toString.
     */
    private Date timestamp;

    private SsoConfig() {
    }

    /**
     * Generate SsoConfig model object from json.
     *
     * @param json JSONObject representing an SSO config object.
     * @return The resulting {@link SsoConfig} object.
     * @throws JSONException Thrown by {@link JSONObject}
     * @see SsoConfig
     */
    public static SsoConfig fromJson(JSONObject json) throws JSONException {
        final SsoConfig ssoConfig = new SsoConfig();
        // The id is read whenever the key exists, even if its value is empty. The other string
        // keys below are skipped when optString yields an empty string, which org.json also
        // returns for an absent key.
        if (json.has("id")) {
            ssoConfig.setId(json.getString("id"));
        }
        if (!Strings.isNullOrEmpty(json.optString("auth_endpoint"))) {
            ssoConfig.setAuthEndpoint(json.getString("auth_endpoint"));
        }
        if (!Strings.isNullOrEmpty(json.optString("token_endpoint"))) {
            ssoConfig.setTokenEndpoint(json.getString("token_endpoint"));
        }
        if (!Strings.isNullOrEmpty(json.optString("user_endpoint"))) {
            ssoConfig.setUserInfoEndpoint(json.getString("user_endpoint"));
        }
        // mobile_client_id takes priority, and client_id is used only when it is absent or empty.
        // For example {"mobile_client_id":"m","client_id":"c"} gives clientId "m", and toJson
        // later writes it under client_id, so a round trip drops the mobile_client_id key.
        if (!Strings.isNullOrEmpty(json.optString("mobile_client_id"))) {
            ssoConfig.setClientId(json.getString("mobile_client_id"));
        } else if (!Strings.isNullOrEmpty(json.optString("client_id"))) {
            ssoConfig.setClientId(json.getString("client_id"));
        }

        if (!Strings.isNullOrEmpty(json.optString("public_key_url"))) {
            ssoConfig.setPublicKeyEndpoint(json.getString("public_key_url"));
        }
        // A missing timestamp is stamped with the current time. A present one must convert to a
        // long or getLong throws JSONException; for example 1000 becomes one second after the
        // epoch.
        if (!json.has("timestamp")) {
            ssoConfig.timestamp = new Date();
        } else {
            ssoConfig.timestamp = new Date((json.getLong("timestamp")));
        }
        if (!Strings.isNullOrEmpty(json.optString("domain"))) {
            ssoConfig.setDomain(json.getString("domain"));
        }
        return ssoConfig;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDomain() {
        return domain;
    }

    public String getId() {
        return id;
    }

    public String getPublicKeyEndpoint() {
        return publicKeyEndpoint;
    }

    @Override
    public boolean equals(Object ssoConfig) {
        // This also rejects null, since instanceof is false for null. Two configs whose ids are
        // both null are equal.
        if (!(ssoConfig instanceof SsoConfig)) return false;
        return Objects.equals(getId(), ((SsoConfig) ssoConfig).getId());
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getUserInfoEndpoint() {
        return userInfoEndpoint;
    }

    /**
     * Returns the JSON representation of this {@link SsoConfig}.
     *
     * @return The JSON object.
     */
    public JSONObject toJson() {
        final JSONObject jo = new JSONObject();
        try {
            // Null and empty fields are left out, mirroring fromJson, which skips empty values on
            // the way in.
            if (!Strings.isNullOrEmpty(id)) {
                jo.put("id", id);
            }
            if (!Strings.isNullOrEmpty(authEndpoint)) {
                jo.put("auth_endpoint", authEndpoint);
            }
            if (!Strings.isNullOrEmpty(tokenEndpoint)) {
                jo.put("token_endpoint", tokenEndpoint);
            }
            if (!Strings.isNullOrEmpty(userInfoEndpoint)) {
                jo.put("user_endpoint", userInfoEndpoint);
            }
            if (!Strings.isNullOrEmpty(clientId)) {
                jo.put("client_id", clientId);
            }
            if (!Strings.isNullOrEmpty(publicKeyEndpoint)) {
                jo.put("public_key_url", publicKeyEndpoint);
            }
            if (timestamp != null) {
                // Stored as epoch milliseconds, the same form fromJson reads back with getLong.
                jo.put("timestamp", timestamp.getTime());
            }
            if (!Strings.isNullOrEmpty(domain)) {
                jo.put("domain", domain);
            }
        } catch (JSONException ex) {
            // Wraps the checked exception in an unchecked one, so callers of toJson need no try
            // block.
            throw new IllegalStateException("JSONException thrown in SSO serialize, ex");
        }
        return jo;
    }

    @Override
    public int hashCode() {
        // Matches equals because only the id counts; a null id hashes to 0.
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "SsoConfig {" +
                "id='" + id + '\'' +
                ", authEndpoint='" + authEndpoint + '\'' +
                ", tokenEndpoint='" + tokenEndpoint + '\'' +
                ", userInfoEndpoint='" + userInfoEndpoint + '\'' +
                ", clientId='" + clientId + '\'' +
                ", publicKeyEndpoint='" + publicKeyEndpoint + '\'' +
                ", domain='" + domain + '\'' +
                '}';
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPublicKeyEndpoint(String publicKeyEndpoint) {
        this.publicKeyEndpoint = publicKeyEndpoint;
    }

    public void setTokenEndpoint(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    public void setUserInfoEndpoint(String userInfoEndpoint) {
        this.userInfoEndpoint = userInfoEndpoint;
    }

    public static SsoConfig fromJsonChecked(JSONObject json) throws JSONException {
        // Rejects null with a JSONException, so callers get the same checked exception as for bad
        // content instead of a NullPointerException from json.has in fromJson.
        if (json == null) {
            throw new JSONException("json cannot be null");
        }
        return SsoConfig.fromJson(json);
    }

    public String getAuthEndpoint() {
        return authEndpoint;
    }

    public void setAuthEndpoint(String authEndpoint) {
        this.authEndpoint = authEndpoint;
    }
}
