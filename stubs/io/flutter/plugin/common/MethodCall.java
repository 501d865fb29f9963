// Stand-in for the Flutter embedding (an engine not served here): only what this project calls.
package io.flutter.plugin.common;

import java.util.Map;

/** A method name with its arguments: a map of named arguments, or one plain value. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when there are no arguments; fails when they are not a map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        // Only map arguments are read here; Flutter also reads JSONObject arguments.
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
