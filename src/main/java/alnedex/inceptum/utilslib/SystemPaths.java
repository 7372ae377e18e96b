/*
 * Path constants built from system properties with defaults; with "/" as the separator,
 * hostsDataPath is "/data/data/hosts", and with java.home "/system", hostsFilePath is
 * "/system/etc/hosts".
 */
package alnedex.inceptum.utilslib;

public class SystemPaths
{
	public static final String lineSeparator = System.getProperty("line.separator", "\n");
	public static final String fileSeparator = System.getProperty("file.separator", "/");
	public static final String hostsDataPath = fileSeparator + "data" + fileSeparator + "data" + fileSeparator + "hosts";
	public static final String javaHome = System.getProperty("java.home", "/system");
	public static final String hostsFilePath = javaHome + fileSeparator + "etc" + fileSeparator + "hosts";
}
