/*
 * Gathers process-wide facts computed once at class load: the time-zone offset, OS and JVM
 * description, product name and version strings, and the home and user-home directories. It also
 * offers helpers for time ticks, date text, thread waits and host identity. Static fields
 * initialize in source order, so HOME_DIR and USER_HOME_DIR are fixed when the class initializes.
 * The tick helpers convert between epoch milliseconds and 100-nanosecond ticks, and the local
 * variants add the offset captured at load.
 */
package com.fenvedex.engine;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

public abstract class SystemInfo {
    public static final TimeZone DEFAULT_TIME_ZONE = java.util.TimeZone.getDefault();
    
    /**
     * The offset is read once for the load instant, so every later local conversion adds this same
     * fixed value.
     */
    public static final int TZ_OFFSET = TimeZone.getDefault().getOffset(System.currentTimeMillis());
    public static final String OS_NAME_VERSION = System.getProperty("os.name") + ' ' + System.getProperty("os.version");
    
    public static final String VM_NAME = System.getProperty("java.vm.name");
    public static final String JAVA_VERSION = System.getProperty("java.version");
    public static final String JAVA_RUNTIME = VM_NAME + ' ' + JAVA_VERSION;
    public static final double JAVA_VERSION_NUMBER = parseVersionNumber(JAVA_VERSION); 

    private static double parseVersionNumber(String versionString) {
        // Only the text before the last dot is parsed; text that isn't a plain decimal number
        // yields 0.
        String vNum =  StringHelper.head(versionString, versionString.lastIndexOf('.'));
        try {
            return Double.parseDouble(vNum);    
        }
        catch (NumberFormatException x) {
            return 0;
        }
    }
    
    /**
     * True when the first property is set at all or the second one is "true".
     */
    public static boolean TCK_MODE = (System.getProperty("jdo.tck.requiredOptions") != null) ||
                                     Boolean.getBoolean("objectdb.jdo.tck");
    
    public static String VENDOR = "Acme Labs";
    static public String PRODUCT_NAME = findProductName(); 
        static private String findProductName() {
            String name = "ObjectDB";
            if (name.startsWith("{")) {
                name = "ObjectDB";
            }
            return name;
        }
    static public String VERSION = findVersion();
        static private String findVersion() {
            String version = "2.2.5";
            if (version.startsWith("{")) {
                version = "2.x";
            }
            return version;
        }
    public static String PRODUCT_VERSION = PRODUCT_NAME + ' ' + VERSION;
    public static String LOG_PREFIX = '[' + PRODUCT_VERSION + "] ";
    public static String COPYRIGHT_YEAR = "2011";
    public static String COPYRIGHT = "Copyright (c) " + COPYRIGHT_YEAR + ", " + VENDOR;
    
    public static void printVersion(String productTitle) {
        StringHelper.println(productTitle + " [version " + VERSION + ']');
        StringHelper.println("Copyright (c) " + COPYRIGHT_YEAR + ", Acme Labs. All rights reserved.");
    }
    
    public static final String HOME_DIR = findHomeDir();
        private static String findHomeDir() {
            // An explicit system property wins, with the first name checked before the second;
            // only without either is the home derived from where the classes were loaded.
            String homeDir = System.getProperty("odbhome");
            if (homeDir == null) {
                homeDir = System.getProperty("objectdb.home");
            }
            if (homeDir != null) {
                return homeDir;
            }
            String codeDir = locateCodeDir();
            // The parent of the code location is taken, then a lib, bin or build folder in any
            // letter case is stepped over. A WEB-INF folder whose parent ends in .war is stepped
            // over together with that parent. For example, a jar in /app/lib leads to /app/lib,
            // then to /app.
            LocalFile home = new LocalFile(codeDir).getParent(); //lib ,bin, War classes or jar file
            String segment = home.getName();
            if ("lib".equalsIgnoreCase(segment) || "bin".equalsIgnoreCase(segment) || "build".equalsIgnoreCase(segment)) {
                home = home.getParent(); //skip lib/bin/build
            }
            LocalFile homeParent = home.getParent();
            if (("WEB-INF".equals(home.getName())) && (homeParent != null) && homeParent.getName().endsWith(".war")) {
                home = home.getParent().getParent(); //skip WAR\WEB-INF
            }
            return home.getPath();
        }
        private static String findUserHomeDir() {
            LocalFile home = new LocalFile(System.getProperty("user.home"), ".objectdb");
            // This runs during class initialization, so merely loading the class reaches this
            // directory call.
            home.mkdirs(); //create if not exists
            return home.getPath();
        }
    public static final String USER_HOME_DIR = findUserHomeDir();
    public static String locateCodeDir() {
        String codeUrl = SystemInfo.class.getProtectionDomain().getCodeSource().getLocation().getFile();
        try {
            // If the named encoding isn't supported, the undecoded text is kept.
            codeUrl = URLDecoder.decode(codeUrl, "UTF8");
        }
        catch (UnsupportedEncodingException x) {
        }
        String code = codeUrl.replace('\\', '/');
        // For a class directory the path continues into the package folders, and cutting at
        // "/com/fenvedex" leaves the classpath root. A jar path has no such part and is kept
        // whole.
        int comPos = code.lastIndexOf("/com/fenvedex");
        // A match at index 0 also keeps the whole path, since only a positive position is cut.
        return (comPos <= 0) ? code
                             : StringHelper.head(code, comPos);
    }
    public static String resolveHomePath(String path) {
        // Only a path that starts with this prefix and continues with / or \ is rebased onto
        // HOME_DIR; everything else is returned unchanged.
        if (path.startsWith("$objectdb")) {
            int pos = "$objectdb".length();
            char pathSeparator = path.charAt(pos);
            if ((pathSeparator == '\\') || (pathSeparator == '/')) {
                String relPath = StringHelper.tail(path, pos+1);
                path = new LocalFile(SystemInfo.HOME_DIR, relPath).getPath();
            }
        }
        return path;
    }
    public static URL toUrl(String path) {
        try {
            return (new File(path)).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new InternalException();
        }
    }

    
    //TIME
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
    
