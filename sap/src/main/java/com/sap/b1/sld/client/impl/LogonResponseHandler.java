package com.sap.b1.sld.client.impl;

import com.sap.b1.sld.client.DataReceivedCallback;

/**
 * Parses the response of a logon command.
 */
public interface LogonResponseHandler<T> extends DataReceivedCallback<T> {
}
