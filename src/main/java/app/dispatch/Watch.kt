/*
 * Declares an empty class that holds no state and defines no behavior of its own.
 */
package app.dispatch

class Watch
