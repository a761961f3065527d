/*
 * Declares an empty final class with no fields or methods.
 */
package org.pridara.duchinese.ui.views.marquee;

public final class MarqueeStubA {
}
