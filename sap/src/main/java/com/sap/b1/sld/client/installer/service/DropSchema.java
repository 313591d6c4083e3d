/*
 * Drops a database schema. SchemaOperation parses the arguments, then processService runs DROP
 * SCHEMA on its schema name and passes the message to use when the schema does not exist.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "dropschema")
class DropSchema extends BaseSLDService {

    private SchemaOperation schemaOP = null;

    @Override
    public void parseParams(String[] args) throws Exception {
        try {
            this.schemaOP = new SchemaOperation();
            this.schemaOP.parseParams(args);
        } catch (Exception e) {
            // System.exit(-1) ends the JVM, so the rethrow below never runs and callers see only
            // exit status -1.
            System.exit(-1);
            throw e;
        }
    }

    @Override
    public boolean processService() throws Exception {
        try {
            this.schemaOP.ExeCommand("DROP SCHEMA " + this.schemaOP.getSchemaName(), "The specified schema does not exist");
        } catch (Exception e) {
            System.exit(-1);
            throw e;
        }
        return true;
    }
}
