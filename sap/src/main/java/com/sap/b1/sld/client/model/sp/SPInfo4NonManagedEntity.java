/*
 * Placeholder service type that returns null for its entity names, identity, access URL and both
 * registration outputs, and is not a dominant service-unit binding.
 */
package com.sap.b1.sld.client.model.sp;

import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.sp.annotation.SPEntity;

@SPEntity(name = "NonManagedEntity")
public class SPInfo4NonManagedEntity extends SPInfo {

    public SPInfo4NonManagedEntity() {
        super();
        spType = SPType.NonManagedEntity;
    }

    @Override
    public String getEntityName() {
        return null;
    }

    @Override
    public String getNameInServiceUnit() {
        return null;
    }

    @Override
    public String getDetailEntityName() {
        return null;
    }

    @Override
    public String getIdentity() {
        return null;
    }

    /**
     * The argument is discarded, so getIdentity keeps returning null after any call.
     */
    @Override
    public void setIdentity(String identity) {
    }

    @Override
    protected String getSingularEntityName() {
        return null;
    }

    @Override
    public boolean isDominantSUBinding() {
        return false;
    }

    /**
     * Callers of either registration method receive null rather than a JSON body.
     */
    @Override
    public String toJSON4CloudRegistration() {
        return null;
    }

    @Override
    public String toJSON4Regisration() {
        return null;
    }

    @Override
    public String getAccessURL() {
        return null;
    }
}
