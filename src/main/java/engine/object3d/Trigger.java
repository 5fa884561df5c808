/*
 * Holds a single fired flag, which check reads without resetting.
 */
package engine.object3d;

import java.io.Serializable;

/**
 * Marks an object for sorting again once it has fired.
 */
public class Trigger implements Serializable {
    /**
     * Has the trigger fired?
     */
    boolean fired;

    /**
     * Tells whether the trigger has fired.
     *
     * @return True, if it has fired
     */
    public boolean check() {
        return fired;
    }
}
