/*
 * Plane geometry helpers: the Euclidean distance between two PointF values, and a test of whether
 * three side lengths form a triangle with no obtuse angle.
 */
package com.evlabex.loc.beacon.util;

import android.graphics.PointF;

import com.evlabex.loc.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeometryUtils {

	
	public final static float distance(PointF a, PointF b){
		if(null == a || null == b){
			// Null points yield 0, the same result as two identical points.
			return 0.0f;
		} else {
			return (float)Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
		}
	}
	
	public final static boolean isNotObtuseTriangle(float x, float y, float z){
		List<Float> input = new ArrayList<Float>();
		input.add(x);
		input.add(y);
		input.add(z);
		Collections.sort(input);
		
		Logger.verbose("GeometryUtils", "isNotObtuseTriangle, input: %.2f %.2f %.2f", input.get(0), input.get(1), input.get(2));
		// After sorting, the longest side is last, and the test is a² + b² ≥ c², so right
		// triangles pass: sides 3, 4, 5 give 25 ≥ 25 and return true, while 3, 4, 6 give 25 < 36
		// and return false.
		return Math.pow(input.get(0), 2) + Math.pow(input.get(1), 2) >= Math.pow(input.get(2), 2);
	}
	
}
