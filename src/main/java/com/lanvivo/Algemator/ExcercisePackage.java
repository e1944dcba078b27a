/*
 * Groups exercises under a package key and display name; the given list reference is stored as is,
 * not copied.
 */
package com.lanvivo.Algemator;

import java.util.ArrayList;

public class ExcercisePackage {
	public String packageKey;
	public String packageName;
	public ArrayList<Excercise> excercises;
	
	public ExcercisePackage(String packageKey, String packageName, ArrayList<Excercise> excercises){
		this.packageKey = packageKey;
		this.packageName = packageName;
		this.excercises = excercises;
	}
}
