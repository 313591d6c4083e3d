/*
 * Copies the SP type and identity held statically by SAML2SPManager into a plain holder that is
 * read through two getters.
 */
package com.sap.businessone.saml2.sp;

import com.sap.b1.sld.client.model.SPInfo;
import com.sap.businessone.saml2.sp.configuration.SAML2SPManager;

public class SPMetadata {

    private SPInfo.SPType spType;

    private String spIdentity;

    public static SPMetadata build() {
        // Returns null when the SP type is NonManagedEntity or no identity is set, so every caller
        // must check the result before use.
        if (SAML2SPManager.getSPType() == SPInfo.SPType.NonManagedEntity || SAML2SPManager.getSPIdentity() == null) {
            return null;
        }
        SPMetadata spMetadata = new SPMetadata();
        spMetadata.spType = SAML2SPManager.getSPType();
        spMetadata.spIdentity = SAML2SPManager.getSPIdentity();
        return spMetadata;
    }

    public SPInfo.SPType getSPType() {
        return spType;
    }

    public String getSPIdentity() {
        return spIdentity;
    }
}