    //N100ns units (1 ms = 10,000)
    //Tick0 = 1/1/1 GMTO
    //N = (Millis + 62,135,596,800,000) * 10,000 
    //Millis = (N / 10,000) - 62,135,596,800,000.
    //62,135,596,800,000 = 719162 days from 0001/01/01 00:00:00 to 1970-01-01 00:00:00.Z
    
    public static long nowTicks() {
        return millisToTicks(currentTimeMillis());
    }
    public static long nowTicksLocal() {
        // Shifts the current time by the load-time offset before converting, so the ticks read as
        // local wall-clock time.
        return millisToTicks(toLocalMillis(currentTimeMillis()));
    }
    public static long toLocalMillis(long millis) {
        return millis + TZ_OFFSET;
    }
    public static long ticksToMillis(long ticks) {
        // Division truncates, so ticks that aren't a multiple of 10000 lose their sub-millisecond
        // part.
        return ((ticks / 10000) - 62135596800000L);
    }
    public static long millisToTicks(long millis) {
        // For millis 0 the result is 621355968000000000 ticks, which ticksToMillis turns back into
        // 0.
        return ((millis + 62135596800000L) * 10000);
    }
    public static long identityTicks(long ticks) {
        return ticks;
    }
    public static int millisPerSecond() {
        return 1000;
    }

    public static String todayDateString() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }
    public static String nowMinuteString() {
        return new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
    }
    public static String nowString() {
        return formatDate(new Date());
    }
    public static String formatMillis(long ticks) {
        return formatDate(new Date(ticksToMillis(ticks)));
    }
    public static String formatDate(Date date) {
        return DATE_FORMAT.format(date);
    }
    static private DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String runtimeName() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }
    public static Date startTime() {
        RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
        long startMillis = mxBean.getStartTime();
        // The JVM start instant is shifted by the load-time offset, so the returned Date carries
        // local wall-clock time.
        startMillis = toLocalMillis(startMillis);
        return new Date(startMillis);
    }
    
    public static void joinThread(Thread thread) {
        try {
            // Any exception from join, including an interruption, is rethrown wrapped in
            // InternalException.
            thread.join();
        }
        catch (Exception x) {
            throw new InternalException(x);
        }
    }

    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException x) {
            throw new InternalException(x);
        }
    }
    
    public static String hostName() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            return addr.getHostName();
        }
        catch (Throwable x) {
            // Any failure, even an Error, gives the fixed text "unknown".
            return "unknown";
        }
    }
    
	public static String macAddress() {
    	try {
	    	Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
	    	{
	        	int count = 0;
		    	while(nis.hasMoreElements()) {
		    		NetworkInterface ni = nis.nextElement();
			        byte[] addr = ni.getHardwareAddress();
			        // The first interface whose hardware address has exactly six bytes wins.
			        // ISO-8859-1 maps each byte to one char, so the six bytes come back as a
			        // six-character string. No such interface, or any failure, gives an empty
			        // string.
			        if ((addr != null) && (addr.length == 6)) {
			        	return new String(addr, "ISO8859_1");
			        }
			        count++;
		    	}
	    	}
	    	return "";
    	}
    	catch (Throwable x) {
    		return "";
    	}
    }
}
