/*
 * Holds a mutable Cad3dFeatures.Vec3 and an integer count, compared by value.
 */
package com.selnotra.app.data

data class Bucket(var n: Cad3dFeatures.Vec3, var count: Int)
