// Stand-in for the Baidu Frontia SDK class com.baidu.frontia.FrontiaUser: a signed-in user with a
// name and an access token.
package com.baidu.frontia;

public class FrontiaUser extends FrontiaAccount {

    private String accessToken;

    public FrontiaUser(String id) {
        super(id);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
