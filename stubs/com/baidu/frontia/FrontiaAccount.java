// Stand-in for the Baidu Frontia SDK class com.baidu.frontia.FrontiaAccount: an account (user or
// role) known by its id.
package com.baidu.frontia;

public abstract class FrontiaAccount {

    private final String id;
    String name;

    FrontiaAccount(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
