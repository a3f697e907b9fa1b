/*
 * Draws a warehouse floor plan and its racks on a Compose canvas, and lets the user pan,
 * pinch-zoom and tap to select a rack. Zoom and pan are held in state keyed to the map id, so
 * switching maps resets the camera. Every draw and hit test builds a View2d from the map, the view
 * size and a Camera2d of the current zoom and pan. Every camera change goes through clampPan, and
 * a gesture that never panned or zoomed reports the rack under the first touch, or null, to
 * onSelect.
 */
package com.calnorel.katalogcepat.ui.warehouse

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp

import com.calnorel.katalogcepat.data.api.WarehouseMapDto
import com.calnorel.katalogcepat.data.api.WarehouseRackDto

import kotlin.math.max
import kotlin.math.min

/**
 * A rack matching selectedRackId gets the selected outline, and racks in highlightedIds get the
 * highlight outline unless they are also selected.
 */
@Composable
fun WarehouseMap2dCanvas(
    map: WarehouseMapDto,
    racks: List<WarehouseRackDto>,
    selectedRackId: Long?,
    highlightedIds: Set<Long> = emptySet(),
    onSelect: (Long?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer()
    // The camera starts at zoom 1 with no pan and is recreated whenever map.id changes.
    var zoom by remember(map.id) { mutableFloatStateOf(1f) }
    var panX by remember(map.id) { mutableFloatStateOf(0f) }
    var panY by remember(map.id) { mutableFloatStateOf(0f) }

    // The gesture coroutine restarts only when map.id changes, so it reads these holders to see
    // racks and callbacks passed in later recompositions rather than the values it captured at
    // start.
    val mapState = rememberUpdatedState(map)
    val racksState = rememberUpdatedState(racks)
    val onSelectState = rememberUpdatedState(onSelect)

    // This is the single write path for the camera: zoom is clamped to 0.7..2.8 first, and then
    // the pan is clamped for that zoom, so the three states always change together.
    fun applyPanZoom(newZoom: Float, newPanX: Float, newPanY: Float, viewW: Float, viewH: Float) {
        val z = newZoom.coerceIn(0.7f, 2.8f)
        val (cx, cy) = clampPan(mapState.value, viewW, viewH, z, newPanX, newPanY)
        zoom = z
        panX = cx
        panY = cy
    }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .pointerInput(map.id) {
                awaitEachGesture {
                    // With requireUnconsumed = false, a gesture still starts when the down event
                    // was already consumed elsewhere.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val touchSlop = viewConfiguration.touchSlop
                    val viewW = size.width.toFloat()
                    val viewH = size.height.toFloat()
                    val tapPos = down.position
                    // The hit test uses the camera at touch-down, so a tap selects the rack that
                    // was under the finger when it landed.
                    val tappedRack = hitTest(
                        tapPos,
                        mapState.value,
                        racksState.value,
                        Camera2d(zoom, panX, panY),
                        viewW,
                        viewH,
                    )

                    // moved records any pan or zoom. A lastTwoFingerDistance of 0 means there is
                    // no earlier two-finger sample, so the first such event only stores a
                    // baseline.
                    var moved = false
                    var lastCentroid = tapPos
                    var lastTwoFingerDistance = 0f

                    while (true) {
                        val event = awaitPointerEvent()
                        val active = event.changes.filter { it.pressed }
                        // The gesture ends when every pointer has lifted.
                        if (active.isEmpty()) break

                        // The pinch distance uses only the first two pressed pointers, while the
                        // centroid averages all of them.
                        if (active.size >= 2) {
                            val centroid = pointerCentroid(active)
                            val distance = (active[0].position - active[1].position).getDistance()
                            // Scaling is skipped while the previous distance is at most 1 px,
                            // which covers the baseline-only first frame and avoids dividing by a
                            // near-zero distance.
                            if (lastTwoFingerDistance > 1f) {
                                // The world point under the centroid is found at the old zoom,
                                // placed again at the new zoom, and the pan is shifted by the gap,
                                // so that point stays under the fingers. The centroid's own
                                // movement is then added for two-finger panning. For example, a
                                // distance of 200 after 100 at zoom 1 gives zoom 2, and anything
                                // above 2.8 is capped.
                                val view = View2d(mapState.value, viewW, viewH, Camera2d(zoom, panX, panY))
                                val (wx, wy) = view.screenToWorld(centroid)
                                val newZoom = (zoom * (distance / lastTwoFingerDistance)).coerceIn(0.7f, 2.8f)
                                val viewAfter = View2d(mapState.value, viewW, viewH, Camera2d(newZoom, panX, panY))
                                val (anchorX, anchorY) = viewAfter.worldToScreen(wx, wy)
                                val delta = (centroid - lastCentroid)
                                applyPanZoom(
                                    newZoom,
                                    panX + (centroid.x - anchorX) + delta.x,
                                    panY + (centroid.y - anchorY) + delta.y,
                                    viewW,
                                    viewH,
                                )
                                moved = true
                            }
                            active.forEach { change ->
                                if (change.positionChanged()) change.consume()
                            }
                            // Both values are stored on every event, so the next zoom ratio and
                            // centroid delta are measured frame to frame.
                            lastCentroid = centroid
                            lastTwoFingerDistance = distance
                        } else {
                            val change = active.first()
                            // Single-finger panning starts only once the finger is farther than
                            // touch slop from the first touch, so small jitter still counts as a
                            // tap.
                            val slop = (change.position - tapPos).getDistance()
                            if (slop > touchSlop) {
                                // Past the slop, the pan follows each event's own movement, so the
                                // distance covered before crossing the slop is never applied.
                                val delta = change.position - change.previousPosition
                                applyPanZoom(
                                    zoom,
                                    panX + delta.x,
                                    panY + delta.y,
                                    viewW,
                                    viewH,
                                )
                                moved = true
                            }
                            if (change.positionChanged()) change.consume()
                            // Resetting the baseline means that going back to two fingers starts a
                            // fresh pinch instead of comparing against an old distance.
                            lastTwoFingerDistance = 0f
                        }
                    }

                    // Only a gesture that never moved selects anything, and a tap on empty floor
                    // passes null.
                    if (!moved) {
                        onSelectState.value(tappedRack)
                    }
                }
            },
    ) {
        // The background is drawn first, then the floor and grid, then the racks in list order, so
        // later racks paint over earlier ones.
        clipRect(0f, 0f, size.width, size.height) {
            val view = View2d(map, size.width, size.height, Camera2d(zoom, panX, panY))
            drawRect(Color(0xFF0B1220))
            drawFloor(view, map)
            racks.forEach { rack ->
                drawRack(
                    view,
                    rack,
                    selected = selectedRackId != null && rack.id == selectedRackId,
                    highlighted = highlightedIds.contains(rack.id) && (selectedRackId == null || rack.id != selectedRackId),
                    measurer = measurer,
                )
            }
        }
    }
}

