/*
 * Plain data holder that pairs a calculation key and display name with the ordered list of input
 * types the exercise expects.
 */
package com.lanvivo.Algemator;

import java.util.ArrayList;

public class Excercise {
	public String calculationKey;
	public String calculationName;
	public ArrayList<ExcerciseInputType> inputTypes;
	
	public Excercise(String calculationKey, String calculationName, ArrayList<ExcerciseInputType> inputTypes){
		this.calculationKey = calculationKey;
		this.calculationName = calculationName;
		this.inputTypes = inputTypes;
	}
}
