/*
 * Stand-in for the Facebook SDK's callback manager: the real one hands Facebook's activity
 * results to the registered callbacks; no Facebook activity runs here, so it handles none.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
