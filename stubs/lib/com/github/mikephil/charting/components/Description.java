// A stand-in for MPAndroidChart's Description (not the real library). It has no text of its own,
// so an enabled description draws nothing either.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
