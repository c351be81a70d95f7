package com.pelmerio.commons.util;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility functions for working with native libraries
 */
public class NativeUtil {
    /** Directory where native code is installed, or null for a temporary directory */
    static private File installDirectory;
    
    /** Get the native library installation path, or null for a temporary install path */
    static public File getInstallDirectory() {
        return installDirectory;
    }
    
    /** Set the native library installation path, or null for a temporary install path */
    static public void setInstallPath(File installDirectory) {
        // Static and shared by every caller. It only affects libraries loaded after the call.
        NativeUtil.installDirectory = installDirectory;
    }

    static public boolean isWinx86() {
        try {
            // A missing property gives null, so contains throws NullPointerException. That is
            // caught below, logged and answered as false.
            String osName = System.getProperty("os.name"); //$NON-NLS-1$
            if (!osName.contains("Windows")) { //$NON-NLS-1$
                return false;
            }
            String osArch = System.getProperty("os.arch"); //$NON-NLS-1$
            // Only arch names containing "x86" pass. A JVM reporting "amd64" fails this test.
            if (!osArch.contains("x86")) { //$NON-NLS-1$
                return false;
            }
            return true;
        } catch( Exception ex ) {
            Platform.log(ex);
            return false;
        }
    }

    static public boolean isWinx64() {
        try {
            String osName = System.getProperty("os.name"); //$NON-NLS-1$
            if (!osName.contains("Windows")) { //$NON-NLS-1$
                return false;
            }
            String osArch = System.getProperty("os.arch"); //$NON-NLS-1$
            if (!osArch.contains("x64") && !osArch.contains("amd64")) { //$NON-NLS-1$ //$NON-NLS-2$
                return false;
            }
            return true;
        } catch( Exception ex ) {
            Platform.log(ex);
            return false;
        }
    }

    static public boolean isMacx86() {
        try {
            String osName = System.getProperty("os.name"); //$NON-NLS-1$
            if (!osName.contains("Mac OS X")) { //$NON-NLS-1$
                return false;
            }
            String osArch = System.getProperty("os.arch"); //$NON-NLS-1$
            // "x86_64" also contains "x86", so it is excluded explicitly to keep 64-bit Macs out
            // of this check.
            if (!osArch.contains("x86") || osArch.contains("x86_64")) { //$NON-NLS-1$ //$NON-NLS-2$
                return false;
            }
            return true;
        } catch( Exception ex ) {
            Platform.log(ex);
            return false;
        }
    }

    static public boolean isMacx64() {
        try {
            String osName = System.getProperty("os.name"); //$NON-NLS-1$
            if (!osName.contains("Mac OS X")) { //$NON-NLS-1$
                return false;
            }
            String osArch = System.getProperty("os.arch"); //$NON-NLS-1$
            if (!osArch.contains("x86_64") && !osArch.contains("amd64")) { //$NON-NLS-1$ //$NON-NLS-2$
                return false;
            }
            return true;
        } catch( Exception ex ) {
            Platform.log(ex);
            return false;
        }
    }

    static public boolean isMac() {
        if (isMacx86() || isMacx64()) {
            return true;
        }
        return false;
    }
    
    static public void loadLibraryFromJar(ClassLoader classLoader, String path) throws IOException {
        loadLibraryFromJar(classLoader, path, null);
    }
    
    /** 
     * Load a library from the jar file. When an install directory is set, a file
     * with the same name is not copied when already existing.
     */
    static public void loadLibraryFromJar(ClassLoader classLoader, String path, String temporaryFileSuffix) throws IOException {
        // Only the last '/' segment names the file: "lib/win/foo.dll" gives "foo.dll".
        int p = path.lastIndexOf('/');
        String name = p>=0 ? path.substring(p+1) : path;
        
        temporaryFileSuffix = StringUtil.nonNull(temporaryFileSuffix);
        
        // If the file already exists, then we will load it without copying
        boolean doCopy = true;
        
        // Prepare the temporary file
        File tmp;
        if( installDirectory==null ) {
            int d = name.lastIndexOf('.');
            if( d>=0 ) {
                // createTempFile adds a unique part between prefix and suffix, so each call makes
                // a new file that is never reused. The prefix needs at least three characters or
                // it throws IllegalArgumentException.
                tmp = File.createTempFile(name.substring(0,d)+temporaryFileSuffix, name.substring(d));
            } else {
                // With a null suffix, createTempFile appends ".tmp".
                tmp = File.createTempFile(name+temporaryFileSuffix, null);
            }
            if( !tmp.exists() ) {
                throw new FileNotFoundException( StringUtil.format("Cannot create temporary file {0}",tmp.getAbsolutePath()) );
            }
            // Removed only on normal JVM exit.
            tmp.deleteOnExit();
        } else {
            int d = name.lastIndexOf('.');
            if( d>=0 ) {
                tmp = new File(installDirectory, name.substring(0,d)+temporaryFileSuffix+name.substring(d));
            } else {
                tmp = new File(installDirectory, name+temporaryFileSuffix);
            }

            // An existing file is loaded as is and never refreshed from the jar. Delete it to
            // force a new copy.
            if( tmp.exists() ) {
                // If the file already exists, keep it
                doCopy = false;
            } else {
                // Make the containing path
                tmp.getParentFile().mkdirs();
            }
        }
        
        // The resource is only looked up when copying. A missing resource goes unnoticed when an
        // installed copy already exists.
        if( doCopy ) {
            InputStream is = classLoader.getResourceAsStream(path);
            if( is==null ) {
                throw new FileNotFoundException( StringUtil.format("Cannot find native library {0}",path) );
            }
            try {
                OutputStream os = new FileOutputStream(tmp);
                try {
                    StreamUtil.copyStream(is, os);
                } finally {
                    StreamUtil.close(os);
                }
            } finally {
                StreamUtil.close(is);
            }
        }
        // System.load requires an absolute path to the library file.
        System.load( tmp.getAbsolutePath() );
    }

}
