// Stand-in for the Baidu Frontia SDK class com.baidu.frontia.FrontiaACL: read/write rights for
// everyone and for single accounts, given as JSON.
package com.baidu.frontia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON maps who to rights: {"*":{"read":true,"write":false}, "&lt;user id&gt;":{...},
 * "role:&lt;role id&gt;":{...}}. "*" stands for everyone.
 */
public class FrontiaACL {

    private static final String PUBLIC = "*";

    private final JSONObject json = new JSONObject();

    public void setPublicReadable(boolean allowed) {
        setRight(PUBLIC, "read", allowed);
    }

    public void setPublicWritable(boolean allowed) {
        setRight(PUBLIC, "write", allowed);
    }

    public void setAccountReadable(FrontiaAccount account, boolean allowed) {
        setRight(keyOf(account), "read", allowed);
    }

    public void setAccountWritable(FrontiaAccount account, boolean allowed) {
        setRight(keyOf(account), "write", allowed);
    }

    public JSONObject toJSON() {
        return json;
    }

    private static String keyOf(FrontiaAccount account) {
        return account instanceof FrontiaRole ? "role:" + account.getId() : account.getId();
    }

    private void setRight(String who, String right, boolean allowed) {
        try {
            JSONObject rights = json.optJSONObject(who);
            if (rights == null) {
                rights = new JSONObject();
                json.put(who, rights);
            }
            rights.put(right, allowed);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
