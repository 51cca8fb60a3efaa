/*
 * Nine move kinds, whose ordinals follow declaration order from SQUAT first to BALANCE last.
 */
package com.ellavio.aisri.ui.screens

enum class Move { SQUAT, LUNGE, BRIDGE, HINGE, CALF, PLANK, CORE, PUSHUP, BALANCE }
