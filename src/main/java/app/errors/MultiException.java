/*
 * Checked exception holding a list of causes, from a single throwable or a supplied list.
 */
package app.errors;

import java.util.Arrays;
import java.util.List;

public class MultiException extends Exception {

    private final List<Throwable> causes;

    public MultiException(Throwable e) {
        // Wraps the one cause in a fixed-size list.
        this(Arrays.asList(e));
    }

    public MultiException(List<Throwable> causes) {
        this.causes = causes;
    }

    public List<Throwable> getCauses() {
        return causes;
    }
}
