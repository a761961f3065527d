/*
 * Declares an empty final class with no members and no behavior.
 */
package org.pridara.duchinese.ui.fragments.home;

public final class HomeFragmentHelper {}
