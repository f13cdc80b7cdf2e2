/*
 * Three Modifier extensions that measure one child with its size clamped to given Dp bounds on the
 * width, the height or both, then place it inside the space the parent offers. Each layout block
 * turns unspecified bounds into 0 and Int.MAX_VALUE dp in pixels and coerces the parent's max size
 * into that range. It measures the child with fixed constraints of that size and takes the
 * parent's max size itself on each bounded side. Any space left around the child is filled by the
 * alignment offset. The three functions share no state.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse

/**
 * Keeps the parent's height but clamps the child's width, placing it horizontally by
 * contentAlignment.
 */
fun Modifier.constrainedWidth(
    minWidth: Dp = Dp.Unspecified,
    maxWidth: Dp = Dp.Unspecified,
    contentAlignment: Alignment.Horizontal = Alignment.CenterHorizontally
): Modifier {
    return layout { measurable, constraints ->
        val layoutWidth = constraints.maxWidth
        val minW = minWidth.takeOrElse { 0.dp }.roundToPx()
        val maxW = maxWidth.takeOrElse { Int.MAX_VALUE.dp }.roundToPx()
        // coerceIn throws if minWidth resolves above maxWidth. At density 1 with a parent max of
        // 800px and maxWidth 600.dp, contentWidth is 600. Under an unbounded parent, maxWidth is
        // Constraints.Infinity, so contentWidth becomes maxW.
        val contentWidth = layoutWidth.coerceIn(minW, maxW)
        // Fixed constraints force the child to exactly this width and the full height, whatever
        // its own preferred size. A side that a scrolling parent leaves unbounded is not fixed: the
        // child takes its own size there (its width still within [minWidth, maxWidth]), and so
        // does this layout.
        val contentConstraints =
            Constraints(
                if (constraints.hasBoundedWidth) contentWidth else minW,
                contentWidth,
                if (constraints.hasBoundedHeight) constraints.maxHeight else constraints.minHeight,
                constraints.maxHeight,
            )
        val placeable = measurable.measure(contentConstraints)
        // On a bounded side this layout fills the parent's max width rather than wrapping the
        // child, so the gap between them is what the alignment distributes.
        val width = if (constraints.hasBoundedWidth) layoutWidth else placeable.width
        val height = if (constraints.hasBoundedHeight) constraints.maxHeight else placeable.height
        layout(width, height) {
            // Passing layoutDirection lets Start and End alignments mirror in right-to-left
            // layouts. With a 600px child in 800px and the default centre alignment, x is 100.
            val x = contentAlignment.align(placeable.width, width, layoutDirection)
            val y = Alignment.CenterVertically.align(placeable.height, height)
            placeable.place(x, y)
        }
    }
}

/**
 * Same scheme as constrainedWidth with the axes swapped: the width follows the parent and the
 * height is clamped.
 */
fun Modifier.constrainedHeight(
    minHeight: Dp = Dp.Unspecified,
    maxHeight: Dp = Dp.Unspecified,
    contentAlignment: Alignment.Vertical = Alignment.CenterVertically,
): Modifier {
    return layout { measurable, constraints ->
        val layoutHeight = constraints.maxHeight
        val minH = minHeight.takeOrElse { 0.dp }.roundToPx()
        val maxH = maxHeight.takeOrElse { Int.MAX_VALUE.dp }.roundToPx()
        // With a parent max of 500px and minHeight 700 px-equivalent, the child is forced up to
        // 700px. The layout stays 500px tall, so the centre alignment gives a y of -100.
        val contentHeight = layoutHeight.coerceIn(minH, maxH)
        // As in constrainedWidth, an unbounded side is left to the child and this layout follows it.
        val contentConstraints =
            Constraints(
                if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth,
                constraints.maxWidth,
                if (constraints.hasBoundedHeight) contentHeight else minH,
                contentHeight,
            )
        val placeable = measurable.measure(contentConstraints)
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else placeable.width
        val height = if (constraints.hasBoundedHeight) layoutHeight else placeable.height
        layout(width, height) {
            val x =
                Alignment.CenterHorizontally.align(
                    placeable.width,
                    width,
                    layoutDirection,
                )
            // Vertical Alignment takes no layoutDirection because top and bottom do not mirror.
            val y = contentAlignment.align(placeable.height, height)
            placeable.place(x, y)
        }
    }
}

/**
 * Clamps both sides independently and then aligns the child in two dimensions.
 */
fun Modifier.constrainedSize(
    minWidth: Dp = Dp.Unspecified,
    maxWidth: Dp = Dp.Unspecified,
    minHeight: Dp = Dp.Unspecified,
    maxHeight: Dp = Dp.Unspecified,
    contentAlignment: Alignment = Alignment.Center,
): Modifier {
    return layout { measurable, constraints ->
        val layoutWidth = constraints.maxWidth
        val layoutHeight = constraints.maxHeight
        val minW = minWidth.takeOrElse { 0.dp }.roundToPx()
        val maxW = maxWidth.takeOrElse { Int.MAX_VALUE.dp }.roundToPx()
        val contentWidth = layoutWidth.coerceIn(minW, maxW)
        val minH = minHeight.takeOrElse { 0.dp }.roundToPx()
        val maxH = maxHeight.takeOrElse { Int.MAX_VALUE.dp }.roundToPx()
        // Each side is clamped on its own, so a bound on one side never changes the other.
        val contentHeight = layoutHeight.coerceIn(minH, maxH)
        // As in constrainedWidth, an unbounded side is left to the child and this layout follows it.
        val contentConstraints =
            Constraints(
                if (constraints.hasBoundedWidth) contentWidth else minW,
                contentWidth,
                if (constraints.hasBoundedHeight) contentHeight else minH,
                contentHeight,
            )
        val placeable = measurable.measure(contentConstraints)
        val width = if (constraints.hasBoundedWidth) layoutWidth else placeable.width
        val height = if (constraints.hasBoundedHeight) layoutHeight else placeable.height
        layout(width, height) {
            // Alignment.Center with a 600x400 child in an 800x600 space yields the offset (100,
            // 100).
            val position =
                contentAlignment.align(
                    size = IntSize(placeable.width, placeable.height),
                    space = IntSize(width, height),
                    layoutDirection = layoutDirection,
                )
            placeable.place(position)
        }
    }
}
