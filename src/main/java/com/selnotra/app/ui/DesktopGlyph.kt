/*
 * Names the icons that desktop screens can ask for; the enum itself holds no drawing data.
 */
package com.selnotra.app.ui

enum class DesktopGlyph {
    HOME,
    UPLOAD,
    FILE,
    OFFER,
    CART,
    CLOCK,
    USER,
    USERS,
    SETTINGS,
    CALC,
    CUBE,
    LAYERS,
    BOLT,
    TOOL,
    SHIELD,
    GLOBE,
    MOON,
    SUN,
    BELL,
    LOGOUT,
    PLUS,
    ARROW,
    CHECK,
    CAMERA,
    OPTIONS,
}
