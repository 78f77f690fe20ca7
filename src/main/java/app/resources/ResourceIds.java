/*
 * Holds two integer layout resource identifiers as compile-time constants.
 */
package app.resources;

public final class ResourceIds {
    public static final int launcherLayout = 2131427360;
    public static final int alternateLayout = 2131427361;
}
