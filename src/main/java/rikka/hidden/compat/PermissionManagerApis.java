/*
 * Declares an empty public class with no fields or methods.
 */
package rikka.hidden.compat;

public class PermissionManagerApis {

}