/** Average position of the given pointers. */
fun pointerCentroid(changes: List<PointerInputChange>): Offset =
    changes.fold(Offset.Zero) { acc, change -> acc + change.position } / changes.size.coerceAtLeast(1).toFloat()

/**
 * The scale fits the map inside the view minus 56 px on each axis, is at least 4 px per unit, and
 * is multiplied by zoom; the map is then centred. The pan is limited so the floor's edges stay
 * within 24 px padding of the view. Example: viewW 1000 and widthM 20 at zoom 1 give scale 47.2,
 * mapW 944 and offsetX 28, so panX is held to -4..4.
 */
private fun clampPan(
    map: WarehouseMapDto,
    viewW: Float,
    viewH: Float,
    zoom: Float,
    panX: Float,
    panY: Float,
): Pair<Float, Float> {
    val padding = 24f
    val scale = min((viewW - 56f) / map.widthM.toFloat(), (viewH - 56f) / map.depthM.toFloat())
        .coerceAtLeast(4f) * zoom
    val mapW = map.widthM.toFloat() * scale
    val mapH = map.depthM.toFloat() * scale
    val offsetX = ((viewW - mapW) / 2f)
    val offsetY = ((viewH - mapH) / 2f)
    val minPx = padding - offsetX
    val maxPx = viewW - padding - mapW - offsetX
    val minPy = padding - offsetY
    val maxPy = viewH - padding - mapH - offsetY
    // When the map is larger than the view, the bounds cross, so they are ordered before coercing;
    // the floor may then move, but its edges cannot come further in than the padding.
    return panX.coerceIn(min(minPx, maxPx), max(minPx, maxPx)) to
        panY.coerceIn(min(minPy, maxPy), max(minPy, maxPy))
}

/**
 * The floor is filled and outlined from world origin (0, 0), and grid lines are drawn every
 * gridStep across the full width and depth.
 */
private fun DrawScope.drawFloor(view: View2d, map: WarehouseMapDto) {
    val topLeft = view.worldToScreen(0.0, 0.0)
    val size = Size(
        (map.widthM * view.scale).toFloat(),
        (map.depthM * view.scale).toFloat(),
    )
    drawRoundRect(
        color = Color(0xFF1E293B),
        topLeft = topLeft,
        size = size,
        cornerRadius = CornerRadius(10f, 10f),
    )
    drawRoundRect(
        color = Color(0xFF475569),
        topLeft = topLeft,
        size = size,
        cornerRadius = CornerRadius(10f, 10f),
        style = Stroke(width = 3f),
    )
    val step = gridStep(map)
    var x = 0.0
    // The 0.01 tolerance still draws the far-edge line when the width falls just short of a
    // multiple of the step.
    while (x <= map.widthM + 0.01) {
        val from = view.worldToScreen(x, 0.0)
        val to = view.worldToScreen(x, map.depthM)
        drawLine(Color(0xFF334155), from, to, strokeWidth = 1f)
        x += step
    }
    var y = 0.0
    while (y <= map.depthM + 0.01) {
        val from = view.worldToScreen(0.0, y)
        val to = view.worldToScreen(map.widthM, y)
        drawLine(Color(0xFF334155), from, to, strokeWidth = 1f)
        y += step
    }
}

