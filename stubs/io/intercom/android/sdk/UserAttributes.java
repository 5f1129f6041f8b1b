/*
 * Stand-in for the Intercom SDK's user attributes: a map of the values the builder was given.
 */
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder calls fill a map keyed email, name, phone or the given key; build hands UserAttributes a
 * copy.
 */
public class UserAttributes {
    private final Map<String, Object> mAttributes;

    UserAttributes(Map<String, Object> attributes) {
        mAttributes = attributes;
    }

    Map<String, Object> getAttributes() {
        return mAttributes;
    }

    public static class Builder {
        private final Map<String, Object> mAttributes = new HashMap<>();

        public Builder withEmail(String email) {
            mAttributes.put("email", email);
            return this;
        }

        public Builder withName(String name) {
            mAttributes.put("name", name);
            return this;
        }

        public Builder withPhone(String phone) {
            mAttributes.put("phone", phone);
            return this;
        }

        public Builder withCustomAttribute(String key, Object value) {
            mAttributes.put(key, value);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(new HashMap<>(mAttributes));
        }
    }
}
