package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "backupserviceod")
class RegisterBackupServiceOD extends RegisterBackupService
{
  /**
   * Description：make the interface address http://server:port/sld/sld0100.svc/BackupServices <br>
   */
  @Override
  protected void setODInterfaceAddr()
  {
    String tmpSLDAddr = sldAddr.substring(0, sldAddr.indexOf("/sld/sld.svc"));
    sldAddr = tmpSLDAddr + "/sld/sld0100.svc/BackupServices";
  }

  public RegisterBackupServiceOD()
  {
    super();
    loginService = new LoginOD();
    setIsOD(true);
  }

  @Override
  public boolean processService() throws Exception
  {
    try
    {
      loginService.processService();

      setODInterfaceAddr();

      registerBackupService();

      return true;
    }
    catch (Exception e)
    {
      throw e;
    }
  }
}
