/*
 * Lists the three app states that AfrisubMainScreen switches between.
 */
package com.example

enum class AppScreen {
    SPLASH,
    HOME,
    WEB,
}
