/*
 * Model of a provider that parse fills from a JSON object. The opt getters give "" for missing
 * strings and false for missing flags; only description keeps null.
 */
package app.util.ui.market.model;

import org.json.JSONObject;

/** A content provider, with the signed-in user's subscription to it. */
public class Provider {
    public String name;
    public String phone;
    public String email;
    public String website;
    /** HTML, or null when the provider has none. */
    public String description;
    public String avatarUrl;
    public String headerUrl;
    public boolean subscribed;
    public boolean free;
    public String expireDate;

    public void parse(JSONObject json) {
        name = json.optString("name");
        phone = json.optString("phone");
        email = json.optString("email");
        website = json.optString("website");
        // isNull is true for both an absent key and JSON null, so either gives null instead of an
        // empty or "null" text.
        description = json.isNull("description") ? null : json.optString("description");
        avatarUrl = json.optString("avatar");
        headerUrl = json.optString("header");
        subscribed = json.optBoolean("subscribed");
        free = json.optBoolean("free");
        expireDate = json.optString("expire_date");
    }
}
