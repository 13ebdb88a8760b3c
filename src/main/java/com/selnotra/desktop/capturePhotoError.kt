/*
 * Delegates capture into dest to DesktopCamera.capture, passing back its nullable string.
 */
package com.selnotra.desktop

import java.io.File

internal suspend fun capturePhotoError(dest: File): String? = DesktopCamera.capture(dest)
