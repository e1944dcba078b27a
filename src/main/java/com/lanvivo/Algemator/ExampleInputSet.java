/*
 * Groups the example inputs read from one entry of the exampleInputSets JSON array.
 */
package com.lanvivo.Algemator;

import java.util.ArrayList;

public class ExampleInputSet {
    public ArrayList<ExampleInput> exampleInputs;
    public ExampleInputSet(ArrayList<ExampleInput> exampleInputs) {
        this.exampleInputs = exampleInputs;
    }
}
