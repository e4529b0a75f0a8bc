/*
 * Role flags; SINGLE is what RoleId.isSingleRole() checks for.
 */
package jetbrains.ocelot.ot.model;

public enum RoleIdFlag {
  SINGLE
}
