/*
 * Pairs a region code with its display text, which toString returns. Static helpers work over
 * arrays of comma-separated lines: they build Regions from code,description lines, find
 * coordinates from code,lat|lon lines and locate a code in an array.
 */
package de.galnetra.android.data;

public class Region implements Comparable<Region>{
	private String code;
	private String description;
	
	public Region(String code, String description){
		this.code=code;
		this.description=description;
	}
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public String toString(){
		return this.description;
	}
	
	/**
	 * Takes the first two comma fields of each line, ignoring any more; a line without a comma
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static Region[] getRegionData(String[] src){
		Region[] regions = new Region[src.length]; 
		int index=0;
		String[] fields;
		for(String s : src){
			fields = s.split(",");
			regions[index] = new Region(fields[0], fields[1]);
			index++;
		}
		return regions;
	}
	
	/**
	 * The first matching code wins: the line ab,52.5|13.4 gives {52.5, 13.4}; with no match the
	 * result stays {0.0, 0.0}.
	 */
	public static double[] getLatLonForRegion(String regionCode, String[] src){
		double[] latlon = new double[2];
		String[] lat_lon;
		for(String s : src){
			lat_lon = s.split(",");
			if(regionCode.equals(lat_lon[0])){
				latlon[0] = Double.parseDouble(lat_lon[1].split("\\|")[0]);
				latlon[1] = Double.parseDouble(lat_lon[1].split("\\|")[1]);
				return latlon;
			}			
		}
		return latlon;
	}
	
	// Returns regions.length when no region matches
	public static int getRegionSelectedPosition(String currentRegion, Region[] regions){
		int index=0;
		for(Region r : regions){
			if(r.code.equals(currentRegion)){
				return index;
			}
			index++;
		}
		
		return index;
	}

	@Override
	public int compareTo(Region another) {		
		return this.code.compareToIgnoreCase(another.getCode());
	}
}
