package com.quavenix.robinmanage.utils;

/**
 * The app's logger: com.quavenix.iceberg.L under this package's name.
 */
public class L extends com.quavenix.iceberg.L {
}
