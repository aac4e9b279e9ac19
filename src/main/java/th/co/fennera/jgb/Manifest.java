/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package th.co.fennera.jgb;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="th.co.fennera.jgb.permission.C2D_MESSAGE";
    }
}
