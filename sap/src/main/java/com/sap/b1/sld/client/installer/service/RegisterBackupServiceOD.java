package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "backupserviceod")
class RegisterBackupServiceOD extends RegisterBackupService
{
  public RegisterBackupServiceOD()
  {
    super();
    setIsOD(true);
  }

  /**
   * The stateless POST of the parent already goes to http://server:port/sld/sld0100.svc/BackupServices
   * and logs on by itself.
   */
  @Override
  public boolean processService() throws Exception
  {
    return registerBackupService();
  }
}