/**
 * Larger maps get a coarser grid, judged by the longer side: above 40 the step is 5, above 20 it
 * is 2, otherwise 1. For example, 30 by 12 gives a step of 2.
 */
private fun gridStep(map: WarehouseMapDto): Double = when {
    max(map.widthM, map.depthM) > 40 -> 5.0
    max(map.widthM, map.depthM) > 20 -> 2.0
    else -> 1.0
}

/**
 * Rack position and size go from world to screen through the view, followed by the fill, an
 * outline chosen by selection state, and the centred rack.code label.
 */
private fun DrawScope.drawRack(
    view: View2d,
    rack: WarehouseRackDto,
    selected: Boolean,
    highlighted: Boolean,
    measurer: TextMeasurer,
) {
    val topLeft = view.worldToScreen(rack.xM, rack.yM)
    val size = Size(
        (rack.widthM * view.scale).toFloat(),
        (rack.depthM * view.scale).toFloat(),
    )
    val fill = rackColor(rack.color, selected)
    drawRoundRect(
        color = fill,
        topLeft = topLeft,
        size = size,
        cornerRadius = CornerRadius(8f, 8f),
    )
    // Selection takes priority over highlight when choosing the outline colour, and either one
    // thickens the stroke from 1.6 to 4 px.
    val stroke = when {
        selected -> Color(0xFFFBBF24)
        highlighted -> Color(0xFF38BDF8)
        else -> Color(0x66000000)
    }
    drawRoundRect(
        color = stroke,
        topLeft = topLeft,
        size = size,
        cornerRadius = CornerRadius(8f, 8f),
        style = Stroke(width = if (selected || highlighted) 4f else 1.6f),
    )

    val textStyle = TextStyle(
        color = Color.White,
        fontSize = when {
            // The font size follows the on-screen rack size, so zooming in can enlarge labels. For
            // example, a 50 by 40 px rack gets 11 sp.
            size.width < 36f || size.height < 28f -> 9.sp
            size.width < 64f -> 11.sp
            else -> 13.sp
        },
        fontWeight = FontWeight.Bold,
    )
    val layout = measurer.measure(rack.code, textStyle)

    // Hard clip: text must NEVER render outside the rack (no bleeding onto neighbors).
    val pad = 4f
    val innerLeft = topLeft.x + pad
    val innerTop = topLeft.y + pad
    val innerRight = topLeft.x + size.width - pad
    val innerBottom = topLeft.y + size.height - pad
    // The label is centred on the whole rack rather than the padded box, so a label wider than the
    // rack is cut equally at both sides, 4 px in from the edges.
    clipRect(left = innerLeft, top = innerTop, right = innerRight, bottom = innerBottom) {
        drawText(
            textLayoutResult = layout,
            topLeft = Offset(
                topLeft.x + (size.width - layout.size.width) / 2f,
                topLeft.y + (size.height - layout.size.height) / 2f,
            ),
        )
    }
}

private fun rackColor(hex: String, selected: Boolean): Color {
    // Surrounding whitespace and a single leading # are removed before the digits are checked.
    val clean = hex.trim().removePrefix("#")
    // Only six hex digits are parsed; anything else falls back to teal, and the alpha always
    // comes from the selection state.
    val base = if (clean.length == 6 && clean.all { Character.digit(it, 16) >= 0 }) {
        val r = clean.substring(0, 2).toInt(16) / 255f
        val g = clean.substring(2, 4).toInt(16) / 255f
        val b = clean.substring(4, 6).toInt(16) / 255f
        Color(r, g, b)
    } else {
        Color(0xFF0F766E)
    }
    return base.copy(alpha = if (selected) 0.95f else 0.88f)
}

private fun hitTest(
    tap: Offset,
    map: WarehouseMapDto,
    racks: List<WarehouseRackDto>,
    camera: Camera2d,
    viewW: Float,
    viewH: Float,
): Long? {
    val view = View2d(map, viewW, viewH, camera)
    val (wx, wy) = view.screenToWorld(tap)
    // The tap is converted to world coordinates, and the search runs backwards so it returns the
    // rack drawn on top, with edges counting as inside; it returns null when no rack contains the
    // point.
    return racks.asReversed().firstOrNull { rack ->
        wx >= rack.xM && wx <= rack.xM + rack.widthM &&
            wy >= rack.yM && wy <= rack.yM + rack.depthM
    }?.id
}
