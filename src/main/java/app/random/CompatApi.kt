package app.random

import java.util.Random

/**
 * Source of the platform Random; PlatformCompat picks the implementation by SDK level.
 */
abstract class CompatApi {
    abstract val random: Random
}
