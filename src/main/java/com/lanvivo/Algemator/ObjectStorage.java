/*
 * Holds one shared instance with an object array, a flag and a string-keyed object map.
 */
package com.lanvivo.Algemator;

import java.util.HashMap;

public class ObjectStorage {

    public static ObjectStorage sharedInstance = new ObjectStorage();

    public Object[] stash = null;
    public boolean customLanguageSet = false;

    public HashMap<String, Object> stashedObjects = new HashMap<>();
}
