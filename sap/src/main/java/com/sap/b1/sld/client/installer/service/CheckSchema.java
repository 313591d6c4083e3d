/*
 * Checks that a database schema exists. parseParams hands the arguments to a new SchemaOperation,
 * and processService runs SET SCHEMA with that operation's schema name; a failure in either step
 * ends the process with exit status -1.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "checkschema")
public class CheckSchema extends BaseSLDService {
    private SchemaOperation schemaOP = null;

    @Override
    public void parseParams(String[] params) throws Exception {
        try {
            schemaOP = new SchemaOperation();
            schemaOP.parseParams(params);
        } catch (Exception e) {
            System.exit(-1);
            throw e;
        }
    }

    @Override
    public boolean processService() throws Exception {
        try {
            schemaOP.ExeCommand("SET SCHEMA " + schemaOP.getSchemaName(), "The specified schema does not exist");
            return true;
        } catch (Exception e) {
            System.exit(-1);
            throw e;
        }
    }
}
