// Stand-in for MPAndroidChart 2.x's Highlight: a highlighted point handed to a MarkerView; not the real library.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
