/*
 * Registers a common database instance with an SLD server over HTTPS, acting as the command-line
 * service named "common". parseParams must run first: it passes all arguments to an internal
 * Login, then builds the target address in sldAddr and the JSON request body in data, both
 * inherited fields. processService then calls the Login's processService and afterwards
 * registerCommonDb, which posts the body over the Login's HTTPS connection and reads a bracketed
 * numeric ID from the parsed reply. Failures surface as exceptions carrying CommonString messages.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.CommonString;
import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.common.utils.StringUtils;

/**
 * SLD common DB register tool
 */
@Service(name = "common")
class RegisterCommonDB extends BaseSLDService {

    /**
     * Created once in the constructor and used by parseParams, processService and
     * registerCommonDb, so all three work with the same Login instance.
     */
    private Login loginService = null;

    public RegisterCommonDB() {
        initVar();
        loginService = new Login();
    }

    /**
     * Posts the database instance JSON. A reply that cannot be parsed falls back to the error
     * body, where a code starting with "506" means the common DB is already registered and
     * anything else counts as a connection failure.
     */
    public boolean registerCommonDb() throws Exception {
        try {
            // The connection is obtained from the Login instance rather than opened here, which is
            // why processService calls loginService.processService() before this method.
            httpsConn = loginService.getHttpsConnection();
            httpsConn.openConnection("POST", sldAddr);
            httpsConn.send(data.getBytes());

            input = httpsConn.getResponse();
            getDocument();
            if (document == null) {
                input = httpsConn.getErrorResponse();
                getDocument();
                if (document == null) {
                    throw new Exception(CommonString.connectionFailed);
                }
                result = document.getFirstChild().getTextContent();
                if (result.startsWith("506")) {
                    throw new Exception(CommonString.commonAlreadyExists);
                }
                throw new Exception(CommonString.connectionFailed);
            }
            result = document.getFirstChild().getTextContent();
            if (result == null) {
                return false;
            }
            String strId = null;
            int id = 0;
            // Only the first "(" and the first ")" are used. For example, "Added (12)" yields
            // "12", while "a)b(" has its brackets reversed and returns false.
            int leftBracket = result.indexOf("(");
            int rigthBracket = result.indexOf(")");
            if (leftBracket == -1 || rigthBracket == -1 || leftBracket >= rigthBracket) {
                return false;
            }

            // A non-numeric ID such as "(x)" makes Integer.parseInt throw NumberFormatException,
            // which is rethrown rather than turned into false.
            strId = result.substring(leftBracket + 1, rigthBracket);
            // The ID must be numeric and positive. For example, "(3)" gives true and "(0)" gives
            // false.
            id = Integer.parseInt(strId);
            return id > 0;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void parseParams(String[] params) throws Exception {
        try {
            // Parameters that are not supplied default to empty strings, so the JSON is always
            // complete but may carry empty values.
            String dbUrl = "";
            String dbUser = "";
            String dbPasswd = "";
            String backupPath = "";
            String b1TechUser = "";
            String b1TechUserPasswd = "";
            loginService.parseParams(params);

            // Each recognised flag consumes the following element by advancing i, so a flag given
            // as the last argument causes an ArrayIndexOutOfBoundsException. Any unrecognised
            // argument aborts parsing.
            for (int i = 0; i < params.length; i++) {
                if (params[i].equalsIgnoreCase("-addr")) {
                    i++;
                    sldAddr = params[i];
                } else if (params[i].equalsIgnoreCase(CommonString.dbUrl)) {
                    i++;
                    dbUrl = params[i];
                } else if (params[i].equalsIgnoreCase(CommonString.dbUser)) {
                    i++;
                    dbUser = params[i];
                } else if (params[i].equalsIgnoreCase(CommonString.dbPasswd)) {
                    i++;
                    dbPasswd = params[i];
                } else if (params[i].equalsIgnoreCase(CommonString.backupFilePath)) {
                    i++;
                    backupPath = params[i];
                } else if (params[i].equalsIgnoreCase(CommonString.b1techUserName)) {
                    i++;
                    b1TechUser = params[i];
                } else if (params[i].equalsIgnoreCase(CommonString.b1techUserNamePassword)) {
                    i++;
                    b1TechUserPasswd = params[i];
                } else if (params[i].equalsIgnoreCase("-siteusername")
                    || params[i].equalsIgnoreCase("-siteuserpwd")) {
                    i++;
                } else {
                    throw new Exception(CommonString.invalidParam + params[i]);
                }
            }

            // An address without the HTTP protocol marker gets CommonString.protocol prepended,
            // and the service path is then appended to the result.
            if (sldAddr.indexOf(CommonString.httpProtocol) == -1) {
                sldAddr = CommonString.protocol + sldAddr;
            }

            sldAddr = sldAddr + "/sld/sld.svc/AddDatabaseInstance";
            // User names, passwords and the path are JSON-escaped.
            data =
                "{\"CommonDB\":\"" + CommonString.commonSchema
                    + "\",\"ServerType\":\"HANADB\",\"DBInstance\":\"" + dbUrl + "\",\"Username\":\"" + StringUtils.escapeJSON(dbUser)
                    + "\",\"Password\":\"" + StringUtils.escapeJSON(dbPasswd) + "\",\"BackupFilePath\":\"" + StringUtils.escapeJSON(backupPath)
                    + "\", \"B1ShrLogsEnabled\":\"Y\", \"B1ShrUser\":\"" + StringUtils.escapeJSON(b1TechUser)
                    + "\", \"B1ShrPwd\":\"" + StringUtils.escapeJSON(b1TechUserPasswd) + "\"}";
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public boolean processService() throws Exception {
        try {
            // Logging in comes first so the connection used by registerCommonDb exists. Any
            // exception from either call propagates unchanged.
            loginService.processService();

            return registerCommonDb();
        } catch (Exception e) {
            throw e;
        }
    }
}
