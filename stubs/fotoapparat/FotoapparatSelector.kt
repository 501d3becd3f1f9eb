// Stand-in for the Fotoapparat camera library: selectors, each picking one of the values a camera offers.
package io.fotoapparat.selector

import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution

typealias Selector<T> = Iterable<T>.() -> T?

fun <T> firstAvailable(vararg selectors: Selector<T>): Selector<T> = { selectors.firstNotNullOfOrNull { it(this) } }

private fun <T> single(value: T): Selector<T> = { firstOrNull { it == value } }

fun front(): Selector<LensPosition> = single(LensPosition.Front)
fun back(): Selector<LensPosition> = single(LensPosition.Back)
fun fixed(): Selector<FocusMode> = single(FocusMode.Fixed)
fun autoFocus(): Selector<FocusMode> = single(FocusMode.Auto)
fun continuousFocusPicture(): Selector<FocusMode> = single(FocusMode.ContinuousFocusPicture)
fun off(): Selector<Flash> = single(Flash.Off)

fun highestFps(): Selector<FpsRange> = { maxWithOrNull(compareBy({ it.max }, { it.min })) }
fun highestResolution(): Selector<Resolution> = { maxByOrNull { it.width * it.height } }

private fun ratio(width: Int, height: Int, selector: Selector<Resolution>): Selector<Resolution> =
    { filter { Math.abs(it.width.toDouble() / it.height - width.toDouble() / height) < 0.05 }.selector() }

fun wideRatio(selector: Selector<Resolution>) = ratio(16, 9, selector)
fun standardRatio(selector: Selector<Resolution>) = ratio(4, 3, selector)
