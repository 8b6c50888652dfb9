/*
 * Estimates a target point from a map of beacon positions to measured distances, choosing the
 * method by how many beacons there are. One beacon gives its own position, two give a point on the
 * nearer beacon's circle, and three or more solve the first three circles as a linear system.
 * maxDistance is static and shared, so setMaxDistance changes every later call. Null means the
 * input was empty or a distance exceeded maxDistance.
 */
package com.evlabex.loc.beacon.util;

import android.graphics.PointF;

import com.evlabex.loc.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Trilateration {
	
	// 距离超过maxDistance米不允许单个信标定位
	private static float maxDistance = 200.0f;
	
	public static void setMaxDistance(float maxDistance){
		Trilateration.maxDistance = maxDistance;
	}
	
	public static PointF trilaterate(Map<PointF, Float> input){
		if(null == input || input.size() <= 0){
			return null;
		}

		// Which entries count as first depends on the iteration order of the given Map.
		List<PointF> keys = new ArrayList<PointF>();
		
		for(PointF k : input.keySet()) {
			Logger.verbose("Trilateration", "input: %s, %f", k, input.get(k));
			keys.add(k);
		}
		
		float resultX = 0.0f, resultY = 0.0f;
		if(keys.size() == 1){ // 单个基站，允许误差为maxDistance米
			float oneDistance = input.get(keys.get(0));
			if(oneDistance > maxDistance){
				Logger.warn("Trilateration", "distance(%.1f) out of precision in 1 beacon case", oneDistance);
				return null;
			}
			resultX = keys.get(0).x;
			resultY = keys.get(0).y;
		} else if(keys.size() == 2){ // 两个基站
			// The base is the nearer beacon; on equal distances, index 0 stays the base.
			int baseIndex = 0;
			int processIndex = 1;
			if(input.get(keys.get(0)) > input.get(keys.get(1))){
				baseIndex = 1;
				processIndex = 0;
			}
			float baseX = keys.get(baseIndex).x, baseY = keys.get(baseIndex).y;
			float baseR = input.get(keys.get(baseIndex));
			float processX = keys.get(processIndex).x, processY = keys.get(processIndex).y;
			float processR = input.get(keys.get(processIndex));
			float baseProcessDistance = (float)Math.sqrt((processX - baseX) * (processX - baseX) + 
					(processY - baseY) * (processY - baseY));
			// If the farther beacon's range exceeds the beacons' separation, the estimate falls
			// back to the base position, subject to the maxDistance check on baseR.
			if(processR > baseProcessDistance){ // 两圆相离或者内含
				if(baseR > maxDistance){
					Logger.warn("Trilateration", "distance(%.1f) out of precision in 2 beacon case", baseR);
					return null;
				}
				resultX = baseX;
				resultY = baseY;
			} else { // 求相交的一点
				// For a vertical line the slope is undefined, so the point moves baseR straight up
				// or down toward the other beacon.
				if(baseX == processX){ // 防止除数为0
					float flag = processY > baseY ? 1 : -1;
					resultX = baseX;
					resultY = baseY + flag * baseR;
				} else {
					float flag = processX > baseX ? 1 : -1;
					float k = (baseY - processY) / (baseX - processX);
					// (1, k)/√(k²+1) is the unit vector along the line, and flag points it toward
					// the other beacon. For example, base (0,0) r=3 and process (10,0) r=8 give
					// separation 10, k=0 and flag 1, so the result is (3,0).
					resultX = (float)(baseX + flag * baseR / Math.sqrt(k * k + 1));
					resultY = (float)(baseY + flag * baseR * k / Math.sqrt(k * k + 1));
				}
			}
		} else { // 三个及以上基站，只取前三个
			float aX = keys.get(0).x, aY = keys.get(0).y;
			float aR = input.get(keys.get(0));
			float bX = keys.get(1).x, bY = keys.get(1).y;
			float bR = input.get(keys.get(1));
			float cX = keys.get(2).x, cY = keys.get(2).y;
			float cR = input.get(keys.get(2));
			
			// Subtracting circle a's equation from b's and c's gives two linear equations, solved
			// with Cramer's rule. With a(0,0), b(6,0), c(0,8) and every radius 5, the denominator
			// is 192, termB −36 and termC −64, giving (3,4). Collinear centres make the
			// denominator zero, and the float result is then infinite or NaN. No maxDistance check
			// applies in this case.
			float denominator = 4.0f * ((aX - bX) * (aY - cY) - (aX - cX) * (aY - bY));
			float termB = bR * bR - aR * aR - bX * bX + aX * aX - bY * bY + aY * aY;
			float termC = cR * cR - aR * aR - cX * cX + aX * aX - cY * cY + aY * aY;
			resultX = 1.0f / denominator * (2.0f * termB * (aY - cY) - 2.0f * termC * (aY - bY));
			resultY = 1.0f / denominator * (2.0f * termC * (aX - bX) - 2.0f * termB * (aX - cX));
		}
		Logger.verbose("Trilateration", "target(%.2f %.2f)", resultX, resultY);
        return new PointF(resultX, resultY);
	}
	
}
