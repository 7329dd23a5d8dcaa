// Stand-in for the Baidu Frontia SDK class com.baidu.frontia.FrontiaRole: a role (such as "admin")
// that an ACL can grant rights to.
package com.baidu.frontia;

public class FrontiaRole extends FrontiaAccount {

    public FrontiaRole(String roleId) {
        super(roleId);
    }
}
