/*
 * An empty base class that makes its subclasses Java Serializable.
 */
package algebra;

import java.io.Serializable;

public class SerializableBase implements Serializable {

}
