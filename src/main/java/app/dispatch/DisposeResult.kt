/*
 * Carries one integer kind code, fixed at construction and exposed as a plain JVM field without a
 * getter.
 */
package app.dispatch

class DisposeResult(@JvmField val kind: Int)
