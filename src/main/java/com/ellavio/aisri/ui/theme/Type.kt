package com.ellavio.aisri.ui.theme

import androidx.compose.material3.Typography

/** The app's type scale, read by EllavioTheme: Material 3's default scale. */
val EllavioTypography = Typography()
