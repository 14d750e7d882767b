package app.random

/**
 * Base platform helpers, with no behaviour of their own.
 */
open class CompatBase
