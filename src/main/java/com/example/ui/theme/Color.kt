/*
 * Fixed ARGB colors for the app theme: brand accents plus dark and light background, surface, card
 * and text shades that the Material color schemes pick from.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * An alpha byte of FF makes each color fully opaque.
 */
val AfrisubGold = Color(0xFFEBAC24)
val AfrisubOrange = Color(0xFFFF8C00)
val AfrisubBlue = Color(0xFF0A34D6)
val AfrisubBlueLight = Color(0xFF3B82F6)
val AfrisubGreen = Color(0xFF22C55E)

val DarkBg = Color(0xFF020617)
val DarkSurface = Color(0xFF0F172A)
val DarkCard = Color(0xFF1E293B)
val DarkText = Color(0xFFF8FAFC)
val DarkSubText = Color(0xFF94A3B8)

val LightBg = Color(0xFFF4F7FB)
val LightSurface = Color(0xFFFFFFFF)
val LightCard = Color(0xFFFFFFFF)
val LightText = Color(0xFF0F172A)
val LightSubText = Color(0xFF475569)
