// Stand-in for the Baidu Frontia SDK class com.baidu.frontia.FrontiaObject: the base of stored data
// and files, carrying an access control list.
package com.baidu.frontia;

public abstract class FrontiaObject {

    private FrontiaACL acl;

    public void setACL(FrontiaACL acl) {
        this.acl = acl;
    }
}
