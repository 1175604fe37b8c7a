/*
 * Shared Compose color constants; a selected server name uses BrizNeon, which has the same value
 * as the TV focus ring.
 */
package com.belvetec.ang.ui.main

import androidx.compose.ui.graphics.Color

val BrizNight = Color(0xFF0B1220)
val BrizCard  = Color(0xFF131C2E)
val BrizTile  = Color(0xFF1A2438)
val BrizLine  = Color(0xFF26324A)

val BrizBlue  = Color(0xFF4C6FFF)
val BrizBlue2 = Color(0xFF2E8BFF)
val BrizNeon  = Color(0xFF7DF9FF)
val BrizText  = Color(0xFFEEF3FF)
val BrizDim   = Color(0xFFA9B4CC)
val BrizOff   = Color(0xFF8B929E)
