/*
 * Persists the SLD connection settings (location URL, service-user credential, SP type and
 * identity) in a single XML file and reads them back as a label-keyed map. Every public method
 * first resolves the file path through populateConfigFile, then reads it with JAXBHelper, changes
 * the SLDXMLConfig and rewrites the whole file through write2XMLFile. The path and the read-write
 * lock are static, so all instances share one file and one lock. Calling setConfigFileLocation
 * before first use chooses the file; otherwise it falls back to the catalina.home conf directory
 * or the working directory.
 */
package com.sap.b1.sld.client.impl;

import com.sap.b1.sld.client.SLDInfoHolder;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.model.xml.SLDXMLConfig;
import com.sap.b1.sld.common.utils.Assert;
import com.sap.b1.sld.common.utils.JAXBHelper;
import com.sap.b1.sld.common.utils.StreamUtils;
import com.sap.b1.sld.common.utils.StringUtils;
import com.sap.businessone.sld.cipher.util.CipherUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLDInfoXMLHolder implements SLDInfoHolder {
  private static final Logger logger = LoggerFactory.getLogger(SLDInfoXMLHolder.class);

  /**
   * Suffix that write and read code treat as marking an unencrypted token; decrypt strips it
   * instead of calling CipherUtils.
   */
  private static final String PLAIN_TOKEN_MARKER = "0x110x33";
  public static final String DEF_CONFIG_FILE = "SLD-config.xml";
  /**
   * Set once, either by setConfigFileLocation or lazily by populateConfigFile; later calls keep
   * the first value.
   */
  private static Path configFile;
  /**
   * ReentrantReadWriteLock lets a thread that already holds the write lock take it again inside
   * write2XMLFile.
   */
  private static ReadWriteLock rwLock = new ReentrantReadWriteLock();

  @Override
  public void updateSLDInfo(Map<String, String> sldInfo) {
    populateConfigFile();
    try {
      rwLock.writeLock().lock();
      // Starts from an empty config, so anything previously stored in the file is replaced rather
      // than merged.
      SLDXMLConfig sldXMLConfig = new SLDXMLConfig();
      sldXMLConfig.setLocation(getSLDLocation(sldInfo));

      // The SP identity is stored only together with an SP type; without a type both stay unset.
      if (sldInfo.get(LAB_SLD_SP_TYPE) != null) {
        sldXMLConfig.setSPIdentity(sldInfo.get(LAB_SLD_SP_IDENTITY));
        sldXMLConfig.setSPType(sldInfo.get(LAB_SLD_SP_TYPE));
      }
      populateSLDConfig4LocalStore(sldInfo, sldXMLConfig);
      write2XMLFile(sldXMLConfig);
    } finally {
      rwLock.writeLock().unlock();
    }
  }

  private String getSLDLocation(Map<String, String> sldInfo) {
    Assert.notNull(sldInfo);
    //primary address
    String schema = sldInfo.get(LAB_SLD_SCHEMA);
    String host = sldInfo.get(LAB_SLD_ADDRES);
    String port = sldInfo.get(LAB_SLD_PORT);
    if (StringUtils.isEmpty(host) || StringUtils.isEmpty(port)) {
      throw new SLDServiceException("The internal address of SLD is Null");
    }

    return String.format("%s://%s:%s", schema, host, port);
  }

  @Override
  public void updateSLDLocationInfo(Map<String, String> sldInfo) {
    populateConfigFile();
    FileInputStream fIn = null;
    try {
      rwLock.writeLock().lock();
      fIn = new FileInputStream(configFile.toFile());
      SLDXMLConfig sldXMLConfig = JAXBHelper.unmarshall(fIn, SLDXMLConfig.class);

      // Keeps the rest of the stored config and replaces only the location.
      if (sldXMLConfig == null) {
        sldXMLConfig = new SLDXMLConfig();
      }

      sldXMLConfig.setLocation(getSLDLocation(sldInfo));
      write2XMLFile(sldXMLConfig);
    } catch (FileNotFoundException e) {
      logger.error(String.format("Config file[%s] doesn't exist", configFile), e);
    } finally {
      rwLock.writeLock().unlock();
      StreamUtils.close(fIn);
    }
  }

  @Override
  public void updateSLDConfiguration(Map<String, String> sldInfo) {
    populateConfigFile();
    FileInputStream fIn = null;
    try {
      rwLock.writeLock().lock();

      File file = configFile.toFile();
      // Creates an empty file so the stream can open; the null check below covers a file that
      // yields no config.
      if (!file.exists()) {
        file.createNewFile();
      }
      fIn = new FileInputStream(file);
      SLDXMLConfig sldXMLConfig = JAXBHelper.unmarshall(fIn, SLDXMLConfig.class);
      if (sldXMLConfig == null) {
        sldXMLConfig = new SLDXMLConfig();
      }

      // Credential and SP identity are overwritten while the stored location is kept; the identity
      // is set even when the map holds none.
      populateSLDConfig4LocalStore(sldInfo, sldXMLConfig);
      sldXMLConfig.setSPIdentity(sldInfo.get(LAB_SLD_SP_IDENTITY));
      write2XMLFile(sldXMLConfig);
    } catch (IOException e) {
      logger.error(String.format("Failure on creating Config file[%s]", configFile), e);
    } finally {
      rwLock.writeLock().unlock();
      StreamUtils.close(fIn);
    }
  }

  @Override
  public Map<String, String> getStoredSLDInfo() {
    populateConfigFile();
    Map<String, String> sldInfo = new HashMap<String, String>();
    FileInputStream fIn = null;
    try {
      rwLock.readLock().lock();

      File file = configFile.toFile();
      // A missing file gives an empty map rather than an error.
      if (!file.exists()) {
        return sldInfo;
      }
      fIn = new FileInputStream(file);
      SLDXMLConfig sldXMLConfig = JAXBHelper.unmarshall(fIn, SLDXMLConfig.class);

      String intHost = sldXMLConfig.getLocation();

      if (logger.isDebugEnabled()) {
        logger.debug(String.format("SLD address: [%s]", intHost));
      }

      if (intHost == null) {
        throw new SLDServiceException("SLD address(internal) should not be NULL");
      }
      // The stored URL is split back into the three parts that getSLDLocation joined.
      sldInfo.put(LAB_SLD_SCHEMA, StringUtils.getSchemaNameFromURL(intHost));
      sldInfo.put(LAB_SLD_ADDRES, StringUtils.getHostFromURL(intHost));
      sldInfo.put(LAB_SLD_PORT, StringUtils.getPortFromURL(intHost));

      SLDXMLConfig.LoginCredential logCred = sldXMLConfig.getLogCredential();
      if (logCred != null) {
        sldInfo.put(LAB_SLD_SERVICE_USER_NAME, logCred.getName());
        sldInfo.put(LAB_SLD_SERVICE_USER_PASSWORD, decrypt(logCred.getPassword()));
      }

      //Registration information may not be stored
      if (sldXMLConfig.getSPType() != null && sldXMLConfig.getSPIdentity() != null) {
        sldInfo.put(LAB_SLD_SP_TYPE, sldXMLConfig.getSPType());
      }
      sldInfo.put(LAB_SLD_SP_IDENTITY, sldXMLConfig.getSPIdentity());
    } catch (FileNotFoundException e) {
      logger.error(String.format("Config file[%s] doesn't exist", configFile), e);
    } catch (Exception e) {
      logger.error(String.format("Invalid Config file[%s]", configFile), e);
    } finally {
      rwLock.readLock().unlock();
      StreamUtils.close(fIn);
    }

    return sldInfo;
  }

  private void populateSLDConfig4LocalStore(Map<String, String> sldInfo, SLDXMLConfig sldXMLConfig) {
    Assert.notNull(sldXMLConfig);
    Assert.notNull(sldInfo);
    String userName = sldInfo.get(LAB_SLD_SERVICE_USER_NAME);
    // A missing user name falls back to SLD_DEFAULT_SERVICE_USER, but an empty token is rejected,
    // so callers must always supply a password.
    if (userName == null) {
      userName = SLD_DEFAULT_SERVICE_USER; //set default for OD
    }
    String token = sldInfo.get(LAB_SLD_SERVICE_USER_PASSWORD);
    if (StringUtils.isEmpty(token)) {
      throw new SLDServiceException("The token of service user is missing");
    }
    // Only the encrypted form of the token is written to the file.
    sldXMLConfig.setLogCredential(userName, encrypt(token));
  }

  @Override
  public void updateServiceUserCredential(Map<String, String> credentials) {
    Assert.notNull(credentials);
    populateConfigFile();
    FileInputStream fIn = null;
    try {
      rwLock.writeLock().lock();
      fIn = new FileInputStream(configFile.toFile());
      SLDXMLConfig sldXMLConfig = JAXBHelper.unmarshall(fIn, SLDXMLConfig.class);
      populateSLDConfig4LocalStore(credentials, sldXMLConfig);
      // Closes the reading stream before write2XMLFile reopens the same file for writing.
      StreamUtils.close(fIn);
      write2XMLFile(sldXMLConfig);
    } catch (FileNotFoundException e) {
      logger.error(String.format("Config file[%s] doesn't exist", configFile), e);
    } finally {
      rwLock.writeLock().unlock();
      StreamUtils.close(fIn);
    }
  }

  @Override
  public void clearStoredServiceUserCredential() {
    populateConfigFile();
    FileInputStream fIn = null;

    try {
      rwLock.writeLock().lock();
      fIn = new FileInputStream(configFile.toFile());
      SLDXMLConfig sldXMLConfig = JAXBHelper.unmarshall(fIn, SLDXMLConfig.class);
      // Drops the whole credential element; location and registration data stay.
      sldXMLConfig.setLogCredential(null);
      write2XMLFile(sldXMLConfig);
    } catch (FileNotFoundException e) {
      logger.error(String.format("Config file[%s] doesn't exist", configFile), e);
    } finally {
      rwLock.writeLock().unlock();
      StreamUtils.close(fIn);
    }
  }

  

  @Override
  public void updateRegistrationInfo(String registerID) {
    // Rejects an empty registration ID before any file access.
    Assert.hasLength(registerID, "Invalid component ID: " + registerID);
    populateConfigFile();
    FileInputStream fIn = null;

    try {
      rwLock.writeLock().lock();
      fIn = new FileInputStream(configFile.toFile());
      SLDXMLConfig sldXMLConfig = JAXBHelper.unmarshall(fIn, SLDXMLConfig.class);
      sldXMLConfig.setSPIdentity(registerID);

      if (logger.isDebugEnabled()) {
        logger.debug("Component ID would be updated to: " + registerID);
      }

      write2XMLFile(sldXMLConfig);
    } catch (FileNotFoundException e) {
      logger.error(String.format("Config file[%s] doesn't exist", configFile), e);
    } finally {
      rwLock.writeLock().unlock();
      StreamUtils.close(fIn);
    }
  }

  private void write2XMLFile(SLDXMLConfig sldXMLConfig) {
    Writer fwriter = null;
    try {
      rwLock.writeLock().lock();
      // Marshalling happens before the file is opened, so a failed marshall leaves the existing
      // file untouched.
      String targetXMLConfig = JAXBHelper.marshall(sldXMLConfig);
      if (targetXMLConfig == null) {
        //logged by marshall; the stored configuration stays
        return;
      }
      File targetFile = configFile.toFile();
      if (!targetFile.exists()) {
        targetFile.createNewFile();
      }

      // FileOutputStream truncates the file, so the full document is rewritten each time, encoded
      // as UTF-8.
      fwriter = new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8");
      fwriter.write(targetXMLConfig);
      fwriter.flush();
    } catch (IOException e) {
      logger.error(String.format("Error on writing to %s", configFile), e);
    } finally {
      rwLock.writeLock().unlock();
      StreamUtils.close(fwriter);
    }
  }

  public static void setConfigFileLocation(String fileWithPath) {
    Assert.hasLength(fileWithPath, "Null configuration file is passed in");

    // A path ending in the default file name (case-insensitive) is used as the file itself; any
    // other path is treated as a directory, e.g. "/opt/app/conf" becomes
    // "/opt/app/conf/SLD-config.xml".
    if (fileWithPath.toLowerCase().endsWith(DEF_CONFIG_FILE.toLowerCase())) {
      configFile = Paths.get(fileWithPath).normalize();
    } else {
      configFile = Paths.get(fileWithPath, DEF_CONFIG_FILE).normalize();
    }
  }

  /**
   * Looks up catalina.home first as a system property, then as an environment variable, and
   * returns its conf subdirectory, or null when neither is set.
   */
  private static String getBasePath() {
    String basePath = System.getProperty("catalina.home");
    if (basePath == null) {
      basePath = System.getenv("catalina.home");
    }

    if (basePath != null) {
      basePath = basePath + File.separator + "conf";
    }
    return basePath;
  }

  private static void populateConfigFile() {
    if (logger.isDebugEnabled()) {
      logger.debug("XML config locates at: " + configFile);
    }
    // Returns early once a path exists, so a location set earlier is never overridden.
    if (configFile != null) {
      return;
    }
    String basePath = getBasePath();
    if (basePath != null) {
      configFile = Paths.get(basePath, DEF_CONFIG_FILE).normalize();
    } else {
      // Without catalina.home the file name alone is used, resolved against the process working
      // directory.
      configFile = Paths.get(DEF_CONFIG_FILE).normalize();
    }
    if (logger.isDebugEnabled()) {
      logger.debug("SLD configuration path had been set to: " + configFile);
    }
  }

  private static String encrypt(String plainValue) {
    return CipherUtils.encrypt(plainValue);
  }

  private static String  decrypt(String encryptedValue) {
    // A null password passes through unchanged.
    if (encryptedValue == null) {
      return encryptedValue;
    }
    if (!encryptedValue.endsWith(PLAIN_TOKEN_MARKER)) {
      return CipherUtils.decrypt(encryptedValue);
    }
    //a token kept in plain text with the marker, as this class wrote it before
    StringBuilder sb = new StringBuilder(encryptedValue);
    // Removes the marker from the end, e.g. "abc" followed by the marker gives "abc".
    sb.delete(sb.length() - PLAIN_TOKEN_MARKER.length(), sb.length());
    return sb.toString();
  }
}
