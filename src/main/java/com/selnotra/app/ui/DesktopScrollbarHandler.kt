/*
 * Turns pointer events over a scrollable viewport into desktop-style scrollbar behaviour. Every
 * event rebuilds the thumb from the current extent. Hover events update the shared hovered flag,
 * and a primary press inside the grab strip either pages along the track or grabs the thumb. An
 * inner loop then consumes each change until release, turning thumb movement into raw scroll
 * deltas.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isPrimaryPressed

/**
 * トラッククリックによるページスクロールとつまみのドラッグを処理する。
 * 押下中はカーソルの移動量を換算して [ScrollableState.dispatchRawDelta] することで
 * つまみを実際に掴んでいるかのように追従させる。
 *
 * @property rtl 垂直スクロール時、掴むストリップを交差軸の始端側に置く場合は true
 * @property grab つまみを掴む際に許容される、viewport 交差端からの距離(px)
 */
internal class DesktopScrollbarHandler(
    private val vertical: Boolean,
    private val minLength: Float,
    private val scrollable: ScrollableState,
    private val currentExtent: State<(Float) -> Pair<Float, Float>>,
    private val dragging: MutableState<Boolean>,
    private val rtl: Boolean,
    private val grab: Float,
    private val hovered: MutableState<Boolean>,
    private val mirrored: Boolean,
) : PointerInputEventHandler {
    /**
     * [p] のスクロール軸方向の座標を返す。[mirrored] のときは viewport の反対端から測る。
     */
    private fun along(viewport: Float, p: Offset): Float {
        val raw = if (vertical) p.y else p.x
        // For example, with a viewport of 500 and a raw coordinate of 120, a mirrored handler
        // returns 380.
        return if (mirrored) viewport - raw else raw
    }

    /** [p] が交差軸方向でつまみを掴めるストリップ上にあるか。つまみがなければ false。 */
    private fun inStrip(thumb: ScrollThumb?, cross: Float, p: Offset): Boolean {
        val crossPos = if (vertical) p.x else p.y
        if (thumb == null) return false
        // Horizontal scrollbars ignore rtl; with cross 300 and grab 12, the far-side strip accepts
        // cross positions from 288 up.
        val onStart = vertical && rtl
        return if (onStart) crossPos <= grab else crossPos >= cross - grab
    }

    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass lets this handler see and consume events before descendant
                // handlers do.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull() ?: continue
                val size = this.size
                val viewport = if (vertical) size.height.toFloat() else size.width.toFloat()
                val cross = if (vertical) size.width.toFloat() else size.height.toFloat()
                // The extent lambda is read on each event, so the thumb reflects the latest
                // content size and scroll position.
                val (extent, scrolled) = currentExtent.value(viewport)
                val thumb = scrollThumb(viewport, extent, scrolled, minLength)
                when (event.type) {
                    PointerEventType.Enter, PointerEventType.Move -> {
                        // ドラッグ中はホバー状態を変えない。
                        if (!dragging.value) hovered.value = inStrip(thumb, cross, change.position)
                    }

                    PointerEventType.Exit -> {
                        if (!dragging.value) hovered.value = false
                    }

                    PointerEventType.Press -> {
                        val isInStrip = inStrip(thumb, cross, change.position)
                        // This continue restarts the outer event loop, so presses with no thumb,
                        // outside the strip or without the primary button are left unconsumed.
                        if (thumb == null || !isInStrip || !event.buttons.isPrimaryPressed) continue
                        change.consume()
                        val pointer = along(viewport, change.position)
                        val thumbStart = thumb.offset
                        val thumbEnd = thumbStart + thumb.length
                        // The range is inclusive, so pressing exactly on either thumb edge counts
                        // as grabbing it.
                        val onThumb = pointer in thumbStart..thumbEnd
                        // つまみの外のトラックを押したら、その向きへ viewport の 0.9 倍だけページスクロールする
                        if (!onThumb) {
                            // A press before the thumb scrolls back; for a 600 px viewport each
                            // track press moves 540 px.
                            val dir = if (pointer < thumbStart) -1f else 1f
                            scrollable.dispatchRawDelta(dir * viewport * 0.9f)
                        }
                        // つまみ 1px あたりのスクロール量。押下時に一度だけ求め、ドラッグ中は固定する。
                        val scale = scrollPerThumbPixel(viewport, extent, thumb.length)
                        dragging.value = true
                        // Hovered is forced true so the scrollbar stays highlighted even if the
                        // pointer leaves the strip during the press.
                        hovered.value = true
                        var last = pointer
                        while (true) {
                            val drag = awaitPointerEvent(PointerEventPass.Initial)
                            // An event with no changes ends the press the same way a release does.
                            val c = drag.changes.firstOrNull() ?: break
                            c.consume()
                            if (!c.pressed) break
                            // つまみ上で押した場合だけ、カーソル移動量をスクロールに換算する
                            val now = along(viewport, c.position)
                            if (onThumb && now != last) {
                                // For example, moving from 200 to 210 with a scale of 3 dispatches
                                // a raw delta of 30.
                                scrollable.dispatchRawDelta((now - last) * scale)
                            }
                            // last advances even for track presses, which never scroll inside this
                            // loop.
                            last = now
                        }
                        // Hovered is left true here and is recomputed by the next Enter, Move or
                        // Exit event.
                        dragging.value = false
                    }

                    else -> {}
                }
            }
        }
    }
}
