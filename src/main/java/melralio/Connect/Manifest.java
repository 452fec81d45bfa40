package melralio.Connect;

// Wrapper class for the manifest definitions.
public final class Manifest {
  public static final class permission {

    /**
     * Full permission name, prefixed with this app's package name.
     */
    public static final java.lang.String C2D_MESSAGE = "melralio.Connect.permission.C2D_MESSAGE";
  }
}
