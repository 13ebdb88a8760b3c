/*
 * Holds an edge a–b with its normal, plus mutable count and crease flags.
 */
package com.selnotra.app.domain

class Shared(val a: Vec3, val b: Vec3, val normal: Vec3) {
    var count = 1
    var crease = false
}
