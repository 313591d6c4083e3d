/*
 * Maps an OData collection response; the nested classes follow the d and results nesting, and only
 * each unit's ID is kept.
 */
package com.sap.b1.sld.client.model.json;

/**
 * Wrapper for service units under "d.results", of which only the IDs are read.
 */
public class GetServiceUnitByDBInstanceNameResponse {

	private TopResult d;

	public TopResult getD() {
		return d;
	}

	public class TopResult {
		private ServiceUnitInfo[] results;

		public ServiceUnitInfo[] getResults() {
			return results;
		}
	}

	public class ServiceUnitInfo {
		private String ID;

		public String getID() {
			return ID;
		}
	}
}
