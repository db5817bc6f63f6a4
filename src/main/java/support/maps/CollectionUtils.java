/*
 * Copies the given varargs into a new, resizable raw ArrayList.
 */
package support.maps;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class CollectionUtils {

    public static ArrayList newArrayList(Object... elements) {
        return new ArrayList(Arrays.asList(elements));
    }
}
