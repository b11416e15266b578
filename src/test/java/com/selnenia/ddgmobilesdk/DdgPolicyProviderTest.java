/*
 * Checks that a stored policy document is read back through the DdgMobilePolicy getters and the
 * provider, and that changes go out as a DDG_POLICY_CHANGE broadcast carrying the values in force.
 * One provider from an on-premises sign-in is given four documents in a row. Each step relies on
 * what the step before it stored: a changing document, a replacement extension list, a repeat that
 * must stay silent, and an empty document that must be refused.
 */
package com.selnenia.ddgmobilesdk;

import static com.selnenia.ddgmobilesdk.PolicyTestSupport.policyXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DdgPolicyProviderTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clears the process-wide SDK state, so the defaults asserted below (pin length 4, master
        // switch BOTH) do not come from an earlier test.
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private List<Intent> policyBroadcasts() {
        return Shadows.shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void storedPolicyIsReadBackAndChangesAreBroadcast() throws Exception {
        BasePolicyProvider provider = SdkTestSupport.signInOnPrem(app, "user@example.com").getPolicyProvider();
        assertEquals(4, DdgMobilePolicy.getPinLength());
        assertEquals(DdgMobilePolicy.NgdsMasterSwitch.BOTH, DdgMobilePolicy.getNgdsMasterSwitch());

        // Master switch off: the protecting cloud drive is downgraded to audit, root encryption off.
        assertTrue(provider.storePolicy(policyXml(
                DdgMobilePolicy.PIN_LENGTH.getKey().toLowerCase(), "6",
                DdgMobilePolicy.ENABLE_COPY_PASTE.getKey(), "false",
                DdgMobilePolicy.NGDS_MASTER_SWITCH.getKey(), "Off",
                DdgMobilePolicy.CSP_BOX.getKey(), "AllowAndProtect",
                DdgMobilePolicy.ROOT_ENCRYPTION.getKey(), "true",
                "D2DB1141-9D57-42F4-971D-548A33220A18", "30")));

        // The pin-length key was sent lower-cased and still set the value to 6.
        assertEquals(6, DdgMobilePolicy.getPinLength());
        assertFalse(DdgMobilePolicy.getCopyPasteEnabled());
        assertEquals(DdgMobilePolicy.NgdsMasterSwitch.OFF, DdgMobilePolicy.getNgdsMasterSwitch());
        // Box was sent as AllowAndProtect and root encryption as true, yet they read back as
        // ALLOW_AND_AUDIT and false: the Off master switch overrides both values in the same
        // document.
        assertEquals(DdgMobilePolicy.CspProtectionSettings.ALLOW_AND_AUDIT, DdgMobilePolicy.getBoxPolicy());
        assertFalse(DdgMobilePolicy.getRootEncryption());
        // The poll interval is taken from the last entry of the document, whose value is 30.
        assertEquals(30, provider.getPolicyPollInterval());

        // Keeps the last DDG_POLICY_CHANGE intent, the one sent for this store. If none was sent,
        // change stays null and the next line fails with a NullPointerException.
        Intent change = null;
        for (Intent intent : policyBroadcasts()) {
            if ("com.selnenia.ddgmobilesdk.action.DDG_POLICY_CHANGE".equals(intent.getAction())) {
                change = intent;
            }
        }
        assertEquals("6", change.getStringExtra(DdgMobilePolicy.PIN_LENGTH.getKey()));
        // The broadcast carries the downgraded value AllowAndAudit, not the AllowAndProtect that
        // the document held.
        assertEquals("AllowAndAudit", change.getStringExtra(DdgMobilePolicy.CSP_BOX.getKey()));

        // A new basic file protection list replaces the one read before.
        assertFalse(provider.getBfpExtensions().contains(".zip"));
        // The master switch is set back to Both, and an entry whose value is archives:ZIP.7z
        // supplies the new basic file protection list.
        assertTrue(provider.storePolicy(policyXml(
                DdgMobilePolicy.NGDS_MASTER_SWITCH.getKey(), "Both",
                "50456c4e-11d3-4d02-be91-39e0b91d2073", "true",
                "6d389a74-1f48-4ee5-8cfd-dd5cfe7d5e95", "archives:ZIP.7z")));
        // "ZIP" in the document shows up as ".zip", lower-cased and with a leading dot.
        assertTrue(provider.getBfpExtensions().contains(".zip"));

        // The same document again changes nothing, so nothing is broadcast.
        int sent = policyBroadcasts().size();
        // The store still returns true although nothing changed, so success and broadcasting are
        // separate outcomes; the broadcast count is what shows the difference.
        assertTrue(provider.storePolicy(policyXml(DdgMobilePolicy.PIN_LENGTH.getKey(), "6")));
        assertEquals(sent, policyBroadcasts().size());

        // A document without policy data is refused and the stored values stay.
        assertFalse(provider.storePolicy("<AgentPoliciesV2><Sequence>4</Sequence></AgentPoliciesV2>"));
        // The refused document did not reset the pin length to its default of 4.
        assertEquals(6, DdgMobilePolicy.getPinLength());
    }
}
