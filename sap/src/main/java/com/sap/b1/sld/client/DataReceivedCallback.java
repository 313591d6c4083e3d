package com.sap.b1.sld.client;

import java.io.InputStream;

/**
 * Callback for handling the received data from SLD Server.
 */
public interface DataReceivedCallback<T> {
	/**
	 * Process the content received from Server.
	 * @param in the stream that are belonged to the response entity
	 * @return the parsed data that are built into an object
	 */
	T proccessResponse(InputStream in);
}
