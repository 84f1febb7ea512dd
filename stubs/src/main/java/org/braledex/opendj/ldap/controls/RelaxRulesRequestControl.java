// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

/**
 * The relax rules request control (OID 1.3.6.1.4.1.4203.666.5.12), always critical: the server may relax some
 * schema and data rules.
 */
public final class RelaxRulesRequestControl {
    private RelaxRulesRequestControl() {
    }

    public static Control newControl() {
        return GenericControl.valueOf(
                new com.unboundid.ldap.sdk.experimental.DraftZeilengaLDAPRelaxRules03RequestControl());
    }
}
