/*
 * Keeps the signed-in user's profile and refills it from a server JSON object.
 */
package app.account.model;

import org.json.JSONObject;

/**
 * The signed-in user. id "0" means nobody is signed in.
 */
public class UserInfo {
    public String id = "0";
    public String name = "";
    public String mobile = "";
    public String username = "";
    public String email = "";
    /** "1" male, "2" female. */
    public String gender = "0";
    public int birthYear;
    public long credit;

    /**
     * Absent keys reset fields rather than keep them: id and gender fall back to "0", other
     * strings to "", numbers to 0.
     */
    public void parse(JSONObject user) {
        id = user.optString("id", "0");
        name = user.optString("name");
        mobile = user.optString("mobile");
        username = user.optString("username");
        email = user.optString("email");
        gender = user.optString("gender", "0");
        birthYear = user.optInt("birthYear");
        credit = user.optLong("credit");
    }
}
