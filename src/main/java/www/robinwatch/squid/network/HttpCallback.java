package www.robinwatch.squid.network;

/**
 * The SDK's result callback: the same interface as com.quavenix.iceberg.network.HttpCallback,
 * so Squid's requests travel through the one HTTP helper, HttpBean.
 */
public interface HttpCallback extends com.quavenix.iceberg.network.HttpCallback {
}
