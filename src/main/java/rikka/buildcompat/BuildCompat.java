/*
 * Declares an empty public class with no fields or methods.
 */
package rikka.buildcompat;

public class BuildCompat {
}
