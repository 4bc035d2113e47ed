/*
 * Two style ids as compile-time constants, inlined into every class that reads them.
 */
package app.resources;

/** Style resource ids. */
public abstract class ThemeIds {
	public static final int themeLight = 2131886084;
	public static final int themeDark = 2131886611;
}
