/*
 * Keeps a single, lazily created cache of three server-provided data sets: a PoS list sorted by
 * distance from the current location, a gift map keyed by an int id, and per-client PoS lists. All
 * three are loaded from one JSON file in the app cache directory and written back to it by save.
 * Each set has its own freshness check, based on a stored timestamp plus a two-minute window; the
 * PoS list is also checked against the distance moved since the fetch. Callers fill a set through
 * its parse method and read it through getters. parseGiftList saves at once, while parsePosList
 * and parsePOSOC need a later save call to persist.
 */
package com.telrinor.android.fnw.tools;

import android.location.Location;
import android.util.SparseArray;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.services.LocationService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class POSCacher {
	
	public static final String TAG = POSCacher.class.getName();

	/**
	 * Compared in seconds, after division by 1000 (120), against the "ts" stamps written by
	 * parsePOSOC.
	 */
	public static final long POSOCCACHE_DURATION_MS = 2 * 60 * 1000; // 2mn
	
	/**
	 * The JVM initializes this nested class on first access, so the constructor and its file read
	 * run once, on the first getInstance call.
	 */
	private static class POSCacherHolder {
		public static POSCacher poscache = new POSCacher();
	}

	public static POSCacher getInstance(){
		return POSCacherHolder.poscache;
	}
	
	public static final long GIFTCACHE_DURATION_MS = 2 * 60 * 1000;// 2mn
	/**
	 * Upper bound for the Geo.fastGeoDist result between the current location and the location
	 * where the PoS list was fetched.
	 */
	public static final double POSCACHE_DIST_M = 50;
	public static final long POSCACHE_DURATION_MS = 2 * 60 * 1000;// 2mn

	File cacheDir;
	File POSCacheFile;

	/**
	 * Root object mirrored to the file, with optional keys "poslist", "giftlist" and "posoc". It
	 * starts empty so save works even when no file was loaded.
	 */
	JSONObject cachedata = new JSONObject();

	/**
	 * Stays null until a gift list is loaded; getGiftList turns null into an empty array.
	 */
	SparseArray<String[]> giftcache = null;
	/**
	 * -1 means never fetched, which makes hasGiftListToBeRefreshed return true.
	 */
	long giftDate = -1;

	ArrayList<JSONObject> poslist = null;
	long posDate = -1;
	/**
	 * Location recorded at fetch time, read through its "lat" and "long" keys.
	 */
	JSONObject posLoc = null;

	/**
	 * Keyed by client id as a string; each value holds a "points" array plus the "ts" added by
	 * parsePOSOC.
	 */
	JSONObject posofclientlist = null;

	/**
	 * Read errors are ignored and leave partial text. A parse or format failure stops loading, but
	 * sections restored before it are kept.
	 */
	private POSCacher() {
		cacheDir = TelriNorApp.app.getApplicationContext().getCacheDir();

		POSCacheFile = new File(cacheDir + File.separator + "POSCache");
		if (POSCacheFile.exists()) {
			BufferedReader br = null;
			StringBuilder text = new StringBuilder();

			try {
				br = new BufferedReader(new FileReader(POSCacheFile));
				String line;

				while ((line = br.readLine()) != null) {
					text.append(line);
					text.append('\n');
				}
			} catch (IOException e) {
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
					}
				}
			}
			try {
				cachedata = new JSONObject(text.toString());
				Log.d(TAG, "Loaded from file.");
				
				// Expected section shape is {"poslist": [...], "date": long, "geoloc": {...}}.
				if(cachedata.has("poslist")){
					Log.d(TAG, " * POSList");
					JSONObject jsposlist = cachedata
							.getJSONObject("poslist");
					// The list is filled before the date is read, so a missing "date" leaves
					// posDate at -1 and forces a refresh.
					populatePosList(jsposlist.getJSONArray("poslist"));
					posDate = jsposlist.getLong("date");
					posLoc = jsposlist.getJSONObject("geoloc");
				}
				
				if(cachedata.has("giftlist")){
					Log.d(TAG, " * GiftList");
					JSONObject jsgiftlist = cachedata
							.getJSONObject("giftlist");
					populateGiftList(jsgiftlist.getJSONObject("giftlist"));
					giftDate = jsgiftlist.getLong("date");
				}
				
				if(cachedata.has("posoc")){
					Log.d(TAG, " * POSOC");
					posofclientlist = cachedata.getJSONObject("posoc");					
				}
				
			} catch (Exception e) {
				Log.d(TAG, "Error while loading cache!\n" + text.toString(), e);
			}
		} else {
			Log.d(TAG, "No cache file found.");
		}
				
		// Guarantees a non-null map, so getPOSList, parsePOSOC and save can use it without null
		// checks.
		if(posofclientlist == null)
			posofclientlist = new JSONObject();		
		
	}

	
	/**
	 * Keys are numeric strings read back with optInt, and each value may be an array or a single
	 * scalar. For example, {"12":["a","b"],"7":"c"} gives 12→[a,b] and 7→[c]. A non-numeric key
	 * becomes 0.
	 */
	private void populateGiftList(JSONObject elements){
		SparseArray<String[]> glist = new SparseArray<String[]>();
		if (elements == null) {
			giftcache = glist;
		} else {
			JSONArray keys = elements.names();
			if(keys == null){
				giftcache = glist;
				return;
			}
			ArrayList<String> templist = new ArrayList<String>();
			for (int i = 0; i < keys.length(); i++) {
				// Reusing templist is fine because toArray copies its current contents into a new
				// array.
				templist.clear();
				JSONArray tempelement = elements.optJSONArray(keys.optString(i));
				if (tempelement == null) {
					templist.add(elements.optString(keys.optString(i)));
				} else {
					for (int j = 0; j < tempelement.length(); ++j) {
						templist.add(tempelement.optString(j));
					}
				}
				glist.put(keys.optInt(i),
						templist.toArray(new String[] {}));
			}
			
			giftcache = glist;
		}
	}
	
	/**
	 * A malformed element stops the loop, and the objects read before it are kept. Distances and
	 * sorting are applied only when a location is known.
	 */
	private void populatePosList(JSONArray posarray){
		ArrayList<JSONObject> plist = new ArrayList<JSONObject>(posarray.length());
		try {
			for (int i = 0; i < posarray.length(); i++) {
				plist.add(posarray.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.poslist = plist;
		
		Location l = LocationService.getLocation();
		if (l != null)
			updatePoSDistanceAndSort(l, poslist);
	}
	
	/**
	 * Writes "dist" into each object in place, so cached objects are changed, then sorts them
	 * ascending. A missing "long" throws and skips the sort.
	 */
	private void updatePoSDistanceAndSort(Location l,ArrayList<JSONObject> plist) {
		double laf = l.getLatitude();
		double lof = l.getLongitude();
		try {
			for(JSONObject pos : plist){
				pos.put("dist", Geo.fastGeoDist(laf, lof,
						pos.optDouble("lat"), pos.getDouble("long")));
			}

			Collections.sort(plist, new POSListDistanceSorter());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<JSONObject> getPosList(){
		return poslist;
	}
	

	public void parsePosList(JSONArray payload, long date, JSONObject location) {
		populatePosList(payload);
		this.posLoc = location;
		this.posDate = date;
	}

	/**
	 * Linear scan; returns null when the list was never loaded or no entry has that posid.
	 */
	public JSONObject getPOS(int posid) {
		if(poslist != null){
			for(JSONObject pos:poslist){
				Log.d(TAG,pos.toString());
				if(posid == pos.optInt("posid"))
					return pos;
			}
		}
		return null;
	}
	
	/**
	 * For example, data fetched 3 minutes ago is outdated, since 3 min > 2 min. Fresh data still
	 * counts as outdated when the fetch location or the current location is unknown.
	 */
	public boolean hasPosListToBerefreshed(){
		if(posDate == -1
				|| posDate + POSCACHE_DURATION_MS < System.currentTimeMillis()){
			Log.d(TAG, "PoS cache is no more valid (outdated)");
			return true;
		}

		// also outdated when the user moved too far from where the list was fetched
		Location location = LocationService.getLocation();
		if(posLoc == null
				|| location == null
				|| Geo.fastGeoDist(location.getLatitude(),
						location.getLongitude(), posLoc.optDouble("lat"),
						posLoc.optDouble("long")) > POSCACHE_DIST_M) {
			return true;
		}
		Log.d(TAG, "PoS cache is valid");
		return false;
	}
	
	
	/**
	 * Rebuilds each section from memory into cachedata and overwrites the file. Putting a null
	 * section removes its key. Returns false only on a write or close IOException; JSON errors are
	 * only logged.
	 */
	public boolean save(){
		boolean res = true;
		BufferedWriter bw = null;
		
		JSONObject savepos = null;
		if(poslist != null){
			try {
				savepos = new JSONObject();
				savepos.put("poslist", new JSONArray(poslist));
				savepos.put("date", posDate);
				savepos.put("geoloc", posLoc);
			} catch (Exception e) {
				Log.d(TAG, "Error while saving POS Cache!", e);
			}				
		}
		try {
			cachedata.put("poslist", savepos);
		} catch (Exception e) {
			cachedata.remove("poslist");
		}
	
		try {
			cachedata.put("poslist", savepos);
		} catch (Exception e) {
			cachedata.remove("poslist");
		}
		
		JSONObject savegift = null;
		if(giftcache != null){
			try {
				savegift = new JSONObject();
				JSONObject jsongifts = new JSONObject();
				int keyat;
				String keyAsString;
				String[] gifts;
				// accumulate stores a first value as a plain string and turns later ones into an
				// array. A one-gift key is therefore saved as a scalar, which populateGiftList
				// reads through its scalar branch.
				for(int i = 0;i<giftcache.size();i++){
					keyat = giftcache.keyAt(i);
					keyAsString = Integer.toString(keyat);
					gifts = giftcache.get(keyat);
					for(String g : gifts)
						jsongifts.accumulate(keyAsString, g);					
				}				
				savegift.put("giftlist", jsongifts);
				savegift.put("date", giftDate);
			} catch (Exception e) {
				Log.d(TAG, "Error while saving gift Cache!", e);
			}				
		}
		try {
			cachedata.put("giftlist", savegift);
		} catch (Exception e) {
			cachedata.remove("giftlist");
		}
	

		try{
			cachedata.put("posoc", posofclientlist);
		}catch (Exception e) {
			cachedata.remove("posoc");
		}
		
		try {
			// FileWriter truncates the existing file before writing.
			bw = new BufferedWriter(new FileWriter(POSCacheFile));
			bw.write(cachedata.toString());
		} catch (IOException e) {
			res = false;
		} finally {
			if (bw != null)
				try {
					bw.close();
				} catch (IOException e) {
					res = false;
				}
		}		
		return res;
	}
	
	
	
	public boolean hasGiftListToBeRefreshed(){
		if (giftDate == -1
				|| giftDate + GIFTCACHE_DURATION_MS < System
						.currentTimeMillis()){
			Log.d(TAG, "Gift cache is no more valid (outdated)");
			return true;			
		}else {			
			Log.d(TAG, "Gift cache is valid");
			return false;
		}
	}
	
	public void parseGiftList(JSONObject elements, long date){
		populateGiftList(elements);
		this.giftDate  = date;
		//update cache file
		this.save();
	}
	
	public SparseArray<String[]> getGiftLists(){
		return this.giftcache;
	}
	
	/**
	 * An unknown posid makes SparseArray.get return null.
	 */
	public String[] getGiftList(int posid){
		return (giftcache == null) ? new String[]{} : giftcache.get(posid);
	}
	
	/**
	 * Returns a new list that holds the cached objects themselves. "dist" is reset to -1 and
	 * overwritten only when a location is known; an unknown client gives an empty list.
	 */
	public ArrayList<JSONObject> getPOSList(int clientid){
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		if(posofclientlist.has(Integer.toString(clientid))){
			try{
				JSONArray pos = posofclientlist.getJSONObject(Integer.toString(clientid)).getJSONArray("points");			
				JSONObject o;
				for(int i=0;i<pos.length();i++){
					o = pos.getJSONObject(i);
					o.put("dist", -1);
					result.add(o);
				}
			}catch(JSONException e){
			}
		}
		
		Location l = LocationService.getLocation();
		if (l != null && result != null)
			updatePoSDistanceAndSort(l, result);
		
		return result;
	}
	

	/**
	 * Stamps obj with TelriNorApp.getEpoch() under "ts" and replaces any earlier entry for the
	 * client. Nothing is written to the file until save.
	 */
	public void parsePOSOC(int clientid, JSONObject obj) {
		try{			
			obj.put("ts", TelriNorApp.getEpoch());
			posofclientlist.put(Integer.toString(clientid), obj);
		}catch(Exception e){
		}
	}
	
	/**
	 * With ts=1000, an epoch of 1100 gives 1000+120 > 1100, so the list is fresh (false); at 1120
	 * it returns true. A missing entry or "ts" also returns true.
	 */
	public boolean hasPOSListToBeRefreshed(int clientid){
		boolean resp = true;
		try{
			String scid = Integer.toString(clientid);
			if(posofclientlist.has(scid)){			
				int ts = posofclientlist.getJSONObject(scid).getInt("ts");
				Log.d(TAG, String.format("ts: %s, POSOC: %s, now: %s", ts, POSOCCACHE_DURATION_MS /1000, TelriNorApp.getEpoch()));
				resp = ts + POSOCCACHE_DURATION_MS/1000 > TelriNorApp.getEpoch() ? false : true;			
			}
		} catch (Exception e) {
		}
		return resp;
	}

	/**
	 * Goes through getPOSList, so distances are recomputed and the list is re-sorted on every
	 * call.
	 */
	public JSONObject getPOSFromPOSList(int clientid, int posid) {
		ArrayList<JSONObject> locposlist = getPOSList(clientid);
		for(JSONObject pos:locposlist){
			Log.d(TAG, pos.toString());
			if(posid == pos.optInt("posid"))
				return pos;			
		}
		return null;
	}
}
