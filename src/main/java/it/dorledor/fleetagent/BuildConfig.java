package it.dorledor.fleetagent;

/**
 * Build Configuration fleetagent.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.6.1";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "it.dorledor.fleetagent";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 12;
}
