/*
 * Builds one dark and one light Material 3 color scheme from the palette colors. It wraps
 * composable content in MaterialTheme using whichever scheme a dark flag selects, and that flag
 * defaults to the system dark setting.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Both schemes share a gold primary with black text on it and an orange secondary. Dark mode uses
 * the lighter blue as tertiary, so it stands out on the dark background.
 */
private val DarkColorScheme = darkColorScheme(
    primary = AfrisubGold,
    onPrimary = Color.Black,
    secondary = AfrisubOrange,
    onSecondary = Color.White,
    tertiary = AfrisubBlueLight,
    onTertiary = Color.White,
    background = DarkBg,
    onBackground = DarkText,
    surface = DarkSurface,
    onSurface = DarkText
)

private val LightColorScheme = lightColorScheme(
    primary = AfrisubGold,
    onPrimary = Color.Black,
    secondary = AfrisubOrange,
    onSecondary = Color.White,
    tertiary = AfrisubBlue,
    onTertiary = Color.White,
    background = LightBg,
    onBackground = LightText,
    surface = LightSurface,
    onSurface = LightText
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only these two fixed schemes are chosen between, so no colors are taken from the device
    // wallpaper.
    val colorScheme = when {
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
