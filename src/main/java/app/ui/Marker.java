/*
 * Empty abstract class with no fields, methods or behavior of its own.
 */
package app.ui;

public abstract class Marker {}
