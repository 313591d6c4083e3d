/*
 * Maps the OData error body. ErrorInfo keeps message as a raw JsonElement because it may be either
 * an object or a string.
 */
package com.sap.b1.sld.client.model.json;

import com.google.gson.JsonElement;

/**
 * OData error body {"error":{"code":..,"message":{"lang":..,"value":..}}}; the message may also be
 * a plain string.
 */
public class GenericErrorMessageResponse {

	private ErrorInfo error;

	public ErrorInfo getError() {
		return error;
	}

	public class ErrorInfo {
		private String code;
		private JsonElement message;

		/**
		 * The code followed by the message text.
		 */
		@Override
		public String toString() {
			String text = null;
			if (message != null && message.isJsonObject()) {
				JsonElement value = message.getAsJsonObject().get("value");
				text = value == null || value.isJsonNull() ? null : value.getAsString();
			} else if (message != null && message.isJsonPrimitive()) {
				text = message.getAsString();
			}
			// Example: code 42 with a message object whose value is bad gives 42: bad. A missing
			// value, a null message or an array message prints null after the colon.
			return code + ": " + text;
		}
	}
}
