// Stand-in for the analytics service's hit builders, written from its callers in this project:
// only the event builder e.a (a category, b action, c label, a() build).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class e {

    public static class a {
        private final Map<String, String> hit = new HashMap<>();

        /** Category. */
        public a a(String category) {
            hit.put("category", category);
            return this;
        }

        /** Action. */
        public a b(String action) {
            hit.put("action", action);
            return this;
        }

        /** Label. */
        public a c(String label) {
            hit.put("label", label);
            return this;
        }

        /** Builds the hit. */
        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }
}
