/*
 * Builds the JSON body used to register a workflow server service provider from its host name,
 * port and access URL plus the shared fields, and marks this provider type as needing a database
 * binding.
 */
package com.sap.b1.sld.client.model.sp;

import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.sp.annotation.SPEntity;

@SPEntity(name = "WorkflowServers")
public class SPInfo4WorkflowServers extends SPInfo {
  public SPInfo4WorkflowServers() {
    this.spType = SPInfo.SPType.WorkflowServers;
  }

  @Override
  public String toJSON4Regisration() {

    HostInfo hostData = getHostInfo();

    StringBuilder sb = new StringBuilder();
    // The comma after AccessURL lets the shared fragment appended next continue the same object.
    sb.append("{") //
        .append("\"Name\":\"" + hostData.getHostName() + "\",") //
        .append("\"Port\":\"" + hostData.getPort() + "\",") //
        .append("\"AccessURL\":\"" + getAccessURL() + "\",") //
        .append(toCommonJSON4Registration()) //
        .append("}");

    return sb.toString();
  }

  @Override
  public boolean isDBBindingRequired() {
    // Always true for this provider type.
    return true;
  }
}
