package com.microsoft.aad.adal;

import java.util.HashMap;
import java.util.Map;

/**
 * A class that receives the authentication request and its result to construct the properties for
 * instrumentation, converting the properties to Strings.
 */
class InstrumentationPropertiesBuilder {
    private final Map<String, String> mProperties = new HashMap<>();

    /**
     * Constructs a properties map that will contain the request information and the result.
     *
     * @param request The authentication request.
     * @param result The authentication result.
     */
    InstrumentationPropertiesBuilder(final AuthenticationRequest request, final AuthenticationResult result) {
        // request must not be null.
        addPropertiesForRequest(request);

        // With a null result, only the request properties are recorded.
        if (result != null) {
            addProperty("ErrorMessage", result.getErrorDescription());
            addProperty("ErrorCode", result.getErrorCode());
        }
    }

    /**
     * Constructs a properties map that will contain the requests information and the exception.
     *
     * @param request The authentication request.
     * @param exception The exception.
     */
    InstrumentationPropertiesBuilder(final AuthenticationRequest request, final Exception exception) {
        addPropertiesForRequest(request);

        Throwable ex = exception;
        // The class and message come from the cause when there is one. The error code comes from
        // the outer exception. exception must not be null.
        if (exception.getCause() != null) {
            ex = exception.getCause();
        }

        Class exceptionClass = ex.getClass();
        ADALError errorCode = null;

        if (exception instanceof AuthenticationException) {
            errorCode = ((AuthenticationException) exception).getCode();
        }

        addProperty("ErrorClass", exceptionClass.getSimpleName());
        addProperty("ErrorMessage", ex.getMessage());
        if (errorCode != null) {
            addProperty("ErrorCode", errorCode.getDescription());
        }
    }

    /**
     * Adds a generic key / value pair to the property map.
     *
     * @param key The key or name of this property.
     * @param value The value of this property.
     * @return The same {@link InstrumentationPropertiesBuilder} instance.
     */
    InstrumentationPropertiesBuilder add(final String key, final String value) {
        addProperty(key, value);
        return this;
    }

    /**
     * Returns the live map, not a copy, so later add calls show up in it.
     */
    Map<String, String> build() {
        return mProperties;
    }

    private void addProperty(final String key, final String value) {
        // Null values are skipped, so a missing key means no value rather than the text "null".
        if (value != null) {
            mProperties.put(key, value);
        }
    }

    private void addPropertiesForRequest(final AuthenticationRequest request) {
        addProperty("UserId", request.getUserId());
        addProperty("ResourceName", request.getResource());
        addProperty("Authority", request.getAuthority());
        // A null correlation id throws NullPointerException here.
        addProperty("CorrelationId", request.getCorrelationId().toString());
    }
}
