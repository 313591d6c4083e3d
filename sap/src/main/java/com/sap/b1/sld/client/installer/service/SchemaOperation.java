/*
 * Holds a schema name and runs SQL commands through an SQLService. parseParams lets SQLService
 * take the connection flags, then accepts only those three plus -schemaname and rejects anything
 * else. ExeCommand delegates to ExeSQLCommand.
 */
package com.sap.b1.sld.client.installer.service;

class SchemaOperation 
{
	private SQLService sqlService = null;
	private String schemaName = null;
	
	public void parseParams(String[] params) throws Exception
	{
		try
		{
			sqlService = new SQLService();
			// SQLService skips unknown flags, so -schemaname passes its check and is read here.
			// parseParams must run before ExeCommand.
			sqlService.parseParams(params);
			
			for(int i=0; i<params.length; i++)
			{
				if(params[i].equalsIgnoreCase("-connectionurl") || params[i].equalsIgnoreCase("-user") || params[i].equalsIgnoreCase("-passwd"))
				{
					i++;
				}
				else if (params[i].equalsIgnoreCase("-schemaname"))
				{
					i++;
					schemaName = params[i];
				}
				else
				{
					throw new Exception("Invalid parameter " + params[i]);
				}
			}
			
			if(schemaName == null)
			{
				throw new Exception("Please make sure that all required parameters are completed");
			}			
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	public String getSchemaName()
	{
		return schemaName;
	}
	

	public void ExeCommand(String command, String errorMsg) throws Exception
	{
		try
		{
			sqlService.ExeSQLCommand(command, errorMsg);
		}
		catch (Exception e)
		{
			throw e;
		}
	}
}
