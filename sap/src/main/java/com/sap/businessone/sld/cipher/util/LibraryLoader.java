/*
 * Loads native libraries by name, first from java.library.path. Otherwise it loads a copy of a
 * resource bundled under META-INF/dll/x86 or META-INF/dll/x64. The fallback picks a .dll or .so
 * suffix from OsUtils and the folder from the JVM's data model. It then looks for the file under
 * the classpath root, copies the resource there if the file is absent, and as a last resort
 * extracts it from the containing jar into a temp file. Whichever path results is passed to
 * System.load.
 */
package com.sap.businessone.sld.cipher.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryLoader {

    private static final String LIB_X86 = "META-INF/dll/x86/";
    private static final String LIB_X64 = "META-INF/dll/x64/";

    private static final String BIT_32 = "32";
    private static final String BIT_64 = "64";

    /**
     * Shared by all instances and overwritten by getSystemBit; it stays 32, selecting x86, when
     * the JVM reports no data model.
     */
    private static String SYS_BIT = BIT_32;

    private final static Logger log = LoggerFactory.getLogger(LibraryLoader.class);

    /**
     * Loads in array order and stops at the first library that cannot be loaded, because that
     * failure is thrown as RuntimeException.
     */
    public void loadLibraries(String[] libs) {

        for (int i = 0; i < libs.length; i++) {
            if (log.isDebugEnabled()) {
                log.debug("Loading " + libs[i] + "...");
            }
            loadLibrary(libs[i]);
            if (log.isDebugEnabled()) {
                log.debug("Load " + libs[i] + " successfully");
            }
        }
    }

    public void loadLibrary(String libName) {
        try {
            // Try the java.library.path first
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            // Only UnsatisfiedLinkError triggers the fallback; other errors from
            // System.loadLibrary propagate unchanged.
            loadFromWorkDir(libName);
        }
    }

    private void loadFromWorkDir(String name) {
        // OS specific suffix
        String suffix = "";
        if (OsUtils.isWindows()) {
            suffix = ".dll";
        } else {
            suffix = ".so";
        }
        // Bit specific dir
        String libDir = LIB_X86;
        try {
            String sysBit = getSystemBit();
            // Example: a 64-bit JVM on Windows turns jdpapi-1.0 into
            // META-INF/dll/x64/jdpapi-1.0.dll; any value other than 64 keeps x86.
            if (sysBit.trim().equals(BIT_64)) {
                libDir = LIB_X64;
            }

            String classPath = getClassPath();
            String filePath = classPath + libDir + name + suffix;
            File file = new File(filePath);
            // An existing file is loaded as it is and never overwritten, so a copy left by an
            // earlier run is reused.
            if (!file.exists()) {
                try {
                    InputStream inStrm = getClass().getResourceAsStream("/" + libDir + name + suffix);
                    // no library file is made for a resource that isn't there
                    if (inStrm == null) {
                        throw new FileNotFoundException("cannot find resource: " + libDir + name + suffix);
                    }

                    FileOutputStream outStrm = new FileOutputStream(filePath);
                    try {
                        byte[] b = new byte[1024];
                        int n;

                        while ((n = inStrm.read(b)) > 0) {
                            outStrm.write(b, 0, n);
                        }
                    } finally {
                        inStrm.close();
                        outStrm.close();
                    }
                } catch (Exception e) {
                    // Any copy failure, such as a missing resource or an unwritable directory,
                    // falls back to jar extraction, whose errors reach the outer catch.
                    filePath = extractLibToTempPath(libDir + name + suffix);
                }

            }

            // A failure here throws UnsatisfiedLinkError, an Error, which the catch below does not
            // wrap.
            System.load(filePath);
        } catch (Exception e) {
            log.error("Failed to load " + name + suffix);
            throw new RuntimeException("Failed to load " + name + suffix, e);
        }
    }

    /**
     * <p>
     * Copy the dll file from the current jar to the temp folder.
     * </p>
     * 
     * @param resourceRelativePath
     *            relative path of dll file resource in a jar package
     * @return the absolute path of the dll file in the temp folder.
     */
    private String extractLibToTempPath(final String resourceRelativePath) throws URISyntaxException, ZipException,
            IOException {
        // Get current jar
        URI uri = getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
        // Works only when the code source is a jar file; the library is read from it as a zip
        // entry.
        ZipFile jarPackage = new ZipFile(new File(uri));

        // Create a temp dll file
        File tempFile = File.createTempFile(resourceRelativePath.replace("/", ""),
                Long.toString(System.currentTimeMillis()));
        // Registered before any writing, so the temp file is removed at JVM exit even if the copy
        // fails.
        tempFile.deleteOnExit();

        InputStream entryStream = null;
        FileOutputStream fileStream = null;
        try {
            // Read dll file from resource path in the jar package
            ZipEntry entry = jarPackage.getEntry(resourceRelativePath);
            if (entry == null) {
                throw new FileNotFoundException("cannot find resource: " + resourceRelativePath + " in jar: "
                        + jarPackage.getName());
            }
            entryStream = jarPackage.getInputStream(entry);
            // Write to the temp dll file
            fileStream = new FileOutputStream(tempFile);
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = entryStream.read(buf)) != -1) {
                fileStream.write(buf, 0, i);
            }
            // The finally block closes the streams before the method returns, so the file is
            // complete when the caller loads it.
            return tempFile.getAbsolutePath();
        } finally {
            if (entryStream != null) {
                entryStream.close();
            }
            if (fileStream != null) {
                fileStream.close();
            }
            jarPackage.close();
        }
    }

    private String getClassPath() throws URISyntaxException {
        URL url = getClass().getResource("/");
        // With no classpath root URL, paths start at the filesystem root, for example
        // /META-INF/dll/x86/.
        if (url == null) {
            return "/";
        }

        String strURL = url.getFile();
        try {
            // Percent escapes such as %20 become characters again, so File can find directories
            // whose names contain them.
            strURL = URLDecoder.decode(strURL, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return strURL;
    }

    // Reads the JVM bitness from sun.arch.data.model, keeping the last known
    // value if the property is absent
    private String getSystemBit() {

        Properties props = System.getProperties();

        // Scans the property keys for sun.arch.data.model; without it the previous SYS_BIT is
        // returned.
        Iterator<Object> iter = props.keySet().iterator();

        while (iter.hasNext()) {
            String key = (String) iter.next();

            if (key.equals("sun.arch.data.model")) {
                SYS_BIT = (String) props.get(key);
                break;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("System bitness is: " + SYS_BIT);
        }

        return SYS_BIT;
    }
}
