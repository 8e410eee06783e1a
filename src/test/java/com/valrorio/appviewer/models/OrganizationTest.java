/*
 * Checks that an Organization and an SsoConfig built without an id still hash into a HashSet, and
 * that an SsoConfig read back from its own toJson equals the original.
 */
package com.valrorio.appviewer.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

/** An organization and its SSO config as the JSON gives them, without an id. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationTest {

    @Test
    public void organizationAndSsoConfigWithoutIdsCompareAndGoInASet() throws Exception {
        Organization org = Organization.parseOrganization(new JSONObject().put("name", "Demo"));
        // add returning true shows hashCode does not throw when the id is null.
        assertTrue(new HashSet<>().add(org));

        SsoConfig sso = SsoConfig.fromJson(new JSONObject().put("client_id", "portal-web"));
        // Equality after the round trip means equals compares what fromJson reads, here client_id,
        // not an id.
        assertEquals(sso, SsoConfig.fromJson(sso.toJson()));
        assertTrue(new HashSet<>().add(sso));
    }
}
