/*
 * Tests whether a point lies inside a map polygon by even-odd ray casting: each edge that
 * straddles the point's longitude and crosses below its latitude flips the result.
 */
package com.example.parksimply;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import java.util.List;

public class PolygonTest {
    public static boolean CheckPointInPolygon (LatLng pIn, Polygon pPolygon) {

        int i;

        int j;
        boolean c = false;

        List<LatLng> points = pPolygon.getPoints();
        int nvert = points.size() - 1;

        // The list is treated as a closed ring whose last point repeats the first, so size-1 edges
        // are checked, starting with the edge from the second-to-last point to the first.
        for (i = 0, j = nvert - 1; i < nvert; j = i++) {

            if ( ((points.get(i).longitude < pIn.longitude) && (points.get(j).longitude >= pIn.longitude)) || ((points.get(j).longitude < pIn.longitude) && (points.get(i).longitude >= pIn.longitude)) ) {

                if ((points.get(i).latitude <= pIn.latitude) || (points.get(j).latitude <= pIn.latitude) ) {
                    c ^= ( (points.get(i).latitude + (pIn.longitude - points.get(i).longitude) / (points.get(j).longitude - points.get(i).longitude) * (points.get(j).latitude - points.get(i).latitude)) < pIn.latitude);

                }

            }

        }

        return c;

    }
}
