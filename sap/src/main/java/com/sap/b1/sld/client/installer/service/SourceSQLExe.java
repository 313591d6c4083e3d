/*
 * Runs a SQL script file through SQLService. parseParams first lets SQLService read its connection
 * options from the arguments, then takes the script path from -file, and processService executes
 * that script. A failure in either step ends the process with exit status -1.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name= "sourcesql")
public class SourceSQLExe extends BaseSLDService{
	
	private String fileName = null;
	private SQLService      sqlService   = null;
	
	@Override
	public void parseParams(String[] args) throws Exception {
		try {
			sqlService = new SQLService();
			sqlService.parseParams(args);
			for (int i = 0; i < args.length; i++) {
				// SQLService has already parsed the connection options, so here they are skipped
				// together with their values, and any other option is rejected.
				if (args[i].equalsIgnoreCase("-connectionurl")
						|| args[i].equalsIgnoreCase("-user")
						|| args[i].equalsIgnoreCase("-passwd")) {
					i++;
					continue;
				} else if (args[i].equalsIgnoreCase("-file")) {
					fileName = args[++i];
				} else {
					throw new Exception("Invalid parameter " + args[i]);
				}
			}
			
			if (fileName == null) {
				throw new Exception(
						"Please make sure that all required parameters are completed");
			}
		} catch (Exception e) {
			System.exit(-1);
			throw (e);
		}
	}

	@Override
	public boolean processService() throws Exception {
		try {
			sqlService.ExeSQLScriptFile(fileName,"");
			return true;
		} catch (Exception e) {
			System.exit(-1);
			throw (e);
		}
		
	}

}
