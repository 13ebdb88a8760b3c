package com.selnotra.app.ui

import com.selnotra.app.domain.Vec3

/**
 * Turns [p] into the viewer's camera frame: yaw about y (cos [cy], sin [sy]), then pitch about x
 * (cos [cp], sin [sp]); [depthSign] orients z so that larger values lie nearer the viewer.
 */
fun rotateForDepth(cy: Double, depthSign: Double, sy: Double, cp: Double, sp: Double, p: Vec3): Vec3 {
    val x = p.x * cy + p.z * sy
    val z = -p.x * sy + p.z * cy
    val y = p.y * cp - z * sp
    return Vec3(x, y, (p.y * sp + z * cp) * depthSign)
}
