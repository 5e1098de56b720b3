package www.robinwatch.squid.utils;

/**
 * The SDK's logger: com.quavenix.iceberg.L under this package's name.
 */
public class L extends com.quavenix.iceberg.L {
}
