/*
 * An empty final class with no members.
 */
package org.pridara.duchinese.ui.views.marquee;

public final class MarqueeUtils {}
