/*
 * The field names mirror the JSON keys, so d and ID must keep this exact spelling and case.
 */
package com.sap.b1.sld.client.model.json;

/**
 * Wrapper for the entity created by a registration, {"d":{"ID":..}}; a numeric ID is read as text.
 */
public class GenericSPRegistrationResponse {

	private TopResult d;

	public TopResult getD() {
		return d;
	}

	public class TopResult {
		private String ID;

		public String getID() {
			return ID;
		}
	}
}
