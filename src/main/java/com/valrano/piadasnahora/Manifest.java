/*
 * Holds one permission name as a constant string that other code can reference.
 */
package com.valrano.piadasnahora;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.valrano.piadasnahora.permission.C2D_MESSAGE";
  }
}
