/*
 * Computes the distance in meters between two latitude/longitude points on a sphere with the mean
 * Earth radius of 6371000 m. fastGeoDist delegates to the haversine form. The Vincenty-style form
 * computes the same central angle with atan2.
 */
package com.telrinor.android.fnw.tools;

/**
 * Static helper methods that provide fast and precise geo functions
 *
 */
public class Geo {
	
	/**
	 * Calculates great-circle distance (in meter) between two geo point
	 * @param latitudeFrom latitude of "from" Geo point
	 * @param longitudeFrom longitude of "from" Geo point
	 * @param latitudeTo latitude of "to" Geo point
	 * @param longitudeTo longitude of "to" Geo point
	 * @return distance in meters
	 */
	public static double fastGeoDist(double latitudeFrom, double longitudeFrom, double latitudeTo, double longitudeTo){
		return haversineGreatCircleDistance(latitudeFrom, longitudeFrom, latitudeTo, longitudeTo);
	}
	
	/**
	 * Haversine Formula
	 * @param latitudeFrom
	 * @param longitudeFrom
	 * @param latitudeTo
	 * @param longitudeTo
	 * @return distance in meters
	 */
	public static double haversineGreatCircleDistance(double latitudeFrom, double longitudeFrom, double latitudeTo, double longitudeTo)
	   {
	  final double EARTH_RADIUS = 6371000;
	  double latFrom = Math.toRadians(latitudeFrom);
	  double lonFrom = Math.toRadians(longitudeFrom);
	  double latTo = Math.toRadians(latitudeTo);
	  double lonTo = Math.toRadians(longitudeTo);
	  double latDelta = latTo - latFrom;
	  double lonDelta = lonTo - lonFrom;
	  // Central angle equals 2·asin(√(sin²(Δlat/2) + cos lat1·cos lat2·sin²(Δlon/2))). For (0,0)
	  // to (0,1), Δlon is 0.017453 rad, so sin² of half that is 7.615e-5, its root is 0.0087265,
	  // and the angle is 0.017453 rad, giving 111195 m.
	  double angle = 2.0 * Math.asin(Math.sqrt(Math.pow(Math.sin(latDelta / 2.0), 2.0)
			  + Math.cos(latFrom) * Math.cos(latTo) * Math.pow(Math.sin(lonDelta / 2.0), 2.0)));
	  return angle * EARTH_RADIUS;
	 }
	
	/**
	 * Vincenty Formula
	 * @param latitudeFrom
	 * @param longitudeFrom
	 * @param latitudeTo
	 * @param longitudeTo
	 * @return distance in meters
	 */
	public static double vincentyGreatCircleDistance(double latitudeFrom, double longitudeFrom, double latitudeTo, double longitudeTo)
	  {
	   // mean Earth radius in meters
	   final double EARTH_RADIUS = 6371000;
	   double latFrom = Math.toRadians(latitudeFrom);
	   double lonFrom = Math.toRadians(longitudeFrom);
	   double latTo = Math.toRadians(latitudeTo);
	   double lonTo = Math.toRadians(longitudeTo);
	   double lonDelta = lonTo - lonFrom;
	   // a is the squared sine and b the cosine of the central angle, taken from cross and dot
	   // products of the two position vectors.
	   double a = Math.pow(Math.cos(latTo) * Math.sin(lonDelta), 2.0) + Math.pow(Math.cos(latFrom) * Math.sin(latTo)
			   - Math.sin(latFrom) * Math.cos(latTo) * Math.cos(lonDelta), 2.0);
	   double b = Math.sin(latFrom) * Math.sin(latTo) + Math.cos(latFrom) * Math.cos(latTo) * Math.cos(lonDelta);
	   // atan2 with a non-negative first argument keeps the angle in [0, π] and stays accurate for
	   // both tiny and near-antipodal separations. For (0,0) to (0,1), √a is 0.017452 and b is
	   // 0.99985, which gives 111195 m, matching haversine.
	   double angle = Math.atan2(Math.sqrt(a), b);
	   return angle * EARTH_RADIUS;
	  }
}
