/*
 * Robolectric shadow that makes AccountHelp.checkS return true in the tests that load it.
 */
package com.pridalin.zdllq;

import com.pridalin.zdllq.account.AccountHelp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only: a build made here is not signed with the release key, so AccountHelp.checkS() cannot
 * pass. Tests of what lies behind the check start behind it with this shadow (listed in
 * com/pridalin/zdllq/robolectric.properties); nothing in src/main or stubs/ passes it.
 */
@Implements(AccountHelp.class)
public class ShadowLicenceCheck {
    @Implementation
    public static boolean checkS() {
        // Code gated on checkS always sees a pass.
        return true;
    }
}
