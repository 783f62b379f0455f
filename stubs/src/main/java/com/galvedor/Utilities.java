/* Stand-in for the platform class com.galvedor.Utilities: shared helpers. */
package com.galvedor;

import java.text.Collator;

public final class Utilities {
    public static final Collator COLLATOR = Collator.getInstance();

    private Utilities() {
    }
}
