// Stand-in for the Baidu Frontia SDK listener type
// com.baidu.frontia.api.FrontiaAuthorizationListener.AuthorizationListener: the sign-in callbacks.
package com.baidu.frontia.api;

import com.baidu.frontia.FrontiaUser;

public interface FrontiaAuthorizationListener {

    interface AuthorizationListener {
        void onSuccess(FrontiaUser user);

        void onFailure(int errCode, String errMsg);

        void onCancel();
    }
}
