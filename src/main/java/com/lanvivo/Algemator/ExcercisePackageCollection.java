/*
 * Holds the array of exercise packages exactly as it was passed in.
 */
package com.lanvivo.Algemator;

public class ExcercisePackageCollection {
	public ExcercisePackage[] packages;
	
	public ExcercisePackageCollection(ExcercisePackage[] packages){
		this.packages = packages;
	}
}
